/*
 * Drives the main activity under Robolectric through a Host, feeding it JSON messages and checking
 * the window, views, cache files and static flags it leaves behind. Messages of the form
 * {"device":...} stand in for system events such as back presses, stop and start, and reply with
 * DEVICE text. Command messages built by call reach the page-facing commands and reply with
 * RESOLVE or REJECT text. Every test starts its own host. Some checks read static fields of other
 * classes, such as the save-as executor and the foreground flags, so a test resets whatever it
 * depends on before starting.
 */
package app.jalvonia.android.dev;

import static android.view.WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS;
import static android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;

import launcher.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ActivityShellTest extends ServerTest {
    /**
     * One press of the system back button; tests send it several times because each press moves
     * one step further through the back sequence.
     */
    static final String BACK = "{\"device\":\"back\"}";

    /**
     * args is spliced in raw, so it must already be JSON text, e.g. call("copyText", "{}") yields
     * {"cmd":"copyText","args":{}}.
     */
    static String call(String cmd, String args) {
        return "{\"cmd\":\"" + cmd + "\",\"args\":" + args + "}";
    }

    @Test
    public void startDrawsEdgeToEdgeUnderTheBarsAndHandsTheWebViewToTheActivity() throws Exception {
        Host host = Host.start();
        MainActivity activity = host.activity;
        Window window = activity.getWindow();
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
        assertFalse(window.isNavigationBarContrastEnforced());
        // Cutout mode ALWAYS lets content reach into the display cutout, which edge-to-edge
        // drawing needs.
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, window.getAttributes().layoutInDisplayCutoutMode);
        // A day-mode device gets dark icons on both bars.
        int light = APPEARANCE_LIGHT_STATUS_BARS | APPEARANCE_LIGHT_NAVIGATION_BARS;
        // Masking with light keeps only the two icon bits, so other appearance flags cannot change
        // the result.
        assertEquals(light, window.getInsetsController().getSystemBarsAppearance() & light);
        // The bars' insets become the content's padding; the transparent overlay covers the status bar strip,
        // and follows a later layout.
        View content = activity.requireViewById(android.R.id.content);
        // The top padding equals the status bar inset and the bottom padding the navigation bar
        // inset, 24 and 48 in this environment.
        assertEquals(24, content.getPaddingTop());
        assertEquals(48, content.getPaddingBottom());
        // The overlay spans the full content width and exactly the 24-pixel top padding.
        assertEquals(new Rect(0, 0, content.getWidth(), 24), activity.overlayDrawable.getBounds());
        // A callback shows the drawable is attached to a view, so changing its colour invalidates
        // that view.
        assertNotNull(activity.overlayDrawable.getCallback());
        // A new layout 200 wide must move the overlay's right edge to 200, proving the bounds are
        // recomputed after layout.
        content.layout(0, 0, 200, 300);
        assertEquals(new Rect(0, 0, 200, 24), activity.overlayDrawable.getBounds());
        assertSame(activity.rustWebView, activity.webView);
        // The page reaches native code through the JavaScript interface named "ipc".
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("ipc") instanceof Ipc);
    }

    @Test
    public void onlyTheFirstActivityOfAProcessClearsTheSaveAsLeftovers() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File scratch = new File(cache, "attachment-save-as");
        File exports = new File(cache, "attachment-exports");
        // Control directory: it is not one of the leftovers and must survive the cleanup.
        File other = new File(cache, "attachment-files");
        for (File dir : new File[] {scratch, exports, other}) {
            assertTrue(new File(dir, "left").mkdirs());
        }
        // The flag is static, so a value left by an earlier test is reset before the cleanup runs.
        AttachmentSaveAs.cancelled.set(false);
        Host.start();
        // Waiting on an empty task on the same executor lets the cleanup queued by start run
        // before the directories are checked.
        AttachmentSaveAs.executor.submit(() -> { }).get();
        assertFalse(scratch.exists());
        assertFalse(exports.exists());
        assertTrue(other.exists());
        assertTrue(scratch.mkdirs());
        // A second activity in the same process must leave the recreated scratch directory alone.
        Robolectric.buildActivity(MainActivity.class).setup();
        AttachmentSaveAs.executor.submit(() -> { }).get();
        assertTrue(scratch.exists());
    }

    @Test
    public void backHidesTheKeyboardThenGoesBackInThePageHistoryThenFinishes() throws Exception {
        Host host = Host.start();
        WebView web = host.activity.webView;
        shadowOf(web).pushEntryToHistory("tauri://localhost/");
        // Two history entries give one back step somewhere to go.
        shadowOf(web).pushEntryToHistory("tauri://localhost/chat");
        // Showing the keyboard first gives the next press something to hide.
        assertEquals("DEVICE keyboard", host.handle("{\"device\":\"keyboard\"}"));
        assertEquals("DEVICE back", host.handle(BACK));
        assertFalse(web.getRootWindowInsets().isVisible(WindowInsets.Type.ime()));
        // The first press only hides the keyboard and does not consult the page.
        assertNull(shadowOf(web).getLastEvaluatedJavascript());
        // The page is asked next; with no handler of its own it leaves the press to the WebView's history.
        assertEquals("DEVICE back", host.handle(BACK));
        // The second press evaluates a script that dispatches the 'jalvonia-android-back' event;
        // since the page does not handle it, the WebView steps back from the second history entry
        // to the first.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("'jalvonia-android-back'"));
        assertEquals("tauri://localhost/", web.getUrl());
        // The page's answer clears the flag, so the next press is not dropped.
        assertFalse(host.activity.backInProgress);
        // With the history at its first entry, the third press finishes the activity.
        assertEquals("DEVICE back finishing", host.handle(BACK));
    }

    @Test
    public void backPressWaitsForThePageAndFallsBackWithoutAWebView() throws Exception {
        Host host = Host.start();
        MainActivity activity = host.activity;
        // A press while the page is still answering the last one is dropped.
        activity.backInProgress = true;
        assertEquals("DEVICE back", host.handle(BACK));
        // The dropped press evaluates no script.
        assertNull(shadowOf(activity.webView).getLastEvaluatedJavascript());
        // "true": the page handled it, so neither history nor the activity moves.
        new WebViewBackCallback(activity, activity.webView, new MainActivity$onCreate$3(activity)).onReceiveValue("true");
        assertFalse(activity.backInProgress);
        assertFalse(activity.isFinishing());
        // With no WebView there is no page to ask, so the press finishes the activity at once.
        activity.webView = null;
        assertEquals("DEVICE back finishing", host.handle(BACK));
    }

    @Test
    public void stopAndStartSwitchBetweenBackgroundAndForeground() throws Exception {
        // A marker left by an earlier process stays through the first start.
        File marker = new File(RuntimeEnvironment.getApplication().getCacheDir(), "resource-background");
        assertTrue(marker.createNewFile());
        Host host = Host.start();
        // The first start leaves the marker in place.
        assertTrue(marker.exists());
        assertTrue(MessageNotifications.foreground);
        assertTrue(BackgroundMessages.disabled);
        assertEquals("DEVICE stop", host.handle("{\"device\":\"stop\"}"));
        // Stop flips both flags but still leaves the marker.
        assertTrue(marker.exists());
        assertFalse(MessageNotifications.foreground);
        assertFalse(BackgroundMessages.disabled);
        assertEquals("DEVICE start", host.handle("{\"device\":\"start\"}"));
        // Only a start that follows a stop removes the marker.
        assertFalse(marker.exists());
        assertTrue(MessageNotifications.foreground);
        assertTrue(BackgroundMessages.disabled);
    }

    @Test
    public void setMobileChromeColoursTheBarsAndPicksTheirIcons() throws Exception {
        Host host = Host.start();
        MainActivity activity = host.activity;
        View content = activity.requireViewById(android.R.id.content);
        int light = APPEARANCE_LIGHT_STATUS_BARS | APPEARANCE_LIGHT_NAVIGATION_BARS;
        assertEquals("RESOLVE null", host.handle(call("setMobileChrome", "{\"status\":\"#ffffff\",\"navigation\":\"black\"}")));
        // The content background takes the navigation colour and the top overlay takes the status
        // colour.
        assertEquals(Color.BLACK, ((ColorDrawable) content.getBackground()).getColor());
        assertEquals(Color.WHITE, activity.overlayDrawable.getColor());
        // Only the status bar gets dark icons, because its colour is white and the navigation
        // colour is black.
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS, activity.getWindow().getInsetsController().getSystemBarsAppearance() & light);
        // Luminance 0.178 keeps light icons, 0.181 takes dark ones.
        assertEquals("RESOLVE null", host.handle(call("setMobileChrome", "{\"status\":\"#757575\",\"navigation\":\"#ff767676\"}")));
        assertEquals(APPEARANCE_LIGHT_NAVIGATION_BARS, activity.getWindow().getInsetsController().getSystemBarsAppearance() & light);
        // A bad navigation colour rejects before the good status colour is applied.
        assertEquals("REJECT 无效的系统栏颜色", host.handle(call("setMobileChrome", "{\"status\":\"#123456\",\"navigation\":\"#12345\"}")));
        // Both colours from the previous call remain, so nothing was applied partly.
        assertEquals(0xff757575, activity.overlayDrawable.getColor());
        assertEquals(0xff767676, ((ColorDrawable) content.getBackground()).getColor());
    }

    @Test
    public void openWebUrlOpensOnlyPlainWebLinksInABrowser() throws Exception {
        Host host = Host.start();
        // Tail of each recorded intent: no MIME type and only the BROWSABLE category.
        String browsable = "\",\"type\":\"null\",\"categories\":\"{android.intent.category.BROWSABLE}\"}]";
        assertEquals("RESOLVE null", host.handle(call("openWebUrl", "{\"value\":\"https://example.org/a?q=1#top\"}")));
        // The URL passes through unchanged, with its slashes escaped in the JSON record.
        assertEquals("DEVICE started [{\"action\":\"android.intent.action.VIEW\",\"data\":\"https:\\/\\/example.org\\/a?q=1#top"
            + browsable, host.handle("{\"device\":\"started\"}"));
        assertEquals("RESOLVE null", host.handle(call("openWebUrl", "{\"value\":\"http://example.org/路径\"}")));
        // A non-ASCII path is percent-encoded as its UTF-8 bytes.
        assertEquals("DEVICE started [{\"action\":\"android.intent.action.VIEW\",\"data\":\"http:\\/\\/example.org\\/%E8%B7%AF%E5%BE%84"
            + browsable, host.handle("{\"device\":\"started\"}"));
        // Cases: another scheme, embedded credentials, an empty host, no scheme, and a space in
        // the address.
        for (String wrong : new String[] {"ftp://example.org/x", "https://user:pw@example.org/", "https:///x", "example.org", "http://a b"}) {
            assertEquals(wrong, "REJECT 仅支持打开不含凭据的 HTTP/HTTPS 网页链接", host.handle(call("openWebUrl", "{\"value\":\"" + wrong + "\"}")));
        }
        // Earlier launches no longer appear, so this query reports only launches since the last
        // one; the empty list shows that no rejected link launched anything.
        assertEquals("DEVICE started []", host.handle("{\"device\":\"started\"}"));
        // A device without a browser.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checks on, starting an intent that nothing resolves fails, and the command
        // rejects.
        assertEquals("REJECT 找不到可打开链接的应用", host.handle(call("openWebUrl", "{\"value\":\"https://example.org/\"}")));
    }

    @Test
    public void copyTextPutsTheTextOnTheClipboard() throws Exception {
        Host host = Host.start();
        ClipboardManager clipboard = host.activity.getSystemService(ClipboardManager.class);
        // The escaped \n in the JSON arrives on the clipboard as a real line break.
        assertEquals("RESOLVE null", host.handle(call("copyText", "{\"value\":\"第一行\\nsecond\"}")));
        assertEquals("第一行\nsecond", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // A missing value copies an empty string.
        assertEquals("RESOLVE null", host.handle(call("copyText", "{}")));
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void deviceNameNamesTheModel() throws Exception {
        Host host = Host.start();
        // Surrounding spaces are trimmed from the model name.
        ShadowBuild.setModel("  Pixel 9 Pro ");
        assertEquals("RESOLVE \"Android (Pixel 9 Pro)\"", host.handle(call("deviceName", "{}")));
        ShadowBuild.setModel("M".repeat(60));
        // A 60-character model is cut to its first 48 characters.
        assertEquals("RESOLVE \"Android (" + "M".repeat(48) + ")\"", host.handle(call("deviceName", "{}")));
        ShadowBuild.setModel(" ");
        // A blank model drops the parentheses altogether.
        assertEquals("RESOLVE \"Android\"", host.handle(call("deviceName", "{}")));
    }
}
