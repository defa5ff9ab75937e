/*
 * Hosts one WebView that shows the site, taking its first page from a notification extra, a VIEW
 * intent, saved state or a fixed home URL. onCreate checks incoming URLs with isUrlDoSite, turns
 * on JavaScript, storage, zoom and cookies, then loads exactly one URL. WebViewClientImpl shares
 * the progressBar and myWebView fields with the activity. It shows the spinner while a page loads,
 * swaps in an inline error page on main-frame HTTP errors, and keeps links to the three allowed
 * hosts inside the WebView while handing all others to external apps. Back presses walk the
 * WebView history, and the current URL is saved so that recreation reloads it.
 */
package br.com.zalvevik;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class MainActivity extends AppCompatActivity {

    private ProgressBar progressBar;
    private WebView myWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Default start page, replaced below only by a VIEW intent whose data passes isUrlDoSite.
        Uri urlPrincipal = Uri.parse("https://www.zalvevik.com.br/?pag=app");

        Intent intent = getIntent();
        // The notification extra wins over every other source, but it is reset to null unless its
        // scheme and host pass isUrlDoSite; for example, an https link to some other host is
        // ignored.
        String urlPushNotification = intent.getStringExtra("openURL");

        if (urlPushNotification != null && !isUrlDoSite(Uri.parse(urlPushNotification)))
            urlPushNotification = null;

        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && isUrlDoSite(intent.getData()))
            urlPrincipal = intent.getData();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        progressBar = findViewById(R.id.progress);
        progressBar.setVisibility(View.INVISIBLE);


        myWebView = findViewById(R.id.webview);

        myWebView.setWebViewClient(new WebViewClientImpl(this));
        WebSettings webSettings = myWebView.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);

        // The sync manager is started before CookieManager is used; from Lollipop on, third-party
        // cookies are accepted for this WebView, while older levels only get the global accept
        // flag.
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();

        CookieManager mCookieManager = CookieManager.getInstance();


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mCookieManager.setAcceptThirdPartyCookies(myWebView, true);
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        } else {
            mCookieManager.setAcceptCookie(true);
        }


        // Load order is the notification URL first, then the URL that onSaveInstanceState stored
        // under "UrlSalva", then urlPrincipal, which is either the home page or the checked VIEW
        // data.
        if (urlPushNotification != null) {
            myWebView.loadUrl(urlPushNotification);
        } else if (savedInstanceState != null) {
            myWebView.loadUrl(savedInstanceState.getString("UrlSalva"));
        } else {
            myWebView.loadUrl(urlPrincipal.toString());
        }


    }


    /**
     * Inner and non-static, so it reaches progressBar, myWebView and findViewById of the enclosing
     * activity.
     */
    public class WebViewClientImpl extends WebViewClient {

        private Activity activity = null;


        public WebViewClientImpl(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favico) {

            super.onPageStarted(view, url, favico);
            progressBar.setVisibility(View.VISIBLE);
            // The error page is loaded as data, so its own start must not hide the erro500 image;
            // any real page load hides it again.
            if (!url.startsWith("data:"))
                findViewById(R.id.erro500).setVisibility(View.GONE);

        }

        @Override
        public void onPageFinished(WebView view, String url) {

            super.onPageFinished(view, url);
            progressBar.setVisibility(View.INVISIBLE);

        }

        public void onReceivedHttpError(WebView view,  WebResourceRequest request, WebResourceResponse errorResponse) {

            // Only main-frame failures replace the page; failing sub-resources are ignored. The
            // retry link points at the page that failed, and the erro500 image stays visible until
            // the next non-data page starts.
            if (!request.isForMainFrame())
                return;
            ImageView imgerro = findViewById(R.id.erro500);
            String htmlErro = "<html><body>Que Sucesso!!!<br><br>"
                    +"Olá Maníaco,<br><br><b>"
                    +"Desculpe nossa falha, o Free Fire Mania está super lotado nesse momento, tente novamente em alguns minutos ou clique no botão abaixo:</b><br><br>"
                    +"<a href='" + myWebView.getUrl() +"'>TENTAR AGORA!!</a></body></html>";
            imgerro.setVisibility(View.VISIBLE);
            myWebView.loadData(htmlErro, "text/html", "utf-8");

        }


        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest request) {

            // Allowed hosts are matched by exact host, with no scheme check, and loaded in this
            // WebView; returning true tells the WebView not to navigate on its own as well.
            if (("www.zalvevik.com.br".equals(request.getUrl().getHost()))||("m.facebook.com".equals(request.getUrl().getHost()))||("www.facebook.com".equals(request.getUrl().getHost()))) {
                // This is my web site, so my WebView loads the page

                webview.loadUrl(request.getUrl().toString());
                return true;

            }

            // Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs

            Intent intent = new Intent(Intent.ACTION_VIEW, request.getUrl());
            intent.setData(Uri.parse(request.getUrl().toString()));
            // Other links go to an external app via ACTION_VIEW; if no app can handle them, the
            // tap does nothing, and returning true still keeps the WebView where it is.
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }

            return true;

        }

        // Variant called by older API levels
        @Override
        public boolean shouldOverrideUrlLoading(WebView webview, String url) {

            // Same host rule as the request variant, for API levels before Lollipop.
            if (("www.zalvevik.com.br".equals(Uri.parse(url).getHost()))||("m.facebook.com".equals(Uri.parse(url).getHost()))||("www.facebook.com".equals(Uri.parse(url).getHost()))) {
                // This is my web site, so my WebView loads the page

                webview.loadUrl(url);
                return true;

            }
            // Otherwise, the link is not for a page on my site, so launch another Activity that handles URLs

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setData(Uri.parse(url));
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException ignored) {
            }

            return true;

        }

    }


    private static boolean isUrlDoSite(Uri uri) {
        String scheme = uri.getScheme();
        String host = uri.getHost();
        // Requires http or https, in any letter case, and an exact host match, so a subdomain or a
        // string without a scheme returns false.
        if (scheme == null || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))) {
            return false;
        }
        return "www.zalvevik.com.br".equals(host) || "m.facebook.com".equals(host) || "www.facebook.com".equals(host);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first and only falls through to the default handling,
        // which closes the activity, when there is no history left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && myWebView.canGoBack()) {
            myWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Stores the current page so that onCreate reloads it after recreation, unless a
        // notification URL takes priority.
        outState.putString("UrlSalva", myWebView.getUrl());

    }

}
