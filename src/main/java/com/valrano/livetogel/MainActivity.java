package com.valrano.livetogel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;

public class MainActivity extends Activity {
    private static final String HOME_URL = "https://livedraw.example/";
    private static final String LOGIN_URL = "https://login.example/portal/";

    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View splash;
    private WebViewAssetLoader assetLoader;
    private boolean splashHidden;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildInterface();
        configureWebView();
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(HOME_URL);
        }
        // Fallback so the splash is hidden even if no page callback ever fires. hideSplash ignores
        // every call after the first.
        new Handler(Looper.getMainLooper()).postDelayed(this::hideSplash, 6000);
        // Extra passes at 500, 1800 and 4500 ms catch pages whose content appears after the
        // progress callbacks. Each script checks its path and a per-document flag or element id,
        // so repeated calls do nothing once applied.
        Handler selfHealingHandler = new Handler(Looper.getMainLooper());
        selfHealingHandler.postDelayed(
            () -> applyPageCustomizations(webView), 500);
        selfHealingHandler.postDelayed(
            () -> applyPageCustomizations(webView), 1800);
        selfHealingHandler.postDelayed(
            () -> applyPageCustomizations(webView), 4500);
    }

    private void buildInterface() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(7, 2, 7));
        // Pads the root by the status and navigation bar heights so the web content and splash
        // stay clear of them. Returning the insets unconsumed leaves them available to child
        // views.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            int top;
            int bottom;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(
                    WindowInsets.Type.statusBars()
                    | WindowInsets.Type.navigationBars());
                top = bars.top;
                bottom = bars.bottom;
            } else {
                top = insets.getSystemWindowInsetTop();
                bottom = insets.getSystemWindowInsetBottom();
            }
            view.setPadding(0, top, 0, bottom);
            return insets;
        });

        webView = new WebView(this);
        webView.setBackgroundColor(Color.rgb(7, 2, 7));
        swipeRefreshLayout = new SwipeRefreshLayout(this);
        swipeRefreshLayout.setColorSchemeColors(Color.rgb(212, 33, 124), Color.rgb(255, 215, 0));
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(Color.rgb(7, 2, 7));
        swipeRefreshLayout.setOnRefreshListener(webView::reload);
        swipeRefreshLayout.addView(webView, new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(swipeRefreshLayout, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));

        FrameLayout loading = new FrameLayout(this);
        loading.setBackgroundColor(Color.rgb(7, 2, 7));
        ImageView logo = new ImageView(this);
        logo.setImageResource(R.drawable.splash_logo);
        logo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // The 280dp logo is centred, so its lower edge sits 140dp below the middle of the screen.
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(
            dp(280), dp(280));
        logoParams.gravity = Gravity.CENTER;
        loading.addView(logo, logoParams);
        ProgressBar spinner = new ProgressBar(this);
        FrameLayout.LayoutParams spinnerParams = new FrameLayout.LayoutParams(
            dp(36), dp(36));
        spinnerParams.gravity = Gravity.CENTER;
        // With centre gravity, the top margin pushes the 36dp spinner down, so its centre is 330dp
        // below the middle and its top edge is 312dp below it, clear of the logo.
        spinnerParams.topMargin = dp(330);
        loading.addView(spinner, spinnerParams);
        // The splash is added last so it draws above the WebView in the FrameLayout until it is
        // hidden.
        splash = loading;
        root.addView(splash, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Asks for insets once the content view is attached, so the listener sets the padding on
        // the first layout.
        root.requestApplyInsets();
    }

    private void configureWebView() {
        assetLoader = new WebViewAssetLoader.Builder()
            .addPathHandler("/res/", new WebViewAssetLoader.ResourcesPathHandler(this))
            .build();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(false);
        settings.setUseWideViewPort(true);
        // A fixed 100% text zoom keeps the system font scale from resizing the px sizes set by the
        // injected CSS.
        settings.setTextZoom(100);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Removing the "; wv" and "Version/4.0 " markers makes the page see a plain Chrome mobile
        // user agent rather than a WebView one.
        String chromeUserAgent = settings.getUserAgentString()
            .replace("; wv", "")
            .replace("Version/4.0 ", "");
        settings.setUserAgentString(chromeUserAgent);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Progress callbacks arrive many times per load. Starting at 10 lets the scripts
                // run while the page is still building, and their guards keep later calls cheap.
                if (progress >= 10) {
                    applyPageCustomizations(view);
                }
                if (progress == 100) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                // All console levels are logged as errors. Returning true stops WebView from
                // logging them again.
                Log.e("LiveTotoWebView", message.message() + " @"
                    + message.sourceId() + ":" + message.lineNumber());
                return true;
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String host = request.getUrl().getHost();
                if (host != null && (host.equalsIgnoreCase("livechatinc.com")
                        || host.toLowerCase().endsWith(".livechatinc.com"))) {
                    return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                }
                // A null result means the URL is outside the asset loader's domain or path, so the
                // request goes to the network as usual.
                WebResourceResponse assetResponse = assetLoader.shouldInterceptRequest(request.getUrl());
                if (assetResponse != null) {
                    return assetResponse;
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String scheme = uri.getScheme();
                // Web links stay in this WebView. Any other scheme is handed to the system, and
                // returning true cancels WebView's own attempt to load it.
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception error) {
                    Toast.makeText(MainActivity.this,
                        "Tautan tidak dapat dibuka.", Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Runs at the first paint of the new page, so the customizations land before the
                // splash fades and the unmodified layout shows as little as possible.
                applyPageCustomizations(view);
                hideSplash();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Link rewriting and chat removal run only here, not in applyPageCustomizations,
                // so they happen once per finished load.
                enforceLoginLinks(view);
                removeLiveChat(view);
                applyPageCustomizations(view);
                swipeRefreshLayout.setRefreshing(false);
                hideSplash();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Failed images or scripts are ignored; only a main-page failure ends the refresh,
                // hides the splash and shows the offline message.
                if (request.isForMainFrame()) {
                    swipeRefreshLayout.setRefreshing(false);
                    hideSplash();
                    Toast.makeText(MainActivity.this, R.string.offline_message, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void enforceLoginLinks(WebView view) {
        // Every anchor loses its target attribute. An anchor whose trimmed, upper-cased text is
        // exactly LOGIN or DAFTAR, or that carries one of the four classes, points to the portal
        // address. Only anchors present when this runs are affected. LOGIN_URL holds the same
        // address, so keep the two in step.
        String script = "(function(){"
            + "document.querySelectorAll('a').forEach(function(a){"
            + "a.removeAttribute('target');"
            + "var t=(a.textContent||'').trim().toUpperCase();"
            + "if(t==='LOGIN'||t==='DAFTAR'||a.classList.contains('fixed-login')||"
            + "a.classList.contains('fixed-register')||a.classList.contains('login')||a.classList.contains('register')){"
            + "a.href='https://login.example/portal/';"
            + "}"
            + "});"
            + "})();";
        view.evaluateJavascript(script, null);
    }

    private void removeLiveChat(WebView view) {
        // clean runs once immediately, then again on any child change anywhere in the document, so
        // widgets injected later are removed as well.
        String script = "(function(){"
            + "function clean(){document.querySelectorAll("
            + "'#chat-widget-container,'+'[id*=livechat],iframe[src*=livechatinc],script[src*=livechatinc]"
            + "').forEach(function(e){e.remove();});}"
            + "clean();"
            + "new MutationObserver(clean).observe(document.documentElement,{childList:true,subtree:true});"
            + "})();";
        view.evaluateJavascript(script, null);
    }

    /**
     * Each script checks location.pathname and its own guard, so calling the whole set on every
     * page and every pass is expected.
     */
    private void applyPageCustomizations(WebView view) {
        customizeHomePage(view);
        customizeMacauPage(view);
        customizeHongkongPage(view);
        customizeSydneyPage(view);
        customizeSingaporePage(view);
        customizeMarketSpacing(view);
        customizeFeatureToolsPage(view);
        customizeDreamBookPage(view);
        normalizeResultDates(view);
        customizeContactPage(view);
    }

    private void customizeHomePage(WebView view) {
        // Every write inside clean must be conditional. The observer watches childList over the
        // whole subtree, so an unconditional textContent assignment or appendChild would trigger
        // clean again and loop forever. Style changes are attribute mutations, which are not
        // observed, so setProperty may run each pass.
        String script = "(function(){"
            + "if(location.pathname!=='/'||window.__liveTotoHomeCleanup)return;"
            + "function clean(){"
            + "document.querySelectorAll('main>section').forEach(function(el){"
            + "if(el.id!=='live-draw'&&el.id!=='akses-result')"
            + "el.style.setProperty('display','none','important');"
            + "});"
            + "try{"
            + "var grid=document.querySelector('.result-summary.master-live-grid');"
            + "if(grid){"
            + "grid.querySelectorAll('.ml-card[data-market=\"toto-wuhan\"]')"
            + ".forEach(function(card){card.remove();});"
            + "var cards=Array.from(grid.children).filter(function(el){"
            + "return el.classList.contains('ml-card');"
            + "});"
            + "function rank(card){"
            + "var key=(card.getAttribute('data-market')||'').toLowerCase();"
            + "var macau=key.match(/^(?:totomacau|macau)-(\\d+)$/);"
            + "if(macau){"
            + "var macauOrder={'0000':1,'0001':1,'1300':2,'1600':3,"
            + "'1900':4,'2200':5,'2300':6};"
            + "return macauOrder[macau[1]]||7;"
            + "}"
            + "if(key==='singapore'||key.indexOf('singapore-')===0)return 20;"
            + "if(key==='sydney-lotto')return 30;"
            + "if(key==='sydney-pools')return 31;"
            + "if(key==='hk-siang')return 40;"
            + "if(key==='hongkong-pools')return 41;"
            + "if(key==='hongkong-lotto')return 42;"
            + "if(key.indexOf('hongkong-')===0)return 43;"
            + "var wuhan=key.match(/^wuhan-(\\d+)$/);"
            + "if(wuhan)return 200+Number(wuhan[1]);"
            + "if(key==='toto-wuhan')return 200;"
            + "return 100;"
            + "}"
            + "var sorted=cards.map(function(card,index){"
            + "return{card:card,index:index,rank:rank(card)};"
            + "}).sort(function(a,b){"
            + "return a.rank-b.rank||a.index-b.index;"
            + "}).map(function(x){return x.card;});"
            + "if(sorted.some(function(card,index){"
            + "return card!==cards[index];"
            + "}))sorted.forEach(function(card){grid.appendChild(card);});"
            + "}"
            + "var wuhanResults=Array.from(document.querySelectorAll('.ml-result-item')).filter("
            + "function(item){"
            + "var name=item.querySelector('.ml-result-name');"
            + "return /^TOTO WUHAN(?:\\s|$)/i.test(name&&name.textContent||'');"
            + "});"
            + "if(wuhanResults.length>6)wuhanResults[0].remove();"
            + "}catch(ignore){}"
            + "var homeHeading=document.querySelector('.dashboard-intro h1');"
            + "if(homeHeading&&homeHeading.textContent!=="
            + "'LIVE DRAW TOTO 4D DAN RESULT SEMUA PASARAN TERBARU')"
            + "homeHeading.textContent='LIVE DRAW TOTO 4D DAN RESULT SEMUA PASARAN TERBARU';"
            + "document.querySelectorAll('.dashboard-intro>p').forEach(function(p){"
            + "p.style.setProperty('display','none','important');"
            + "});"
            + "document.querySelectorAll('.topbar span').forEach(function(s){"
            + "if((s.textContent||'').toUpperCase().indexOf('LIVE DRAW & RESULT EXAMPLEBRAND')!==-1)"
            + "s.textContent='LIVE DRAW & RESULT DIPERBARUI OTOMATIS';"
            + "});"
            + "var pageTitle='LIVE DRAW TOTO 4D DAN RESULT SEMUA PASARAN TERBARU';"
            + "if(document.title!==pageTitle)document.title=pageTitle;"
            + "document.querySelectorAll('meta[name=title],meta[property=\"og:title\"],'"
            + "+'meta[name=\"twitter:title\"],meta[property=\"twitter:title\"]')"
            + ".forEach(function(m){m.setAttribute('content',pageTitle);});"
            + "}"
            + "clean();"
            + "new MutationObserver(clean).observe(document.documentElement,"
            + "{childList:true,subtree:true});"
            + "window.__liveTotoHomeCleanup=true;"
            + "})();";
        view.evaluateJavascript(script, null);
    }

    private void customizeMacauPage(WebView view) {
        String script = "(function(){"
            + "if(location.pathname!=='/macau/'||window.__liveTotoMacauCleanup)return;"
            + "function strip(v){return (v||'').replace(/EXAMPLEBRAND/gi,'')"
            + ".replace(/^\\s*[|:\\-\u2013\u2014]+\\s*|"
            + "\\s*[|:\\-\u2013\u2014]+\\s*$/g,'').trim();}"
            + "function clean(){"
            + "var title=strip(document.title);if(title!==document.title)document.title=title;"
            + "document.querySelectorAll('main section.content,main section.faq').forEach(function(el){"
            + "el.style.setProperty('display','none','important');"
            + "});"
            + "if(!document.getElementById('live-toto-macau-logo')){"
            + "var logo=document.createElement('section');"
            + "logo.id='live-toto-macau-logo';"
            + "logo.style.cssText='padding:34px 16px;text-align:center';"
            + "logo.innerHTML='<img src=\"https://appassets.androidplatform.net/res/drawable/splash_logo.png\"'"
            + "+' alt=\"LIVE TOTO 4D\" style=\"display:block;width:min(240px,72vw);height:auto;'"
            + "+'margin:auto;border-radius:24px\">';"
            + "var footer=document.querySelector('footer');"
            + "if(footer)footer.parentNode.insertBefore(logo,footer);"
            + "}"
            + "if(!document.getElementById('live-toto-macau-vertical')){"
            + "var css=document.createElement('style');"
            + "css.id='live-toto-macau-vertical';"
            + "css.textContent="
            + "'.box .table-wrap{overflow-x:visible!important}"
            + ".box .live-table{width:100%!important;min-width:0!important;table-layout:fixed!important}"
            + ".box .live-table th,.box .live-table td{width:50%!important;padding:14px 10px!important}';"
            + "document.head.appendChild(css);"
            + "}"
            + "document.querySelectorAll('.box .live-table:not([data-vertical])').forEach(function(table){"
            + "var heads=Array.from(table.querySelectorAll('thead th'));"
            + "var cells=Array.from(table.querySelectorAll('tbody td'));"
            + "if(!heads.length||heads.length!==cells.length)return;"
            + "var body=document.createElement('tbody');"
            + "heads.forEach(function(head,i){"
            + "var row=document.createElement('tr');"
            + "row.appendChild(head.cloneNode(true));"
            + "row.appendChild(cells[i]);"
            + "body.appendChild(row);"
            + "});"
            + "var oldHead=table.querySelector('thead'),oldBody=table.querySelector('tbody');"
            + "if(oldHead)oldHead.remove();"
            + "if(oldBody)oldBody.replaceWith(body);"
            + "table.setAttribute('data-vertical','true');"
            + "});"
            + "document.querySelectorAll('meta[name=title],meta[name=description],'"
            + "+'meta[property=\"og:title\"],meta[property=\"og:description\"],'"
            + "+'meta[name=\"twitter:title\"],meta[name=\"twitter:description\"]')"
            + ".forEach(function(m){m.setAttribute('content',"
            + "strip(m.getAttribute('content')));});"
            + "document.querySelectorAll('script[type=\"application/ld+json\"]').forEach(function(s){"
            + "if(/EXAMPLEBRAND/i.test(s.textContent))"
            + "s.textContent=s.textContent.replace(/EXAMPLEBRAND/gi,'');"
            + "});"
            + "document.querySelectorAll('[aria-label],[alt]').forEach(function(e){"
            + "if(e.hasAttribute('aria-label'))"
            + "e.setAttribute('aria-label',strip(e.getAttribute('aria-label')));"
            + "if(e.hasAttribute('alt'))"
            + "e.setAttribute('alt',strip(e.getAttribute('alt'))||'Logo');"
            + "});"
            + "var w=document.createTreeWalker(document.body,NodeFilter.SHOW_TEXT);"
            + "var n,nodes=[];"
            + "while(n=w.nextNode()){"
            + "if(!/^(SCRIPT|STYLE|NOSCRIPT)$/.test(n.parentElement.tagName)"
            + "&&/EXAMPLEBRAND/i.test(n.nodeValue))nodes.push(n);"
            + "}"
            + "nodes.forEach(function(t){"
            + "var value=strip(t.nodeValue);"
            + "if(!value&&t.parentElement.children.length===0)t.parentElement.remove();"
            + "else t.nodeValue=value;"
            + "});"
            + "}"
            + "clean();"
            + "new MutationObserver(clean).observe(document.documentElement,"
            + "{childList:true,subtree:true});"
            + "window.__liveTotoMacauCleanup=true;"
            + "})();";
        view.evaluateJavascript(script, null);
    }

    private void customizeHongkongPage(WebView view) {
        String script = "(function(){"
            + "if(location.pathname!=='/hongkong/'||window.__liveTotoHongkongCleanup)return;"
            + "function strip(v){return (v||'').replace(/EXAMPLEBRAND/gi,'')"
            + ".replace(/^\\s*[|:\\-]+\\s*|"
            + "\\s*[|:\\-]+\\s*$/g,'').trim();}"
            + "function clean(){"
            + "var title=strip(document.title);if(title!==document.title)document.title=title;"
            + "document.querySelectorAll('main h2').forEach(function(h){"
            + "var text=(h.textContent||'').toUpperCase();"
            + "if(text.indexOf('INFORMASI RESULT HONGKONG')!==-1"
            + "||text.indexOf('FAQ LIVE DRAW HONGKONG')!==-1){"
            + "var section=h.closest('section');"
            + "if(section)section.style.setProperty('display','none','important');"
            + "}"
            + "});"
            + "if(!document.getElementById('live-toto-hongkong-logo')){"
            + "var logo=document.createElement('section');"
            + "logo.id='live-toto-hongkong-logo';"
            + "logo.style.cssText='padding:34px 16px;text-align:center';"
            + "logo.innerHTML='<img src=\"https://appassets.androidplatform.net/res/drawable/splash_logo.png\"'"
            + "+' alt=\"LIVE TOTO 4D\" style=\"display:block;width:min(240px,72vw);height:auto;'"
            + "+'margin:auto;border-radius:24px\">';"
            + "var footer=document.querySelector('footer');"
            + "if(footer)footer.parentNode.insertBefore(logo,footer);"
            + "}"
            + "document.querySelectorAll('meta[name=title],meta[name=description],'"
            + "+'meta[property=\"og:site_name\"],meta[property=\"og:title\"],'"
            + "+'meta[property=\"og:description\"],meta[name=\"twitter:title\"],'"
            + "+'meta[name=\"twitter:description\"]').forEach(function(m){"
            + "m.setAttribute('content',strip(m.getAttribute('content')));});"
            + "document.querySelectorAll('script[type=\"application/ld+json\"]')"
            + ".forEach(function(s){"
            + "if(/EXAMPLEBRAND/i.test(s.textContent))"
            + "s.textContent=s.textContent.replace(/EXAMPLEBRAND/gi,'');});"
            + "document.querySelectorAll('[aria-label],[alt]').forEach(function(e){"
            + "if(e.hasAttribute('aria-label'))"
            + "e.setAttribute('aria-label',strip(e.getAttribute('aria-label')));"
            + "if(e.hasAttribute('alt'))"
            + "e.setAttribute('alt',strip(e.getAttribute('alt'))||'Logo');});"
            + "var w=document.createTreeWalker(document.body,NodeFilter.SHOW_TEXT);"
            + "var n,nodes=[];while(n=w.nextNode()){"
            + "if(!/^(SCRIPT|STYLE|NOSCRIPT)$/.test(n.parentElement.tagName)"
            + "&&/EXAMPLEBRAND/i.test(n.nodeValue))nodes.push(n);}"
            + "nodes.forEach(function(t){var value=strip(t.nodeValue);"
            + "if(!value&&t.parentElement.children.length===0)t.parentElement.remove();"
            + "else t.nodeValue=value;});"
            + "}"
            + "clean();"
            + "new MutationObserver(clean).observe(document.documentElement,"
            + "{childList:true,subtree:true});"
            + "window.__liveTotoHongkongCleanup=true;"
            + "})();";
        view.evaluateJavascript(script, null);
    }

    private void customizeSydneyPage(WebView view) {
        String script = "(function(){"
            + "if(location.pathname!=='/sydney/'||window.__liveTotoSydneyCleanup)return;"
            + "function strip(v){return (v||'').replace(/EXAMPLEBRAND/gi,'')"
            + ".replace(/^\\s*[|:\\-]+\\s*|\\s*[|:\\-]+\\s*$/g,'').trim();}"
            + "function clean(){"
            + "var title=strip(document.title);if(title!==document.title)document.title=title;"
            + "var liveBox=document.querySelector('main>.box');"
            + "var latest=document.getElementById('page-master-table');"
            + "if(liveBox&&latest&&liveBox.nextElementSibling!==latest)"
            + "liveBox.insertAdjacentElement('afterend',latest);"
            + "document.querySelectorAll('main h2').forEach(function(h){"
            + "var text=(h.textContent||'').toUpperCase();"
            + "if(text.indexOf('INFORMASI LIVE DRAW SYDNEY')!==-1"
            + "||text.indexOf('FAQ LIVE DRAW SYDNEY')!==-1){"
            + "var section=h.closest('section');"
            + "if(section)section.style.setProperty('display','none','important');"
            + "}"
            + "});"
            + "if(!document.getElementById('live-toto-sydney-logo')){"
            + "var logo=document.createElement('section');"
            + "logo.id='live-toto-sydney-logo';"
            + "logo.style.cssText='padding:34px 16px;text-align:center';"
            + "logo.innerHTML='<img src=\"https://appassets.androidplatform.net/res/drawable/splash_logo.png\"'"
            + "+' alt=\"LIVE TOTO 4D\" style=\"display:block;width:min(240px,72vw);height:auto;'"
            + "+'margin:auto;border-radius:24px\">';"
            + "var footer=document.querySelector('footer');"
            + "if(footer)footer.parentNode.insertBefore(logo,footer);"
            + "}"
            + "if(!document.getElementById('live-toto-sydney-vertical')){"
            + "var css=document.createElement('style');"
            + "css.id='live-toto-sydney-vertical';"
            + "css.textContent="
            + "'.box .table-wrap{overflow-x:visible!important}"
            + ".live-toto-sydney-split{display:grid!important;gap:20px!important}"
            + ".box .live-table{width:100%!important;overflow:hidden!important;"
            + "min-width:0!important;table-layout:fixed!important}"
            + ".live-toto-sydney-split .live-table{border:2px solid #ffd700!important;"
            + "border-radius:14px!important;border-collapse:separate!important;"
            + "border-spacing:0!important;background:#130513!important}"
            + ".box .live-table th{width:42%!important;"
            + "text-align:left!important;padding-left:16px!important}"
            + ".box .live-table td{width:58%!important;"
            + "text-align:center!important}';"
            + "document.head.appendChild(css);"
            + "}"
            + "document.querySelectorAll('.box .live-table:not([data-vertical])')"
            + ".forEach(function(table){"
            + "var heads=Array.from(table.querySelectorAll('thead th'));"
            + "var rows=Array.from(table.querySelectorAll('tbody tr'));"
            + "if(!heads.length||!rows.length)return;"
            + "var group=document.createElement('div');"
            + "group.className='live-toto-sydney-split';"
            + "rows.forEach(function(oldRow){"
            + "var splitTable=document.createElement('table');"
            + "splitTable.className=table.className;"
            + "splitTable.setAttribute('data-vertical','true');"
            + "var body=document.createElement('tbody');"
            + "var cells=Array.from(oldRow.children);"
            + "cells.forEach(function(cell,i){"
            + "var row=document.createElement('tr');"
            + "row.appendChild(heads[i].cloneNode(true));"
            + "row.appendChild(cell);"
            + "body.appendChild(row);"
            + "});"
            + "splitTable.appendChild(body);"
            + "group.appendChild(splitTable);"
            + "});"
            + "table.replaceWith(group);"
            + "});"
            + "document.querySelectorAll('meta[name=title],meta[name=description],'"
            + "+'meta[property=\"og:site_name\"],meta[property=\"og:title\"],'"
            + "+'meta[property=\"og:description\"],meta[name=\"twitter:title\"],'"
            + "+'meta[name=\"twitter:description\"]').forEach(function(m){"
            + "m.setAttribute('content',strip(m.getAttribute('content')));});"
            + "document.querySelectorAll('script[type=\"application/ld+json\"]')"
            + ".forEach(function(s){"
            + "if(/EXAMPLEBRAND/i.test(s.textContent))"
            + "s.textContent=s.textContent.replace(/EXAMPLEBRAND/gi,'');});"
            + "document.querySelectorAll('[aria-label],[alt]').forEach(function(e){"
            + "if(e.hasAttribute('aria-label'))"
            + "e.setAttribute('aria-label',strip(e.getAttribute('aria-label')));"
            + "if(e.hasAttribute('alt'))"
            + "e.setAttribute('alt',strip(e.getAttribute('alt'))||'Logo');});"
            + "var w=document.createTreeWalker(document.body,NodeFilter.SHOW_TEXT);"
            + "var n,nodes=[];while(n=w.nextNode()){"
            + "if(!/^(SCRIPT|STYLE|NOSCRIPT)$/.test(n.parentElement.tagName)"
            + "&&/EXAMPLEBRAND/i.test(n.nodeValue))nodes.push(n);}"
            + "nodes.forEach(function(t){var value=strip(t.nodeValue);"
            + "if(!value&&t.parentElement.children.length===0)t.parentElement.remove();"
            + "else t.nodeValue=value;});"
            + "}"
            + "clean();"
            + "new MutationObserver(clean).observe(document.documentElement,"
            + "{childList:true,subtree:true});"
            + "window.__liveTotoSydneyCleanup=true;"
            + "})();";
        view.evaluateJavascript(script, null);
    }

    private void customizeSingaporePage(WebView view) {
        String script = "(function(){"
            + "if(location.pathname!=='/singapore/'||window.__liveTotoSingaporeCleanup)return;"
            + "function strip(v){return (v||'').replace(/EXAMPLEBRAND/gi,'')"
            + ".replace(/^\\s*[|:\\-]+\\s*|\\s*[|:\\-]+\\s*$/g,'').trim();}"
            + "function clean(){"
            + "var title=strip(document.title);if(title!==document.title)document.title=title;"
            + "var boxes=Array.from(document.querySelectorAll('main>.box'));"
            + "var lastBox=boxes[boxes.length-1];"
            + "var latest=document.getElementById('page-master-table');"
            + "if(lastBox&&latest&&lastBox.nextElementSibling!==latest)"
            + "lastBox.insertAdjacentElement('afterend',latest);"
            + "document.querySelectorAll('main>section.content,main>section.faq')"
            + ".forEach(function(el){el.style.setProperty('display','none','important');});"
            + "if(!document.getElementById('live-toto-singapore-logo')){"
            + "var logo=document.createElement('section');"
            + "logo.id='live-toto-singapore-logo';"
            + "logo.style.cssText='padding:34px 16px;text-align:center';"
            + "logo.innerHTML='<img src=\"https://appassets.androidplatform.net/res/drawable/splash_logo.png\"'"
            + "+' alt=\"LIVE TOTO 4D\" style=\"display:block;width:min(240px,72vw);height:auto;'"
            + "+'margin:auto;border-radius:24px\">';"
            + "var footer=document.querySelector('footer');"
            + "if(footer)footer.parentNode.insertBefore(logo,footer);"
            + "}"
            + "document.querySelectorAll('meta[name=title],meta[name=description],'"
            + "+'meta[property=\"og:site_name\"],meta[property=\"og:title\"],'"
            + "+'meta[property=\"og:description\"],meta[name=\"twitter:title\"],'"
            + "+'meta[name=\"twitter:description\"]').forEach(function(m){"
            + "m.setAttribute('content',strip(m.getAttribute('content')));});"
            + "document.querySelectorAll('script[type=\"application/ld+json\"]')"
            + ".forEach(function(s){"
            + "if(/EXAMPLEBRAND/i.test(s.textContent))"
            + "s.textContent=s.textContent.replace(/EXAMPLEBRAND/gi,'');});"
            + "document.querySelectorAll('[aria-label],[alt]').forEach(function(e){"
            + "if(e.hasAttribute('aria-label'))"
            + "e.setAttribute('aria-label',strip(e.getAttribute('aria-label')));"
            + "if(e.hasAttribute('alt'))"
            + "e.setAttribute('alt',strip(e.getAttribute('alt'))||'Logo');});"
            + "var w=document.createTreeWalker(document.body,NodeFilter.SHOW_TEXT);"
            + "var n,nodes=[];while(n=w.nextNode()){"
            + "if(!/^(SCRIPT|STYLE|NOSCRIPT)$/.test(n.parentElement.tagName)"
            + "&&/EXAMPLEBRAND/i.test(n.nodeValue))nodes.push(n);}"
            + "nodes.forEach(function(t){var value=strip(t.nodeValue);"
            + "if(!value&&t.parentElement.children.length===0)t.parentElement.remove();"
            + "else t.nodeValue=value;});"
            + "}"
            + "clean();"
            + "new MutationObserver(clean).observe(document.documentElement,"
            + "{childList:true,subtree:true});"
            + "window.__liveTotoSingaporeCleanup=true;"
            + "})();";
        view.evaluateJavascript(script, null);
    }

    private void customizeMarketSpacing(WebView view) {
        // The pattern accepts the four market paths, with or without a trailing slash and in any
        // case. Its guard is the style element's id rather than a window flag, and it installs no
        // observer, since the CSS needs to be added only once per document.
        String script = "(function(){"
            + "if(!/^\\/(macau|hongkong|sydney|singapore)\\/?$/i.test(location.pathname)"
            + "||document.getElementById('live-toto-market-spacing'))return;"
            + "var css=document.createElement('style');"
            + "css.id='live-toto-market-spacing';"
            + "css.textContent='.clone-inline-actions{margin-bottom:10px!important}';"
            + "document.head.appendChild(css);"
            + "})();";
        view.evaluateJavascript(script, null);
    }

    private void customizeFeatureToolsPage(WebView view) {
        // The schedule list is laid out as five 64px rows filling column by column, scrolling
        // sideways one column at a time. For example, 12 items make three columns. The paito
        // columns add up to 25% plus 15% per further column.
        String script = "(function(){if(location.pathname!=='/fitur-togel/'||"
            + "document.getElementById('live-toto-paito-scroll'))return;"
            + "var css=document.createElement('style');css.id='live-toto-paito-scroll';"
            + "css.textContent="
            + "'#paito-togel-warna{min-width:0!important;overflow:visible!important}'"
            + "+'.paito-wrap{display:block!important;width:100%!important;max-width:100%!important;'"
            + "+'box-sizing:border-box!important;overflow-x:hidden!important;overflow-y:visible!important}'"
            + "+'.paito-table{display:table!important;width:100%!important;min-width:0!important;'"
            + "+'max-width:100%!important;table-layout:fixed!important}'"
            + "+'.paito-table th,.paito-table td{padding:9px 2px!important;overflow:hidden!important;'"
            + "+'text-overflow:clip!important;white-space:nowrap!important}'"
            + "+'.paito-table th{font-size:9px!important}.paito-table td{font-size:12px!important}'"
            + "+'.paito-table th:first-child,.paito-table td:first-child{width:25%!important}'"
            + "+'.paito-table th:not(:first-child),.paito-table td:not(:first-child){width:15%!important}'"
            + "+'.schedule-list{display:grid!important;grid-template-columns:none!important;'"
            + "+'grid-template-rows:repeat(5,64px)!important;grid-auto-flow:column!important;'"
            + "+'grid-auto-columns:100%!important;gap:10px!important;width:100%!important;'"
            + "+'max-width:100%!important;overflow-x:auto!important;overflow-y:hidden!important;'"
            + "+'scroll-snap-type:x mandatory!important;overscroll-behavior-x:contain!important;'"
            + "+'-webkit-overflow-scrolling:touch!important;padding:2px 2px 12px!important;scrollbar-width:none!important}'"
            + "+'.schedule-list::-webkit-scrollbar{display:none!important}'"
            + "+'.schedule-item{width:auto!important;min-width:0!important;height:64px!important;'"
            + "+'box-sizing:border-box!important;scroll-snap-align:start!important}';"
            + "document.head.appendChild(css);})();";
        view.evaluateJavascript(script, null);
    }

    private void customizeDreamBookPage(WebView view) {
        String script = "(function(){if(location.pathname!=='/buku-mimpi/'||"
            + "window.__liveTotoDreamBookFix)return;"
            + "function setup(){var article=document.querySelector('article.book-article');"
            + "if(article){article.style.setProperty('display','none','important');"
            + "if(!document.getElementById('live-toto-dream-closing')){"
            + "var closing=document.createElement('section');"
            + "closing.id='live-toto-dream-closing';"
            + "closing.style.cssText='margin:24px 0 0;padding:26px 20px;'"
            + "+'text-align:center;border:1px solid rgba(255,215,0,.45);border-radius:18px;'"
            + "+'background:linear-gradient(145deg,#59002e,#210318)';"
            + "closing.innerHTML='<h2 style=\"margin:0 0 12px;color:#ffd700\">"
            + "JELAJAHI BUKU MIMPI 00\u201399</h2>'"
            + "+'<p style=\"margin:0 auto 20px;max-width:620px;color:#f1e7ef\">"
            + "Gunakan tombol Sebelumnya dan Berikutnya untuk melihat setiap gambar "
            + "Buku Mimpi secara berurutan.</p>'"
            + "+'<a href=\"#buku-mimpi\" style=\"display:inline-grid;place-items:center;'"
            + "+'min-height:48px;padding:10px 24px;border:2px solid #ffd700;border-radius:10px;'"
            + "+'background:#d4217c;color:#fff;font-weight:900;text-decoration:none\">"
            + "LIHAT NOMOR LAIN</a>'"
            + "+'<img src=\"https://appassets.androidplatform.net/res/drawable/splash_logo.png\"'"
            + "+' alt=\"LIVE TOTO 4D\" style=\"display:block;width:min(240px,72vw);height:auto;'"
            + "+'margin:30px auto 0;border-radius:24px\">';"
            + "article.parentNode.insertBefore(closing,article);}}"
            + "var image=document.getElementById('dream-image'),"
            + "number=document.getElementById('dream-number');"
            + "var previous=document.getElementById('dream-prev'),"
            + "next=document.getElementById('dream-next');"
            + "var input=document.getElementById('dream-input'),"
            + "feedback=document.getElementById('dream-feedback');if(!image||!number||!previous||!next)return;"
            + "function current(){var match=(number.textContent||'').match(/(\\d{2})/);"
            + "if(match)return Number(match[1]);match=(image.src||'').match(/-(\\d{2})\\.webp/i);"
            + "return match?Number(match[1]):0;}"
            + "function show(value){var selected=(value+100)%100;"
            + "var code=String(selected).padStart(2,'0');number.textContent='BUKU MIMPI '+code;"
            + "if(input)input.value=code;image.removeAttribute('srcset');"
            + "image.alt='Buku Mimpi nomor '+code;"
            + "image.src='https://dreambook.example/img/'"
            + "+'tafsir-mimpi-'+code+'.webp?apk='+Date.now();"
            + "if(feedback)feedback.textContent='Memuat Buku Mimpi nomor '+code+'...';}"
            + "function hook(button,step){if(button.dataset.apkDreamFix)return;"
            + "button.dataset.apkDreamFix='1';"
            + "button.addEventListener('click',function(event){event.preventDefault();"
            + "event.stopImmediatePropagation();show(current()+step);},true);}"
            + "hook(previous,-1);hook(next,1);}"
            + "setup();new MutationObserver(setup).observe(document.documentElement,"
            + "{childList:true,subtree:true});"
            + "window.__liveTotoDreamBookFix=true;})();";
        view.evaluateJavascript(script, null);
    }

    private void normalizeResultDates(WebView view) {
        // Examples of the date rewrite: "Date: Monday, March 5, 2024" becomes "05-03-2024", and
        // "2024/3/5" also becomes "05-03-2024". An unrecognised month word falls through to the
        // numeric pattern, and anything else is returned trimmed but otherwise unchanged. The text
        // is rewritten only when the result differs from the trimmed text, so a formatted date
        // stays stable under the observer.
        String script = "(function(){if(window.__liveTotoDateFix)return;"
            + "var months={jan:1,january:1,feb:2,february:2,mar:3,march:3,apr:4,"
            + "april:4,may:5,jun:6,june:6,jul:7,july:7,aug:8,august:8,sep:9,"
            + "september:9,oct:10,october:10,nov:11,november:11,dec:12,december:12};"
            + "function pad(v){return String(v).padStart(2,'0');}"
            + "function format(value){"
            + "var raw=(value||'').trim().replace(/^Date:\\s*/i,'')"
            + ".replace(/^(Monday|Tuesday|Wednesday|Thursday|Friday|"
            + "Saturday|Sunday),?\\s+/i,'');"
            + "var m=raw.match(/^([A-Za-z]+)\\s+([0-3]?\\d),?\\s+(\\d{4})/);"
            + "if(m&&months[m[1].toLowerCase()])"
            + "return pad(m[2])+'-'+pad(months[m[1].toLowerCase()])+'-'+m[3];"
            + "m=raw.match(/^(\\d{4})[-\\/]([01]?\\d)[-\\/]([0-3]?\\d)/);"
            + "if(m)return pad(m[3])+'-'+pad(m[2])+'-'+m[1];"
            + "return (value||'').trim();}"
            + "function clean(){document.querySelectorAll('.ml-result-date,.page-master-date,'"
            + "+'.feature-result-date').forEach(function(el){"
            + "var value=format(el.textContent);"
            + "if(value!==el.textContent.trim())el.textContent=value;});}"
            + "var css=document.createElement('style');css.textContent="
            + "'.ml-result-date,.page-master-date,'"
            + "+'.feature-result-date{white-space:nowrap!important;overflow:hidden!important;'"
            + "+'text-overflow:clip!important;font-size:11px!important}';"
            + "document.head.appendChild(css);clean();"
            + "new MutationObserver(clean).observe(document.documentElement,"
            + "{childList:true,subtree:true});window.__liveTotoDateFix=true;})();";
        view.evaluateJavascript(script, null);
    }

    private void customizeContactPage(WebView view) {
        String script = "(function(){if(location.pathname!=='/contact/'||"
            + "window.__liveTotoContactFix)return;"
            + "function clean(){document.querySelectorAll('.contact-item').forEach(function(item){"
            + "if(/youtube\\.com\\/@examplebrand/i.test(item.textContent||''))item.remove();"
            + "});}"
            + "var css=document.createElement('style');css.id='live-toto-contact-style';"
            + "css.textContent="
            + "'.contact-section{padding:22px 16px!important;border:2px solid #ffd700!important;'"
            + "+'border-radius:18px!important;background:linear-gradient(145deg,#210318,#59002e)!important;'"
            + "+'box-shadow:0 12px 32px rgba(0,0,0,.45)!important}'"
            + "+'.contact-header{margin-bottom:18px!important;padding-bottom:14px!important;'"
            + "+'border-bottom:1px solid rgba(255,215,0,.32)!important;color:#ffd700!important}'"
            + "+'.contact-header h1{margin:0!important;color:#ffd700!important;font-size:24px!important}'"
            + "+'.contact-wrapper{display:grid!important;grid-template-columns:1fr!important;gap:10px!important}'"
            + "+'.contact-list{display:grid!important;grid-template-columns:1fr!important;gap:10px!important}'"
            + "+'.contact-item{display:flex!important;align-items:center!important;min-height:58px!important;'"
            + "+'margin:0!important;padding:8px 12px!important;border:1px solid rgba(255,215,0,.24)!important;'"
            + "+'border-radius:12px!important;background:#160713!important;font-size:13px!important}'"
            + "+'.contact-item i{width:42px!important;height:42px!important;flex:0 0 42px!important;'"
            + "+'margin-right:12px!important;font-size:20px!important}'"
            + "+'.contact-item a,.contact-item span{color:#fff!important;overflow-wrap:anywhere!important}'"
            + "+'.contact-text{margin-top:6px!important;padding:14px!important;border-radius:12px!important;'"
            + "+'background:#0d050d!important;color:#eadfe8!important;text-align:left!important}'"
            + "+'.contact-button{margin-top:18px!important}.contact-button a{width:100%!important;'"
            + "+'padding:13px 16px!important;border:2px solid #ffd700!important;border-radius:12px!important;'"
            + "+'background:linear-gradient(90deg,#d4217c,#8f0aa9)!important;font-size:15px!important}'"
            + "+'.support-info{margin-top:22px!important;padding:20px 16px!important;'"
            + "+'border:1px solid rgba(255,215,0,.3)!important;border-radius:18px!important;'"
            + "+'background:#130713!important}.support-grid{grid-template-columns:1fr!important}'"
            + "+'.support-card,.contact-faq details{border-color:rgba(255,215,0,.25)!important;'"
            + "+'background:#1b0a19!important;border-radius:12px!important}';"
            + "document.head.appendChild(css);clean();"
            + "new MutationObserver(clean).observe(document.documentElement,"
            + "{childList:true,subtree:true});window.__liveTotoContactFix=true;})();";
        view.evaluateJavascript(script, null);
    }

    private void hideSplash() {
        if (splashHidden) {
            return;
        }
        // The flag is set before the fade is posted, so calls from the timer, page callbacks and
        // error handler queue only one fade. The splash turns GONE about 470 ms after the first
        // call: a 250 ms delay plus a 220 ms fade.
        splashHidden = true;
        new Handler(Looper.getMainLooper()).postDelayed(() ->
            splash.animate().alpha(0f).setDuration(220)
            .withEndAction(() -> splash.setVisibility(View.GONE)).start(), 250);
    }

    private int dp(int value) {
        // Rounds to the nearest pixel. For example, at density 2.75, dp(36) gives 99 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onBackPressed() {
        // The back button walks the page history first, and only leaves the activity when there is
        // nothing left to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        webView.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Loading a blank page stops the current page's scripts and media before the clients
            // are detached and the view is destroyed, so no callback reaches views that are being
            // torn down.
            webView.loadUrl("about:blank");
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
        }
        super.onDestroy();
    }
}
