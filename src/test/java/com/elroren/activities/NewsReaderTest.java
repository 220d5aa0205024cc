/*
 * Robolectric tests that drive MainActivity end to end against a local HTTP server. Each test
 * registers page bodies by path, launches the activity with an intent that carries the link and
 * extras, and idles the main looper until the progress view is hidden. It then checks what the
 * WebView was given: HTML through loadDataWithBaseURL, or a live URL through loadUrl.
 */
package com.elroren.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.elroren.images.ImageLoader;
import com.elroren.vo.DataHolder;
import com.elroren.xmlpullparser.NewsIteam;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NewsReaderTest {
    /**
     * Bodies to serve, keyed by request path; a path with no entry gets a 404 with no body.
     */
    private final Map<String, byte[]> files = new HashMap<>();
    /** Holds each response back until the launching test has seen the progress view. */
    private volatile CountDownLatch hold = new CountDownLatch(0);
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, so serve reads the real one back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                // With the default zero-count latch this returns at once; otherwise the wait is
                // capped at 10 seconds, after which the response goes out anyway.
                hold.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and still answers, so the request is not left open.
                Thread.currentThread().interrupt();
            }
            byte[] body = files.get(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // A length of -1 tells HttpServer there is no response body, which is what the 404
            // needs.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String serve(String path, byte[] body) {
        files.put(path, body);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String servePage(String path, String body) {
        // Every page carries a script in its head, so the "evil" check also covers scripts outside
        // the article.
        return serve(path, ("<html><head><script>evil()</script></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Launches MainActivity as Android does. */
    private static MainActivity launch(String link, String title, String imageLink, String articleID) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link))
                .putExtra("title", title).putExtra("imageLink", imageLink).putExtra("articleID", articleID);
        // setup drives the activity through creation to a resumed, visible state, as a real launch
        // would.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Idles the main looper until the page is fetched and the progress view is hidden. */
    private static MainActivity awaitPage(MainActivity activity) throws InterruptedException {
        View progress = activity.findViewById(R.id.webPagelinlaHeaderProgress);
        // A 20-second limit, checked every 10 ms, fails the test instead of letting it loop
        // forever if the page never arrives.
        long deadline = System.currentTimeMillis() + 20000;
        while (progress.getVisibility() != View.GONE) {
            assertTrue("the page was not fetched in time", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            // Runs what has been posted to the main looper since the last pass, so work posted
            // from other threads can reach the views.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    private static MainActivity open(String link, String title, String imageLink, String articleID)
            throws InterruptedException {
        return awaitPage(launch(link, title, imageLink, articleID));
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.desc);
    }

    private static String shownPage(MainActivity activity) {
        // Returns the HTML last passed to loadDataWithBaseURL; if the WebView only loaded a URL,
        // the getter gives null and reading data throws.
        return shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void opensAndShowsTheStory() throws Exception {
        // Takes the fragment's WhatupMesaage field, so the served article embeds that exact text.
        String whatsApp = new NewsDetailViewActivity().WhatupMesaage;
        String link = servePage("/story", "<article class=\"story-content\"><p>The story text.</p>"
                + "<div class=\"img_wrap\">Image block</div><div class=\"parallaxDiv\">Parallax block</div>"
                + "<img data-src=\"/pics/1.jpg\">" + whatsApp + "<script>evil()</script></article>");

        // A count of 1 makes the server wait, so the progress view can be seen as visible before
        // the response is released.
        hold = new CountDownLatch(1);
        MainActivity activity = launch(link, "Tom & Jerry <b>", "http://img.test/a.jpg?w=1&h=2", "7");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webPagelinlaHeaderProgress).getVisibility());
        hold.countDown();
        awaitPage(activity);

        String page = shownPage(activity);
        // The title and image link must be HTML-escaped: & becomes &amp;, and < and > become &lt;
        // and &gt;.
        assertTrue(page.contains("<h3>Tom &amp; Jerry &lt;b&gt;</h3>"));
        assertTrue(page.contains("<img id=\"resizeImage\" src=\"http://img.test/a.jpg?w=1&amp;h=2\""));
        assertTrue(page.contains("The story text."));
        // The relative data-src /pics/1.jpg must become an absolute src on the story's own host.
        assertTrue(page.contains("src=\"" + link.replace("/story", "/pics/1.jpg") + "\""));
        assertFalse(page.contains("evil"));
        assertFalse(page.contains("Image block"));
        assertFalse(page.contains("Parallax block"));
        assertFalse(page.contains("whatsbroadcast"));
        // The story is shown from HTML data, so no URL was loaded.
        assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
        ArrayList<NewsIteam> items = DataHolder.getInstance().getData();
        assertTrue(items.get(items.size() - 1).getContent().contains("The story text."));

        // Coming back to the story, as from the back stack, builds its view again.
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment story = fragments.findFragmentById(android.R.id.content);
        fragments.beginTransaction().detach(story).commitNow();
        // commitNow applies each step at once, so the view is destroyed before attach builds it
        // again.
        fragments.beginTransaction().attach(story).commitNow();
        assertTrue(shownPage(awaitPage(activity)).contains("The story text."));

        String other = servePage("/other", "<article class=\"story-content\">Another story.</article>");
        // A second launch appends another item and must show only its own story, not the first
        // one's.
        String otherPage = shownPage(open(other, "Other", "http://img.test/b.jpg", "8"));
        assertTrue(otherPage.contains("Another story."));
        assertFalse(otherPage.contains("The story text."));
    }

    @Test
    public void takesTheDivStoryWithoutAnArticle() throws Exception {
        String link = servePage("/div", "<div class=\"story-content\">Told in a div.</div>");

        assertTrue(shownPage(open(link, "Div", "http://img.test/c.jpg", "9")).contains("Told in a div."));
    }

    @Test
    public void buildsThePictureFromTheArticleId() throws Exception {
        String link = servePage("/id", "<article class=\"story-content\">Story.</article>");

        // With no image link, the picture URL is built from the article ID: here 123 fills both
        // the msid path and the file name.
        assertTrue(shownPage(open(link, "Id", null, "123")).contains(
                "<img id=\"resizeImage\" src=\"https://eisamay.indiatimes.com/photo/msid-123/123.jpg\""));
        // An ID that makes no URL throws in preloading: no picture.
        assertFalse(shownPage(open(link, "Bad id", "", "1 2")).contains("resizeImage"));

        BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        String url = serve("/pic.png", png.toByteArray());
        ImageLoader loader = new ImageLoader(RuntimeEnvironment.getApplication());
        // The first call finds nothing cached, so it starts the download and returns null.
        assertNull(loader.getDisplayImage(url));
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 20 ms, for up to 10 seconds, until the downloaded file exists and decodes.
        while (loader.getDisplayImage(url) == null) {
            assertTrue("the image was not cached in time", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    @Test
    public void sizesTheFontFromTheSystemSetting() throws Exception {
        // 12 pt scaled by 1.5 gives 18, the size the shown page's CSS must carry.
        RuntimeEnvironment.setFontScale(1.5f);
        String link = servePage("/font", "<article class=\"story-content\">Big.</article>");

        assertTrue(shownPage(open(link, "Font", "http://img.test/d.jpg", "10")).contains("font-size:18pt;"));
    }

    @Test
    public void loadsTheLivePageWithoutAStory() throws Exception {
        int closedPort;
        // Binds a free port and closes it at once, which leaves a port with no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // A page without a story block and a link that cannot be reached must both fall back to
        // loading the link itself.
        String[] links = {servePage("/plain", "<p>No story block.</p>"), "http://127.0.0.1:" + closedPort + "/gone"};
        for (String link : links) {
            WebView web = webView(open(link, "Live", "http://img.test/e.jpg", "11"));
            assertEquals(link, shadowOf(web).getLastLoadedUrl());
            assertEquals("Android", web.getSettings().getUserAgentString());
            assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
        }
    }

    @Test
    public void livePageBlocksAdsAndHandsOnOtherLinks() throws Exception {
        String link = servePage("/live", "<p>No story block.</p>");
        MainActivity activity = open(link, "Live", "http://img.test/f.jpg", "12");
        WebView web = webView(activity);
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A blocked request gets a non-null response whose body is empty, so read returns -1 at
        // once.
        WebResourceResponse blocked = client.shouldInterceptRequest(web, "https://doubleclick.net/ad.js");
        assertNotNull(blocked);
        assertEquals(-1, blocked.getData().read());
        // Subdomains of a listed host are blocked too, while the story's own link gets null and is
        // left for the WebView to load.
        assertNotNull(client.shouldInterceptRequest(web, "https://ads.g.doubleclick.net/ad.js"));
        assertNull(client.shouldInterceptRequest(web, link));

        // The client handles a mailto link by starting an ACTION_VIEW intent for it and returns
        // true, so the WebView does not load it.
        assertTrue(client.shouldOverrideUrlLoading(web, "mailto:desk@example.com"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("mailto:desk@example.com", started.getDataString());
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.com/next"));
        assertFalse(client.shouldOverrideUrlLoading(web, "http://example.com/next"));
    }

    @Test
    public void adBlockerMatchesListedHostsAndTheirSubdomains() throws Exception {
        // Opening a page first makes MainActivity run AdBlocker.init, so init has run before isAd
        // is checked.
        open(servePage("/rules", "<p>No story block.</p>"), "Rules", "http://img.test/g.jpg", "13");

        assertTrue(AdBlocker.isAd("https://doubleclick.net/"));
        assertTrue(AdBlocker.isAd("https://a.b.doubleclick.net/x"));
        // A host that only ends with the listed name, with no dot before it, does not match, and a
        // string that is no URL is not an ad.
        assertFalse(AdBlocker.isAd("https://notdoubleclick.net/x"));
        assertFalse(AdBlocker.isAd("not a url"));
    }
}
