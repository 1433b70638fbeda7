/*
 * Gates an Android game behind a one-time privacy consent dialog, then runs the game as a bundled
 * web page in a full-screen WebView. onCreate parses privacy.json from assets once into the
 * privacy field. consentText and fullText both read that field and fall back to built-in strings
 * when the file or a key is missing. The consent and full-text dialogs reopen each other until the
 * user agrees or declines. Agreeing stores a flag in shared preferences and calls initGame, and
 * declining finishes the activity. Once the flag is stored, later launches go straight to
 * initGame.
 */
package cn.lordarix.game;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
  private static final String PREF = "lordarix_privacy";
  /**
   * The agreement flag lives under this key, so a different key makes every existing user see the
   * consent dialog again.
   */
  private static final String KEY_AGREED = "agreed_v1";
  private static final String FALLBACK_MESSAGE =
    "\u300a\u5c71\u6d77\u95ee\u9053\u5f55\u300b\u4e3a\u7eaf\u5355\u673a\u79bb\u7ebf\u6e38\u620f\uFF1A\u4E0D\u6536\u96C6\u4EFB\u4F55\u4E2A\u4EBA\u4FE1\u606F\uFF0C\u4E0D\u7533\u8BF7\u8054\u7F51\u6743\u9650\uFF0C\u4E0D\u542B\u5E7F\u544A/\u7EDF\u8BA1/\u7B2C\u4E09\u65B9 SDK\uFF0C\u4E0D\u4E0A\u4F20\u4EFB\u4F55\u6570\u636E\u3002\u6E38\u620F\u8FDB\u5EA6\u4EC5\u4FDD\u5B58\u5728\u672C\u673A\u3002";

  private WebView webView;
  private JSONObject privacy;

  @SuppressWarnings("deprecation")
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Window features must be requested before any content view is set, which initGame does later.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // Parsed before the branch so both dialogs and the fallbacks share one object.
    privacy = readPrivacy();
    SharedPreferences sp = getSharedPreferences(PREF, MODE_PRIVATE);
    if (sp.getBoolean(KEY_AGREED, false)) {
      initGame();
    } else {
      showConsent(sp);
    }
  }

  /**
   * A missing asset, a read error or malformed JSON all return null, which makes every reader of
   * privacy use its built-in default.
   */
  private JSONObject readPrivacy() {
    try (InputStream is = getAssets().open("privacy.json")) {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while ((n = is.read(buf)) != -1) {
        bos.write(buf, 0, n);
      }
      return new JSONObject(
          new String(bos.toByteArray(), StandardCharsets.UTF_8));
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * A missing apkConsent object, a missing key and an empty string all yield dflt, so an empty
   * value in the JSON cannot blank a title or button label.
   */
  private String consentText(String k, String dflt) {
    JSONObject c = privacy == null ? null : privacy.optJSONObject("apkConsent");
    if (c == null) return dflt;
    String v = c.optString(k, "");
    return v.isEmpty() ? dflt : v;
  }

  private void showConsent(final SharedPreferences sp) {
    AlertDialog.Builder b = new AlertDialog.Builder(this);
    b.setTitle(consentText("title", "\u9690\u79C1\u534F\u8BAE"));
    b.setMessage(consentText("message", FALLBACK_MESSAGE));
    // With cancel disabled, back presses and outside taps cannot dismiss the dialog without a
    // choice, which would otherwise leave the activity with no content and no game.
    b.setCancelable(false);
    b.setPositiveButton(consentText("agree", "\u540C\u610F\u5E76\u8FDB\u5165"),
      (dialog, which) -> {
        // apply writes in the background, and initGame starts at once without waiting for it.
        sp.edit().putBoolean(KEY_AGREED, true).apply();
        initGame();
      });
    b.setNeutralButton(consentText("viewFull", "\u67E5\u770B\u5B8C\u6574\u534F\u8BAE"),
      (dialog, which) -> showFullText(sp));
    b.setNegativeButton(consentText("decline", "\u4E0D\u540C\u610F\uFF0C\u9000\u51FA"),
      (dialog, which) -> finish());
    b.show();
  }

  private void showFullText(final SharedPreferences sp) {
    AlertDialog.Builder b = new AlertDialog.Builder(this);
    b.setTitle(consentText("title", "\u9690\u79C1\u534F\u8BAE"));
    b.setMessage(fullText());
    b.setCancelable(false);
    b.setPositiveButton(consentText("close", "\u8FD4\u56DE"),
      (dialog, which) -> showConsent(sp));
    b.show();
  }

  /**
   * Joins the summary, each section's title and text, and a publisher, contact and date footer.
   * Array entries that are not objects are skipped. With no sections key, only the summary and
   * footer appear.
   */
  private String fullText() {
    if (privacy == null) return FALLBACK_MESSAGE;
    StringBuilder sb = new StringBuilder();
    sb.append(privacy.optString("summary", "")).append("\n\n");
    JSONArray sections = privacy.optJSONArray("sections");
    if (sections != null) {
      for (int i = 0; i < sections.length(); i++) {
        JSONObject s = sections.optJSONObject(i);
        if (s == null) continue;
        sb.append(s.optString("title", "")).append("\n");
        sb.append(s.optString("text", "")).append("\n\n");
      }
    }
    sb.append("\u53D1\u5E03\u65B9\uFF1A").append(privacy.optString("publisher", "\u793A\u4F8B\u53D1\u884C\u65B9"));
    sb.append(" \u00B7 \u8054\u7CFB\u65B9\u5F0F\uFF1A").append(privacy.optString("contact", "QQ\u7FA4 123456789"));
    sb.append("\n\u751F\u6548\u65E5\u671F\uFF1A").append(privacy.optString("effectiveDate", ""));
    return sb.toString();
  }

  @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
  private void initGame() {
    webView = new WebView(this);
    webView.setLayoutParams(new ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    WebSettings s = webView.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setAllowFileAccess(true);
    s.setAllowContentAccess(false);
    s.setDatabaseEnabled(true);
    s.setCacheMode(WebSettings.LOAD_NO_CACHE);
    s.setGeolocationEnabled(false);
    WebView.setWebContentsDebuggingEnabled(false);
    webView.setWebViewClient(new WebViewClient());
    webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
    setContentView(webView);
    webView.loadUrl("file:///android_asset/www/index.html");
  }

  @Override
  public void onBackPressed() {
    // Back steps through the page's own history first. During consent, webView is still null, so
    // the activity handles back directly.
    if (webView != null && webView.canGoBack()) webView.goBack();
    else super.onBackPressed();
  }

  @Override
  protected void onDestroy() {
    // webView is null if the user declined or closed the app before agreeing, hence the check.
    if (webView != null) webView.destroy();
    super.onDestroy();
  }
}
