/*
 * Runs the JavaScript that MainActivity injects against small HTML pages in HtmlUnit and checks
 * the resulting DOM. The activity runs under Robolectric with a WebView shadow that only records
 * each evaluated script; the scripts for a page are collected by calling the activity's
 * onPageFinished with that page's URL. open() serves the page from a MockWebConnection, patches
 * MutationObserver so childList observers can be replayed, starts tracking node changes and then
 * injects the scripts. deliverChildListChanges reruns those observers until the page stops
 * changing; the nodesChanged flag is shared between the DOM listener and that loop.
 */
package com.valrano.livetogel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.htmlunit.MockWebConnection;
import org.htmlunit.WebClient;
import org.htmlunit.html.DomChangeEvent;
import org.htmlunit.html.DomChangeListener;
import org.htmlunit.html.DomElement;
import org.htmlunit.html.HtmlPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** Runs the scripts that MainActivity injects on small pages in HtmlUnit's JavaScript and DOM. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageScriptsTest.RecordingWebView.class)
public class PageScriptsTest {
    /**
     * SITE has no trailing slash, so paths beginning with "/" can be appended directly.
     */
    private static final String SITE = "https://livedraw.example";
    private static final String PORTAL = "https://login.example/portal/";
    private static final String LOGO = "https://appassets.androidplatform.net/res/drawable/splash_logo.png";

    /** Records every script the activity evaluates, where ShadowWebView keeps only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Scripts are kept in evaluation order, and the callback is never invoked, so no script
         * result ever reaches the activity.
         */
        final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }
    }

    private WebView webView;
    private RecordingWebView recorder;
    private WebClient browser;
    private MockWebConnection connection;

    @Before
    public void setUp() {
        // A new activity is built for every case, so no recorded scripts or client state carry
        // over from one case to the next.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        webView = (WebView) ((ViewGroup) root.getChildAt(0)).getChildAt(1);
        // This returns RecordingWebView because the class-level @Config installs it as the WebView
        // shadow.
        recorder = Shadow.extract(webView);
        browser = new WebClient();
        connection = new MockWebConnection();
        // Any URL without a response of its own, such as a script or iframe a page requests, gets
        // an empty body.
        connection.setDefaultResponse("");
        browser.setWebConnection(connection);
    }

    @After
    public void tearDown() {
        browser.close();
    }

    /** The scripts the app injects when a page has finished loading. */
    private List<String> finishedPageScripts(String url) {
        // Clearing first means only scripts from this call are returned, and the copy is
        // unaffected by later clears.
        recorder.scripts.clear();
        recorder.getWebViewClient().onPageFinished(webView, url);
        return new ArrayList<>(recorder.scripts);
    }

    /**
     * HtmlUnit's MutationObserver reports attribute and text changes only. This wraps it so that
     * the observers the scripts install for childList changes are called again after nodes are
     * added or removed, as a browser does, until the page stops changing.
     */
    private static final String CHILD_LIST_OBSERVERS = "(function(){var Native=window.MutationObserver;"
        + "window.__childListCallbacks=[];window.MutationObserver=function(callback){"
        + "var observer=new Native(callback);observer.observe=function(node,options){"
        + "if(options.childList)window.__childListCallbacks.push(callback);"
        + "Native.prototype.observe.call(observer,node,options);};return observer;};})();";

    /**
     * Set by the DOM listener on any node addition or removal and cleared at the start of each
     * delivery round.
     */
    private boolean nodesChanged;

    private HtmlPage open(String path, String head, String body) throws Exception {
        URL url = new URL(SITE + path);
        // Every page is a full UTF-8 HTML document, so a case supplies only its head and body
        // fragments.
        connection.setResponse(url, "<!DOCTYPE html><html><head><meta charset='utf-8'>" + head + "</head><body>" + body
            + "</body></html>", "text/html", StandardCharsets.UTF_8);
        HtmlPage page = browser.getPage(url);
        // The patch must run before the injected scripts, or their observers would not be recorded
        // for replay.
        page.executeJavaScript(CHILD_LIST_OBSERVERS);
        // The listener is added after the load, so nodes created while parsing do not count as
        // changes.
        page.addDomChangeListener(new DomChangeListener() {
            @Override public void nodeAdded(DomChangeEvent event) { nodesChanged = true; }
            @Override public void nodeDeleted(DomChangeEvent event) { nodesChanged = true; }
        });
        inject(page);
        return page;
    }

    private void inject(HtmlPage page) {
        // The page's own URL is passed so the activity chooses its scripts by the page's path.
        for (String script : finishedPageScripts(page.getUrl().toString())) {
            page.executeJavaScript(script);
        }
        // Delivery runs after all scripts so that observers see the nodes the scripts added.
        deliverChildListChanges(page);
    }

    /** Runs JavaScript that changes the page, then lets the observers see the change. */
    private void change(HtmlPage page, String script) {
        page.executeJavaScript(script);
        deliverChildListChanges(page);
    }

    private void deliverChildListChanges(HtmlPage page) {
        // Each round calls every recorded callback with an empty record list; a callback that adds
        // or removes nodes sets the flag again, and after 20 rounds the assertion reports a page
        // that never settles.
        for (int round = 0; nodesChanged && round < 20; round++) {
            nodesChanged = false;
            page.executeJavaScript("window.__childListCallbacks.forEach(function(c){c([]);});");
        }
        assertFalse("the page keeps changing", nodesChanged);
    }

    private static String js(HtmlPage page, String expression) {
        // String.valueOf lets numbers, booleans and strings all be compared as text.
        return String.valueOf(page.executeJavaScript(expression).getJavaScriptResult());
    }

    private static String text(HtmlPage page, String id) {
        return page.getElementById(id).getTextContent();
    }

    private static boolean hidden(DomElement element) {
        // An element counts as hidden only when its inline style contains exactly this text, so
        // other ways of hiding it do not count.
        return element.getAttribute("style").contains("display: none !important");
    }

    private static void assertHidden(HtmlPage page, String... ids) {
        for (String id : ids) {
            assertTrue(id, hidden(page.getElementById(id)));
        }
    }

    @Test
    public void scriptsRunFromProgressTenCommitFinishAndTheTimedPasses() {
        recorder.scripts.clear();
        // Progress 9 evaluates nothing; progress 10 evaluates 10 scripts, commit-visible adds 10
        // more, and a finished page evaluates 12.
        recorder.getWebChromeClient().onProgressChanged(webView, 9);
        assertEquals(0, recorder.scripts.size());
        recorder.getWebChromeClient().onProgressChanged(webView, 10);
        assertEquals(10, recorder.scripts.size());
        recorder.getWebViewClient().onPageCommitVisible(webView, SITE + "/");
        assertEquals(20, recorder.scripts.size());
        assertEquals(12, finishedPageScripts(SITE + "/").size());

        recorder.scripts.clear();
        // The timed passes that run within 4600 ms evaluate 30 more scripts.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4600));
        assertEquals(30, recorder.scripts.size());
    }

    @Test
    public void loginLinksPointToThePortal() throws Exception {
        HtmlPage page = open("/berita/", "",
            "<a id='login' href='/in' target='_blank'> login </a><a id='daftar' href='/up'>Daftar</a>"
            + "<a id='join' class='fixed-register' href='/join'>Gabung</a>"
            + "<a id='news' href='/news' target='_top'>Login sekarang</a>");
        // Links chosen by their text or by the fixed-register class now point to the portal, while
        // a link whose text only contains the word keeps its href; every target attribute is
        // removed.
        for (String id : new String[] {"login", "daftar", "join"}) {
            assertEquals(PORTAL, page.getElementById(id).getAttribute("href"));
        }
        assertEquals("/news", page.getElementById("news").getAttribute("href"));
        assertEquals("0", js(page, "document.querySelectorAll('a[target]').length"));
    }

    @Test
    public void liveChatIsRemovedAlsoWhenAddedLater() throws Exception {
        HtmlPage page = open("/", "",
            "<div id='chat-widget-container'></div><div id='livechat-eye'></div>"
            + "<iframe src='https://secure.livechatinc.com/w'></iframe><p id='keep'>Result</p>");
        // Chat elements already in the page are removed, and a chat script added later is removed
        // by the observers, while other content stays.
        assertEquals("0", js(page, "document.querySelectorAll('#chat-widget-container,[id*=livechat],iframe').length"));
        change(page, "var s=document.createElement('script');"
            + "s.src='https://cdn.livechatinc.com/tracking.js';document.body.appendChild(s);");
        assertEquals("0", js(page, "document.querySelectorAll('script[src*=livechatinc]').length"));
        assertEquals("Result", text(page, "keep"));
    }

    @Test
    public void homePageShowsLiveSectionsAndRanksCards() throws Exception {
        StringBuilder results = new StringBuilder();
        // Eight result items share one name; after injection only w3 to w8 remain.
        for (int i = 1; i <= 8; i++) {
            results.append("<div class='ml-result-item' id='w").append(i)
                .append("'><span class='ml-result-name'>TOTO WUHAN</span></div>");
        }
        HtmlPage page = open("/",
            "<title>Result EXAMPLEBRAND</title><meta name='title' content='x'>"
            + "<meta property='og:title' content='x'>",
            "<div class='topbar'><span id='top'>Live Draw &amp; Result ExampleBrand</span></div><main>"
            + "<section id='live-draw'><div class='dashboard-intro'><h1 id='h'>Old</h1><p id='intro'>i</p></div>"
            + "<div class='result-summary master-live-grid'>"
            + "<div class='ml-card' data-market='hongkong-pools'></div>"
            + "<div class='ml-card' data-market='toto-wuhan'></div>"
            + "<div class='ml-card' data-market='wuhan-2'></div>"
            + "<div class='ml-card' data-market='totomacau-1300'></div>"
            + "<div class='ml-card' data-market='sydney-lotto'></div>"
            + "<div class='ml-card' data-market='macau-0001'></div></div></section>"
            + "<section id='akses-result'>" + results + "</section>"
            + "<section id='promo'></section></main>");

        // The cards are reordered, and the toto-wuhan card is removed.
        assertEquals("macau-0001,totomacau-1300,sydney-lotto,hongkong-pools,wuhan-2", js(page,
            "Array.from(document.querySelectorAll('.ml-card')).map(function(c){return c.dataset.market;}).join()"));
        assertEquals("w3,w4,w5,w6,w7,w8", js(page,
            "Array.from(document.querySelectorAll('.ml-result-item')).map(function(e){return e.id;}).join()"));
        assertHidden(page, "promo", "intro");
        assertFalse(hidden(page.getElementById("live-draw")));
        assertFalse(hidden(page.getElementById("akses-result")));
        String title = "LIVE DRAW TOTO 4D DAN RESULT SEMUA PASARAN TERBARU";
        assertEquals(title, text(page, "h"));
        assertEquals(title, page.getTitleText());
        assertEquals(title + "," + title, js(page,
            "Array.from(document.querySelectorAll('meta[content]')).map(function(m){return m.content;}).join()"));
        assertEquals("LIVE DRAW & RESULT DIPERBARUI OTOMATIS", text(page, "top"));

        // Injecting a second time leaves the serialized page unchanged, so running the scripts
        // again on the same page does nothing more.
        String before = page.asXml();
        inject(page);
        assertEquals(before, page.asXml());
    }

    @Test
    public void macauPageStripsTheBrandAndTurnsTablesVertical() throws Exception {
        // The brand text is removed from the title, the description, the JSON-LD and the labels,
        // the image alt becomes "Logo", and the brand element itself is removed.
        HtmlPage page = open("/macau/",
            "<title>Live Macau | EXAMPLEBRAND</title>"
            + "<meta name='description' content='Result Macau \u2013 EXAMPLEBRAND'>"
            + "<script type='application/ld+json'>{\"name\":\"EXAMPLEBRAND Macau\"}</script>",
            "<main><div class='box'><div class='table-wrap'><table class='live-table' id='live'>"
            + "<thead><tr><th>Prize 1</th><th>Prize 2</th></tr></thead>"
            + "<tbody><tr><td>1234</td><td>5678</td></tr></tbody></table></div></div>"
            + "<section class='content' id='content'></section><section class='faq' id='faq'></section>"
            + "<p><img id='img' alt='EXAMPLEBRAND' src='/l.png'><span id='label' aria-label='Menu - EXAMPLEBRAND'>"
            + "Result Macau EXAMPLEBRAND</span><b id='brand'>ExampleBrand</b></p></main><footer id='foot'></footer>");

        assertEquals("Live Macau", page.getTitleText());
        assertEquals("Result Macau", js(page, "document.querySelector('meta[name=description]').content"));
        assertEquals("{\"name\":\" Macau\"}", js(page, "document.querySelector('script[type*=json]').textContent"));
        assertEquals("Logo", page.getElementById("img").getAttribute("alt"));
        assertEquals("Menu", page.getElementById("label").getAttribute("aria-label"));
        assertEquals("Result Macau", text(page, "label"));
        assertNull(page.getElementById("brand"));
        assertHidden(page, "content", "faq");
        assertLogoBeforeFooter(page, "live-toto-macau-logo");
        // The table becomes one row per column, pairing each header with its cell, and the thead
        // is removed.
        assertEquals("Prize 1|1234,Prize 2|5678", rows(page, "#live"));
        assertEquals("0", js(page, "document.querySelectorAll('thead').length"));
    }

    /**
     * Each row is rendered as "first cell|second cell", and the rows are joined with commas.
     */
    private static String rows(HtmlPage page, String selector) {
        return js(page, "Array.from(document.querySelectorAll('" + selector + " tr')).map(function(r){"
            + "return r.children[0].textContent+'|'+r.children[1].textContent;}).join()");
    }

    /**
     * The logo container must sit directly before the footer and show the app-assets logo URL.
     */
    private static void assertLogoBeforeFooter(HtmlPage page, String id) {
        DomElement logo = page.getElementById(id);
        assertEquals("foot", ((DomElement) logo.getNextElementSibling()).getId());
        assertEquals(LOGO, js(page, "document.querySelector('#" + id + " img').getAttribute('src')"));
    }

    @Test
    public void hongkongPageHidesInformationAndFaq() throws Exception {
        HtmlPage page = open("/hongkong/",
            "<title>EXAMPLEBRAND - Live Hongkong</title><meta property='og:site_name' content='EXAMPLEBRAND'>",
            "<main><section id='live'><h2>Live Hongkong</h2></section>"
            + "<section id='info'><div><h2>Informasi Result Hongkong</h2></div></section>"
            + "<section id='faq'><h2>FAQ Live Draw Hongkong EXAMPLEBRAND</h2></section></main><footer id='foot'></footer>");
        assertEquals("Live Hongkong", page.getTitleText());
        // The brand-only og:site_name content becomes an empty string.
        assertEquals("", js(page, "document.querySelector('meta[content]').content"));
        assertFalse(hidden(page.getElementById("live")));
        assertHidden(page, "info", "faq");
        assertLogoBeforeFooter(page, "live-toto-hongkong-logo");
    }

    @Test
    public void sydneyPageMovesTheLatestTableAndSplitsLiveRows() throws Exception {
        HtmlPage page = open("/sydney/", "<title>Sydney | EXAMPLEBRAND</title>",
            "<main><div id='page-master-table'></div>"
            + "<div class='box' id='box'><div class='table-wrap'><table class='live-table'>"
            + "<thead><tr><th>Draw</th><th>Result</th></tr></thead>"
            + "<tbody><tr><td>1</td><td>1111</td></tr><tr><td>2</td><td>2222</td></tr></tbody></table></div></div>"
            + "<section id='info'><h2>Informasi Live Draw Sydney</h2></section>"
            + "<section id='faq'><h2>FAQ Live Draw Sydney</h2></section></main><footer id='foot'></footer>");
        assertEquals("Sydney", page.getTitleText());
        // The latest-result table is moved to just after the box, and each live row becomes its
        // own vertical table inside the split container, two here.
        assertEquals("page-master-table", ((DomElement) page.getElementById("box").getNextElementSibling()).getId());
        assertEquals("2", js(page, "document.querySelectorAll('.live-toto-sydney-split>table[data-vertical]').length"));
        assertEquals("Draw|1,Result|1111", rows(page, ".live-toto-sydney-split>table:first-child"));
        assertEquals("Draw|2,Result|2222", rows(page, ".live-toto-sydney-split>table:last-child"));
        assertHidden(page, "info", "faq");
        assertLogoBeforeFooter(page, "live-toto-sydney-logo");
    }

    @Test
    public void singaporePageMovesTheLatestTableAfterTheLastBox() throws Exception {
        HtmlPage page = open("/singapore/", "<title>Singapore : EXAMPLEBRAND</title>",
            "<main><div id='page-master-table'></div><div class='box'></div><div class='box' id='last'></div>"
            + "<section class='content' id='content'></section><section class='faq' id='faq'></section>"
            + "<p id='note'>Result EXAMPLEBRAND Singapore</p></main><footer id='foot'></footer>");
        assertEquals("Singapore", page.getTitleText());
        // The table is moved after the last box, not the first, and removing the brand leaves two
        // spaces in the note.
        assertEquals("page-master-table", ((DomElement) page.getElementById("last").getNextElementSibling()).getId());
        assertHidden(page, "content", "faq");
        assertEquals("Result  Singapore", text(page, "note"));
        assertLogoBeforeFooter(page, "live-toto-singapore-logo");
    }

    @Test
    public void marketSpacingOnTheFourMarketPathsOnly() throws Exception {
        // "/MACAU" without a trailing slash still gets the spacing style, so the path match
        // ignores case, while the deeper "/macau/live/" path does not get it.
        String spacing = "String(!!document.getElementById('live-toto-market-spacing'))";
        assertEquals("true", js(open("/MACAU", "", ""), spacing));
        assertEquals("true", js(open("/singapore/", "", ""), spacing));
        assertEquals("false", js(open("/macau/live/", "", ""), spacing));
    }

    @Test
    public void featureToolsPageGetsThePaitoAndScheduleStyle() throws Exception {
        HtmlPage page = open("/fitur-togel/", "", "<div class='schedule-list'></div>");
        // Injecting twice still leaves exactly one style element.
        inject(page);
        assertEquals("1", js(page, "document.querySelectorAll('#live-toto-paito-scroll').length"));
        String css = js(page, "document.getElementById('live-toto-paito-scroll').textContent");
        assertTrue(css.contains(".paito-table{display:table!important"));
        assertTrue(css.contains(".schedule-list{display:grid!important"));
    }

    @Test
    public void dreamBookStepsThroughTheNumbersWithWrapAround() throws Exception {
        HtmlPage page = open("/buku-mimpi/", "",
            "<main><article class='book-article' id='article'>Tafsir</article>"
            + "<img id='dream-image' src='https://dreambook.example/img/tafsir-mimpi-99.webp'>"
            + "<h3 id='dream-number'>BUKU MIMPI 99</h3><input id='dream-input' value='99'>"
            + "<p id='dream-feedback'></p><button id='dream-prev'>Sebelumnya</button>"
            + "<button id='dream-next'>Berikutnya</button></main>");
        assertHidden(page, "article");
        assertEquals("live-toto-dream-closing", ((DomElement) page.getElementById("article").getPreviousElementSibling()).getId());

        // From 99, "next" wraps around to 00, and "prev" from 00 goes back to 99, then 98. The
        // image source gets a query parameter, and the alt text and feedback text follow the
        // number.
        page.getElementById("dream-next").click();
        assertEquals("BUKU MIMPI 00", text(page, "dream-number"));
        assertEquals("00", js(page, "document.getElementById('dream-input').value"));
        assertTrue(page.getElementById("dream-image").getAttribute("src")
            .startsWith("https://dreambook.example/img/tafsir-mimpi-00.webp?apk="));
        assertEquals("Buku Mimpi nomor 00", page.getElementById("dream-image").getAttribute("alt"));
        assertEquals("Memuat Buku Mimpi nomor 00...", text(page, "dream-feedback"));

        page.getElementById("dream-prev").click();
        assertEquals("BUKU MIMPI 99", text(page, "dream-number"));
        page.getElementById("dream-prev").click();
        assertEquals("BUKU MIMPI 98", text(page, "dream-number"));
    }

    @Test
    public void resultDatesBecomeDayMonthYear() throws Exception {
        HtmlPage page = open("/hongkong/", "",
            "<span class='ml-result-date' id='long'>Date: Monday, March 5, 2024</span>"
            + "<span class='page-master-date' id='short'> 2024/3/5 </span>"
            + "<span class='feature-result-date' id='none'> Date: Libur </span>");
        // A long written-out date and a year/month/day date both become day-month-year with
        // two-digit day and month, while text without a date is left as it was.
        assertEquals("05-03-2024", text(page, "long"));
        assertEquals("05-03-2024", text(page, "short"));
        assertEquals(" Date: Libur ", text(page, "none"));

        // A date element added after injection is reformatted as well, through the replayed
        // observers.
        change(page, "var d=document.createElement('span');d.className='ml-result-date';"
            + "d.id='late';d.textContent='Date: Sunday, Dec 31, 2023';document.body.appendChild(d);");
        assertEquals("31-12-2023", text(page, "late"));
    }

    @Test
    public void contactPageDropsTheBrandChannelOnly() throws Exception {
        String items = "<div class='contact-item' id='yt'><a>youtube.com/@ExampleBrand</a></div>"
            + "<div class='contact-item' id='wa'>WhatsApp 0812</div>";
        // Only the /contact/ path removes the item holding the brand's channel and adds its style;
        // the same items under /kontak/ are left intact.
        HtmlPage page = open("/contact/", "", items);
        assertNull(page.getElementById("yt"));
        assertEquals("WhatsApp 0812", text(page, "wa"));
        assertEquals("true", js(page, "String(!!document.getElementById('live-toto-contact-style'))"));

        HtmlPage other = open("/kontak/", "", items);
        assertEquals("youtube.com/@ExampleBrand", text(other, "yt"));
    }
}
