/*
 * Robolectric tests that launch MainActivity and check its WebView settings, which links it loads,
 * and how its WebViewClient handles loads, errors and the back key. Before each test, launch()
 * starts a launcher activity and keeps its WebView and the client installed on it. The helpers
 * build other activities from custom intents, fake WebResourceRequest objects and send back-key
 * presses. Results are read from the shadow WebView's last loaded URL or data, from view
 * visibility, and from the next activity the test activity started.
 */
package br.com.zalvevik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.lang.reflect.Proxy;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * MAIN is the URL expected whenever no usable link reaches the activity; PAGE is an in-site
     * link target.
     */
    private static final String MAIN = "https://www.zalvevik.com.br/?pag=app";
    private static final String PAGE = "https://www.zalvevik.com.br/p";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void launch() {
        // setup() drives the activity through create, start and resume, so the first page load has
        // already happened when a test begins.
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        // The client is read from the shadow so tests can call its callbacks directly, because
        // Robolectric runs no real web engine.
        client = shadowOf(webView).getWebViewClient();
    }

    /**
     * Each call builds a separate activity, so it reports only the URL chosen for that intent,
     * apart from the shared activity.
     */
    private static String loaded(Intent intent) {
        WebView webView = Robolectric.buildActivity(MainActivity.class, intent).setup().get().findViewById(R.id.webview);
        return shadowOf(webView).getLastLoadedUrl();
    }

    private static Intent link(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Any method that returns Uri, such as getUrl, gets the parsed url, and every other call
        // gets mainFrame. Only Uri- and boolean-returning methods, like isForMainFrame, can be
        // called on the proxy safely.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getReturnType() == Uri.class ? Uri.parse(url) : mainFrame);
    }

    @Test
    public void launcherStartLoadsMainPage() {
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress).getVisibility());
        assertEquals(MAIN, shadowOf(webView).getLastLoadedUrl());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getJavaScriptEnabled() && settings.getJavaScriptCanOpenWindowsAutomatically()
                && settings.getDomStorageEnabled() && settings.getBuiltInZoomControls() && settings.supportZoom());
    }

    @Test
    public void siteLinkOpensInPlaceOfMainPage() {
        Intent browsable = link(PAGE).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(MainActivity.class.getName(), activity.getPackageManager().resolveActivity(browsable, 0).activityInfo.name);
        // A plain-http facebook link loads unchanged. Other hosts, the ftp scheme and an intent
        // with no data all fall back to MAIN.
        assertEquals("http://m.facebook.com/x", loaded(link("http://m.facebook.com/x")));
        assertEquals(MAIN, loaded(link("https://example.com/")));
        assertEquals(MAIN, loaded(link("ftp://www.zalvevik.com.br/")));
        assertEquals(MAIN, loaded(new Intent(Intent.ACTION_VIEW)));
    }

    @Test
    public void pushedSiteUrlWinsAndOtherUrlsAreDropped() {
        // The openURL extra replaces the intent's data only when it is itself a site URL.
        assertEquals("https://www.facebook.com/p", loaded(link(PAGE).putExtra("openURL", "https://www.facebook.com/p")));
        assertEquals(PAGE, loaded(link(PAGE).putExtra("openURL", "https://example.com/")));
    }

    @Test
    public void recreationReloadsUrlOnShow() {
        webView.loadUrl(PAGE);
        // recreate() destroys and rebuilds the activity, and the new WebView must reload the URL
        // shown before.
        WebView recreated = controller.recreate().get().findViewById(R.id.webview);
        assertEquals(PAGE, shadowOf(recreated).getLastLoadedUrl());
    }

    @Test
    public void progressShowsWhilePageLoads() {
        client.onPageStarted(webView, MAIN, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        client.onPageFinished(webView, MAIN);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void siteLinksStayInWebViewAndOthersGoToAnotherApp() {
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://m.facebook.com/p", true)));
        assertEquals("https://m.facebook.com/p", shadowOf(webView).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, PAGE));
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("tel:123", true)));
        // Intents are compared through toUri(0) because Intent has no value equality.
        assertEquals(link("tel:123").toUri(0), shadowOf(activity).getNextStartedActivity().toUri(0));
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertEquals(link("https://example.com/").toUri(0), shadowOf(activity).getNextStartedActivity().toUri(0));
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, request("market://x", true)));
        assertTrue(client.shouldOverrideUrlLoading(webView, "market://x"));
    }

    @Test
    public void httpErrorShowsApologyLinkingFailedPage() {
        View erro500 = activity.findViewById(R.id.erro500);
        // A failed subresource, where mainFrame is false, must leave the error panel hidden.
        client.onReceivedHttpError(webView, request(PAGE + ".png", false), null);
        assertEquals(View.GONE, erro500.getVisibility());
        client.onReceivedHttpError(webView, request(MAIN, true), null);
        // The apology page is loaded as data, so its load starts with a data URL. That start shows
        // erro500, and a later start on MAIN hides it again.
        client.onPageStarted(webView, "data:,", null);
        assertEquals(View.VISIBLE, erro500.getVisibility());
        assertEquals("text/html", shadowOf(webView).getLastLoadData().mimeType);
        assertTrue(shadowOf(webView).getLastLoadData().data.contains("<a href='" + MAIN + "'>TENTAR AGORA!!</a>"));
        client.onPageStarted(webView, MAIN, null);
        assertEquals(View.GONE, erro500.getVisibility());
    }

    @Test
    public void backGoesThroughHistoryThenFinishes() {
        // With two history entries, the first back press goes to MAIN; the second has no history
        // left and finishes the activity.
        shadowOf(webView).pushEntryToHistory(MAIN);
        shadowOf(webView).pushEntryToHistory(PAGE);
        pressBack();
        assertEquals(MAIN, webView.getUrl());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Both down and up events are sent, since back handling may act on either one.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
