/*
 * Robolectric checks for MainActivity that start it through the package's launcher intent, then
 * call its WebViewClient and WebChromeClient callbacks directly and read the outcome through
 * Robolectric shadows. Timed behaviour such as the splash fade and its fallback is observed by
 * advancing the paused main looper's clock with idle(). show() finds every view by its position in
 * the inflated layout and caches it in fields, so each test must call launch() before using root,
 * swipe, splash or webView. Toasts, started intents and log lines are read from the shadows that
 * record them.
 */
package com.valrano.livetogel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebSettings;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The first URL the activity loads; other page URLs are built by appending a path to it, and
     * the trailing slash is part of the expected value.
     */
    private static final String HOME = "https://livedraw.example/";

    /**
     * These fields are filled only by show(), so they are null until a test launches the activity,
     * and they are replaced after recreate().
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    private ViewGroup root;
    private SwipeRefreshLayout swipe;
    private View splash;
    private WebView webView;

    /** Starts the app as the launcher does: the package's launch intent names the activity. */
    private void launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // so the next line would then fail with a NullPointerException.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> target =
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs create, start, resume and the first layout, so the views and both web
        // clients exist once launch returns.
        show(Robolectric.buildActivity(target, intent).setup());
    }

    private void show(ActivityController<? extends Activity> started) {
        controller = started;
        activity = started.get();
        // The content frame's first child is the activity's root layout; if the layout order
        // changes, these casts fail with ClassCastException.
        root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        swipe = (SwipeRefreshLayout) root.getChildAt(0);
        splash = root.getChildAt(1);
        // Index 1 is used because SwipeRefreshLayout holds its own spinner view ahead of the
        // inflated content.
        webView = (WebView) swipe.getChildAt(1);
    }

    private ShadowWebView web() {
        return shadowOf(webView);
    }

    private WebViewClient client() {
        return web().getWebViewClient();
    }

    private WebChromeClient chrome() {
        return web().getWebChromeClient();
    }

    /**
     * The fake clock only moves forward, so successive calls add up: idle(200) followed by
     * idle(400) inspects the state 600 ms after the triggering call.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Only the URL and the main-frame flag vary; every request is a plain GET with no headers, no
     * gesture and no redirect.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /**
     * Reads the stream to its end without closing it; an empty stream gives a zero-length array.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    @Test
    public void launcherIntentOpensMainActivityWithSplashAndHomePage() throws Exception {
        // The default agent is set before launch so the activity builds its own from it; the
        // expected value checked below is this string with "; wv" and "Version/4.0 " removed.
        ShadowWebSettings.setDefaultUserAgent("Mozilla/5.0 (Linux; Android 15; wv) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Version/4.0 Chrome/130.0 Mobile Safari/537.36");
        launch();

        assertTrue(activity instanceof MainActivity);
        assertEquals(View.VISIBLE, splash.getVisibility());
        ViewGroup loading = (ViewGroup) splash;
        assertEquals(R.drawable.splash_logo,
            shadowOf(((ImageView) loading.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertTrue(loading.getChildAt(1) instanceof ProgressBar);
        assertEquals(HOME, web().getLastLoadedUrl());

        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(100, settings.getTextZoom());
        assertFalse(settings.getAllowFileAccess());
        assertFalse(settings.getAllowContentAccess());
        assertEquals("Mozilla/5.0 (Linux; Android 15) AppleWebKit/537.36 (KHTML, like Gecko) "
            + "Chrome/130.0 Mobile Safari/537.36", settings.getUserAgentString());
        assertTrue(CookieManager.getInstance().acceptCookie());

        // A 24-pixel status bar and a 48-pixel navigation bar must become the root's top and
        // bottom padding.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, 48))
            .build());
        assertEquals(24, root.getPaddingTop());
        assertEquals(48, root.getPaddingBottom());
    }

    @Test
    public void splashFadesOnceOnTheFirstSignal() throws Exception {
        launch();
        // Commit-visible starts the fade: the splash is still visible at 200 ms and gone, with
        // alpha 0, by 600 ms.
        client().onPageCommitVisible(webView, HOME);
        idle(200);
        assertEquals(View.VISIBLE, splash.getVisibility());
        idle(400);
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(0f, splash.getAlpha(), 0f);

        // Later signals and the fallback find the splash already hidden and fade nothing again.
        splash.setAlpha(1f);
        splash.setVisibility(View.VISIBLE);
        client().onPageFinished(webView, HOME);
        client().onReceivedError(webView, request(HOME, true), null);
        // 7000 ms is past the six-second fallback, so the fallback has also run by the time
        // visibility is checked.
        idle(7000);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(1f, splash.getAlpha(), 0f);
    }

    @Test
    public void splashFallsBackAfterSixSeconds() throws Exception {
        launch();
        // At 5900 ms the splash is still shown; at 6500 ms the fallback has hidden it.
        idle(5900);
        assertEquals(View.VISIBLE, splash.getVisibility());
        idle(600);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void pullReloadsAndTheIndicatorStops() throws Exception {
        launch();
        long now = SystemClock.uptimeMillis();
        // A downward drag from y 50 to y 1000 in 100-pixel steps, followed by a release, puts the
        // layout into the refreshing state.
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 50, 0));
        for (int y = 100; y <= 1000; y += 100) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + 1100, MotionEvent.ACTION_UP, 100, 1000, 0));
        assertTrue(swipe.isRefreshing());
        // The spinner, which the drag brought to the front, ends its animation as a drawn frame would.
        Method animationEnd = View.class.getDeclaredMethod("onAnimationEnd");
        animationEnd.setAccessible(true);
        animationEnd.invoke(swipe.getChildAt(1));
        // The layout reaches its refresh listener only when the spinner animation ends, so the
        // reload count is checked after that call.
        assertEquals(1, web().getReloadInvocations());

        // Progress 60 keeps the spinner running and only 100 stops it; a finished page or a
        // main-frame error also stop it.
        chrome().onProgressChanged(webView, 60);
        assertTrue(swipe.isRefreshing());
        chrome().onProgressChanged(webView, 100);
        assertFalse(swipe.isRefreshing());
        swipe.setRefreshing(true);
        client().onPageFinished(webView, HOME);
        assertFalse(swipe.isRefreshing());
        swipe.setRefreshing(true);
        client().onReceivedError(webView, request(HOME, true), null);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void chatRequestsGetAnEmptyResponse() throws Exception {
        launch();
        // Both the bare host and a subdomain in mixed case are blocked, so the match ignores case
        // and covers subdomains.
        for (String url : new String[] {"https://livechatinc.com/", "https://cdn.LiveChatInc.com/tracking.js"}) {
            WebResourceResponse response = client().shouldInterceptRequest(webView, request(url, false));
            assertEquals("text/plain", response.getMimeType());
            assertEquals(0, read(response.getData()).length);
        }
        // A host that merely ends with the same letters, or any ordinary page, returns null, which
        // lets WebView load it normally.
        assertNull(client().shouldInterceptRequest(webView, request("https://notlivechatinc.com/a.js", false)));
        assertNull(client().shouldInterceptRequest(webView, request(HOME + "macau/", true)));
    }

    @Test
    public void appAssetsServeTheSplashLogo() throws Exception {
        launch();
        // A path under res/drawable/ on the app-assets host is served from the app's resources,
        // and the body must equal the raw resource byte for byte.
        WebResourceResponse response = client().shouldInterceptRequest(webView,
            request("https://appassets.androidplatform.net/res/drawable/splash_logo.png", false));
        assertNotNull(response);
        assertEquals("image/png", response.getMimeType());
        assertArrayEquals(read(activity.getResources().openRawResource(R.drawable.splash_logo)),
            read(response.getData()));
    }

    @Test
    public void webLinksStayAndOtherSchemesGoToTheSystem() throws Exception {
        launch();
        // http and https both return false, so WebView keeps every web link, including links to
        // other hosts.
        assertFalse(client().shouldOverrideUrlLoading(webView, request("https://other.example/", true)));
        assertFalse(client().shouldOverrideUrlLoading(webView, request("http://other.example/", true)));

        // Any other scheme is handed to the system as ACTION_VIEW with the same URI, and no toast
        // appears when an activity can take it.
        assertTrue(client().shouldOverrideUrlLoading(webView, request("tel:0812345", true)));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("tel:0812345"), started.getData());
        assertNull(ShadowToast.getLatestToast());

        // Nothing on the device opens the link.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(webView, request("whatsapp://send?text=hi", true)));
        assertEquals("Tautan tidak dapat dibuka.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void onlyAMainFrameErrorShowsTheOfflineMessage() throws Exception {
        launch();
        // An error on a subresource shows no toast and leaves the splash up; 1000 ms is well short
        // of the fallback.
        client().onReceivedError(webView, request(HOME + "logo.png", false), null);
        idle(1000);
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(View.VISIBLE, splash.getVisibility());

        // A main-frame error shows the offline string and hides the splash within a second.
        client().onReceivedError(webView, request(HOME, true), null);
        assertEquals(activity.getString(R.string.offline_message), ShadowToast.getTextOfLatestToast());
        idle(1000);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void backWalksTheHistoryBeforeLeaving() throws Exception {
        launch();
        // Two history entries make canGoBack true for the first press; after that goBack the
        // second press finds nothing to go back to and finishes the activity.
        web().pushEntryToHistory(HOME);
        web().pushEntryToHistory(HOME + "macau/");
        pressBack();
        assertEquals(1, web().getGoBackInvocations());
        assertFalse(activity.isFinishing());
        pressBack();
        assertEquals(1, web().getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    /**
     * The key is sent as a down and up pair, the same way a hardware back key reaches the
     * activity.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void aRecreatedActivityKeepsItsPage() throws Exception {
        launch();
        // The saved state restores the page that was shown, so the recreated activity reloads that
        // URL instead of HOME.
        web().pushEntryToHistory(HOME + "sydney/");
        show(controller.recreate());
        assertEquals(HOME + "sydney/", webView.getUrl());
        assertEquals(HOME + "sydney/", web().getLastLoadedUrl());
    }

    @Test
    public void closingBlanksDetachesAndDestroysTheWebView() throws Exception {
        launch();
        // After destroy the WebView must have loaded about:blank, dropped both clients and been
        // destroyed.
        controller.pause().stop().destroy();
        assertEquals("about:blank", web().getLastLoadedUrl());
        assertNull(web().getWebViewClient());
        assertNull(web().getWebChromeClient());
        assertTrue(web().wasDestroyCalled());
    }

    @Test
    public void consoleMessagesAreLogged() throws Exception {
        launch();
        // The message counts as handled and, at any level, is logged at ERROR under the tag as
        // "message @source:line".
        assertTrue(chrome().onConsoleMessage(new ConsoleMessage("boom", HOME + "app.js", 12,
            ConsoleMessage.MessageLevel.LOG)));
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("LiveTotoWebView").get(0);
        assertEquals(Log.ERROR, item.type);
        assertEquals("boom @" + HOME + "app.js:12", item.msg);
    }
}
