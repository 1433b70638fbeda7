/*
 * Robolectric tests that drive MainActivity through its consent flow: the first-launch dialog,
 * agreeing, declining, viewing the full agreement, and later launches with consent already stored.
 * The launch helper keeps its controller in a field so that tests can destroy the activity
 * afterwards. The prefs helper opens the same preferences file the activity writes, and
 * launchAgreed stores the consent key there before launch so the dialog is skipped. The click
 * helper presses a button on the most recent dialog, then drains the main looper before the test
 * asserts.
 */
package cn.lordarix.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private ActivityController<MainActivity> controller;

  /**
   * setup() takes the activity through create, start and resume, so the dialog or WebView already
   * exists when this returns.
   */
  private MainActivity launch() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    return controller.get();
  }

  private SharedPreferences prefs() {
    return RuntimeEnvironment.getApplication()
        .getSharedPreferences("lordarix_privacy", Context.MODE_PRIVATE);
  }

  private static AlertDialog dialog() {
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  /**
   * Idling the main looper runs posted work, such as a dismiss or a follow-up dialog, before the
   * caller inspects the result.
   */
  private static void click(int which) {
    dialog().getButton(which).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * This relies on the WebView being the first child of the content frame.
   */
  private static WebView game(MainActivity a) {
    return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test
  public void firstLaunchShowsConsentFromPrivacyJson() {
    MainActivity a = launch();
    assertTrue(a.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
    // The masked value is nonzero only when the keep-screen-on bit is set.
    assertNotEquals(0, a.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    AlertDialog d = dialog();
    assertTrue(d.isShowing());
    assertFalse(shadowOf(d).isCancelable());
    assertEquals("用户隐私说明", shadowOf(d).getTitle().toString());
    assertTrue(shadowOf(d).getMessage().toString().startsWith("本游戏是离线单机游戏"));
    assertEquals("\u540C\u610F\u5E76\u8FDB\u5165",
        d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
  }

  @Test
  public void agreeRecordsConsentAndOpensGame() {
    MainActivity a = launch();
    click(DialogInterface.BUTTON_POSITIVE);
    // The default is false, so this passes only if the activity actually stored true.
    assertTrue(prefs().getBoolean("agreed_v1", false));
    WebView w = game(a);
    assertEquals("file:///android_asset/www/index.html", shadowOf(w).getLastLoadedUrl());
    assertTrue(w.getSettings().getJavaScriptEnabled());
    assertTrue(w.getSettings().getDomStorageEnabled());
    assertFalse(w.getSettings().getAllowContentAccess());
  }

  @Test
  public void fullAgreementShowsSectionsAndReturnsToConsent() {
    launch();
    // The neutral button opens the full agreement, and its positive button brings back a new
    // consent dialog rather than the same instance.
    click(DialogInterface.BUTTON_NEUTRAL);
    AlertDialog full = dialog();
    String text = shadowOf(full).getMessage().toString();
    assertTrue(text.startsWith("我们重视你的隐私。"));
    assertTrue(text.contains("二、第三方服务\n本游戏不含广告、统计或任何第三方 SDK。"));
    assertTrue(text.endsWith("2026-12-16"));
    click(DialogInterface.BUTTON_POSITIVE);
    assertNotSame(full, dialog());
    assertTrue(dialog().isShowing());
    assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("本游戏是离线单机游戏"));
  }

  @Test
  public void declineFinishesWithoutRecordingAndCloses() {
    MainActivity a = launch();
    click(DialogInterface.BUTTON_NEGATIVE);
    assertTrue(a.isFinishing());
    // contains(), unlike getBoolean(), also catches a stored false value.
    assertFalse(prefs().contains("agreed_v1"));
    controller.destroy();
  }

  private MainActivity launchAgreed() {
    // commit() writes synchronously, so the value is present before onCreate reads it.
    prefs().edit().putBoolean("agreed_v1", true).commit();
    return launch();
  }

  @Test
  public void laterLaunchOpensGameWithoutDialog() {
    MainActivity a = launchAgreed();
    assertNull(ShadowAlertDialog.getLatestDialog());
    assertEquals("file:///android_asset/www/index.html", shadowOf(game(a)).getLastLoadedUrl());
  }

  @Test
  public void backGoesBackInGameElseFinishes() {
    MainActivity a = launchAgreed();
    ShadowWebView w = shadowOf(game(a));
    // A faked history makes the first press go back once without finishing; with no history, the
    // second press finishes.
    w.setCanGoBack(true);
    a.onBackPressed();
    assertEquals(1, w.getGoBackInvocations());
    assertFalse(a.isFinishing());
    w.setCanGoBack(false);
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }

  @Test
  public void closeDestroysWebView() {
    ShadowWebView w = shadowOf(game(launchAgreed()));
    // Destroying the activity runs onDestroy, which is expected to call destroy() on the WebView.
    controller.destroy();
    assertTrue(w.wasDestroyCalled());
  }
}
