/*
 * Shows one news item from the shared DataHolder list in a WebView, chosen by the "pos" argument.
 * onCreateView prepares an image tag and the font-sized style prefix, configures the WebView and
 * starts parseURL, which scrapes the article body from the item's page in the background. On the
 * UI thread, onPostExecute stores that body as the item's content and calls processFinish.
 * processFinish either renders a locally built page of title, image and sanitized body or, when
 * nothing was scraped, loads the original page with an ad-blocking WebViewClient.
 */
package com.elroren.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.elroren.images.ImageLoader;
import com.elroren.util.UIUtils;
import com.elroren.vo.DataHolder;
import com.elroren.xmlpullparser.NewsIteam;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;

public class NewsDetailViewActivity extends Fragment implements AsyncWebPageResponse {
    WebView desc;
    ArrayList<NewsIteam> rssItems;
    LinearLayout linlaHeaderProgress;
    private int fPos;
    private int feedIndex;
    StringBuffer htmlContent;
    String htmlPrefix;
    ImageLoader imageLoader;
    parseURL asyncTask;
    String imageTag="";
    String WhatupMesaage ="<a data-exclude=\"amp\" target=\"_blank\" data-link=\"whatsapp\" class=\"news-on-whatsApp\" href=\"https://widget.whatsbroadcast.com/widget_more/8531f3a382edfe5c49a332a5fb08a2aa/?show=walink&amp;text=\"><span class=\"tbl\"><span class=\"tbl_row\"><span class=\"tbl_col txt\">\u09a6\u09bf\u09a8\u09c7\u09b0 \u09b8\u09c7\u09b0\u09be \u0996\u09ac\u09b0 \u098f\u09ac\u09be\u09b0 \u09b9\u09cb\u09df\u09be\u099f\u09b8\u0985\u09cd\u09af\u09be\u09aa\u09c7</span><span class=\"tbl_col logo\"><b>\u09b8\u09be\u09ac\u09b8\u0995\u09cd\u09b0\u09be\u0987\u09ac</b></span></span></span></a>";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The getArguments() call must return non-null, and pos must be a valid index, for every
        // later rssItems.get(fPos).
        rssItems = DataHolder.getInstance().getData();
        fPos = getArguments().getInt("pos");
        imageLoader = new ImageLoader(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.news_detail_view, container, false);
        linlaHeaderProgress = v.findViewById(R.id.webPagelinlaHeaderProgress);

        String imageLink = rssItems.get(fPos).getImageLink();

        // With no image link, an image URL is built from the article ID; if the image loader
        // throws on it, the tag is dropped and no image is shown.
        if ((imageLink != null && imageLink.length() > 0)) {
            // The link is HTML-escaped because it goes inside a quoted src attribute.
            imageTag = "<img id=\"resizeImage\" src=\"" + TextUtils.htmlEncode(imageLink) + "\" width=\"100%\" />";
        } else {
            String imageurl = "https://eisamay.indiatimes.com/photo/msid-" + rssItems.get(fPos).getArticleID() + "/" + rssItems.get(fPos).getArticleID() + ".jpg";
            imageTag = "<img id=\"resizeImage\" src=\"" + TextUtils.htmlEncode(imageurl) + "\" width=\"100%\" />";
            try {
                imageLoader.getDisplayImage(imageurl);
            } catch (Exception ex) {
                imageTag = "";
            }
        }

        // Substitutes the point size from UIUtils for the FONT-SIZE placeholder; a size of 14
        // yields font-size:14pt.
        htmlPrefix = HTML_PREFIX_PART_ONE.replaceAll("FONT-SIZE", String.valueOf(UIUtils.getWebViewFontSizeInPt(getActivity())));

        htmlContent = new StringBuffer();
        desc = v.findViewById(R.id.desc);
        desc.getSettings().setLoadWithOverviewMode(true);
        desc.getSettings().setUseWideViewPort(true);
        desc.setInitialScale(1);
        desc.getSettings().setJavaScriptEnabled(true);
        desc.getSettings().setDomStorageEnabled(true);
        desc.getSettings().setLoadsImagesAutomatically(true);
        desc.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        desc.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        desc.setScrollbarFadingEnabled(false);
        desc.getSettings().setPluginState(WebSettings.PluginState.ON);

        desc.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        desc.getSettings().setUserAgentString(
                "Mozilla/5.0 (Windows NT 6.2; WOW64)" +
                        " AppleWebKit/537.31 (KHTML, like Gecko) " +
                        "Chrome/20 Safari/537.31");
        // A task runs only once, so each new view gets its own. The delegate must be set before
        // execute. onPostExecute calls it unconditionally.
        asyncTask = new parseURL();
        asyncTask.delegate = this;
        asyncTask.execute(rssItems.get(fPos).getnewsWebPageLink());

        return v;

    }

    /**
     * Opens the document and the body style rule. The literal FONT-SIZE is replaced per view, and
     * HTML_PREFIX_PART_TWO must follow to close the rule and open the body.
     */
    public static final String HTML_PREFIX_PART_ONE = "<html><head>  <style type=\"text/css\">body,html { font-family: MyCustomFont; "
            + " src: url(\"file:///android_asset/fonts/Roboto-Regular.ttf\"); "
            + " font-size:FONT-SIZEpt";

    public static final String HTML_PREFIX_PART_TWO = "; text-align: left;vertical-align:middle;line-height: normal; margin: 10;padding: 20;width: 100%;height: 100%;}html {display: table;vertical-align: middle;text-align: center;}body {display: table-cell;vertical-align: middle;text-align: left;} </style></head><body>";

    public static final String HTML_SUFFIX = "</body></html>";

    @Override
    public void processFinish(String output) {
        // onPostExecute has just set the item's content to the scraped text, so this test chooses
        // between the scraped body and the live page; output carries the same text.
        if (!rssItems.get(fPos).getContent().isEmpty()) {
            htmlContent.append(htmlPrefix);
            htmlContent.append(HTML_PREFIX_PART_TWO);
            htmlContent.append("<p><h3>" + TextUtils.htmlEncode(String.valueOf(rssItems.get(fPos).getTitle())) + "</h3></p>");
            htmlContent.append("<p>" + imageTag + "</p>");
            // The title above is escaped. The body goes through Jsoup.clean with the relaxed
            // safelist and the page link as base URI, so relative links and images are resolved
            // against the article's page.
            htmlContent.append("<p>" + Jsoup.clean(rssItems.get(fPos).getContent(),
                    String.valueOf(rssItems.get(fPos).getnewsWebPageLink()), Safelist.relaxed()) + "</p>");
            htmlContent.append(HTML_SUFFIX);
            desc.loadDataWithBaseURL(null, htmlContent.toString(), "text/html", "UTF-8", null);
        } else {
            desc.setWebViewClient(new WebViewClient() {
            // Remembers each URL's ad verdict, so repeat requests for the same URL skip the host
            // lookup.
            private Map<String, Boolean> loadedUrls = new HashMap<>();
            @Override
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                boolean ad;
                if (!loadedUrls.containsKey(url)) {
                    ad = AdBlocker.isAd(url);
                    loadedUrls.put(url, ad);
                } else {
                    ad = loadedUrls.get(url);
                }
                // Ad requests get an empty text/plain body; all other requests fall through to the
                // default handling and load normally.
                return ad ? AdBlocker.createEmptyResource() :
                        super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // A null URL and any http or https URL return false, so the WebView loads them
                // itself. Any other scheme goes to an ACTION_VIEW intent, and returning true keeps
                // the WebView from loading it, even when starting the activity fails and the
                // exception is only logged.
                if(url==null)
                return false;
                else if (!url.startsWith("http://") && !url.startsWith("https://"))
                {
                    try
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    }
                    catch (Exception ex)
                    {
                        Log.i("ContentValues", "shouldOverrideUrlLoading Exception:" + ex);
                    }
                    return true;
                } else
                return false;
            }
        });
            // The live page is requested with a plain Android user agent instead of the desktop
            // string set in onCreateView.
            desc.getSettings().setUserAgentString("Android");
            desc.loadUrl(rssItems.get(fPos).getnewsWebPageLink());

        }
    }

    private class parseURL extends AsyncTask<String, Void, String> {
        String htmlText = "";
        public AsyncWebPageResponse delegate = null;
        @Override
        protected String doInBackground(String... params) {
            try {
                String html = params[0];
                // Fetches and parses the page with a 10-second timeout and strips image wrappers
                // and parallax blocks. It then looks for the body first as an
                // article.story-content element and then as a div.story-content.
                Document doc = Jsoup.connect(html).timeout(10000).get();
                doc.select("div.img_wrap").remove();
                doc.select("div.parallaxDiv").remove();
                Element Content = doc.select("article.story-content").first();
                if(Content==null)
                Content = doc.select("div.story-content").first();
                if (Content != null) {
                    htmlText = Content.html();
                    // The fixed WhatupMesaage anchor markup is cut out only when it appears
                    // verbatim in the body.
                    int index = htmlText.indexOf(WhatupMesaage);
                    if (index != -1) {
                        htmlText = htmlText.replace(WhatupMesaage,"");
                    }
                    // Turns lazy-load attributes into real ones: every src is deleted, then every
                    // data- becomes src. So <img data-src="a.jpg"> becomes <img data-="a.jpg"> and
                    // then <img src="a.jpg">.
                    htmlText = htmlText.replaceAll(Pattern.quote("src"), "");
                    htmlText = htmlText.replace("data-", "src");
                }
            }
            catch (Throwable t) {
                // On any failure, including a timeout, the task returns whatever htmlText holds,
                // usually empty, which sends processFinish to the live-page branch.
                t.printStackTrace();
            }
            return htmlText;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the fetch, so the progress row stays visible while the
            // page downloads.
            linlaHeaderProgress.setVisibility(View.VISIBLE);
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The content must be stored before the delegate runs, because processFinish reads it
            // back from the item rather than using its argument.
            rssItems.get(fPos).setContent(htmlText);
            delegate.processFinish(htmlText);
            linlaHeaderProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses and resumes the WebView along with the fragment; desc is set in onCreateView, so
        // both calls assume the view was created.
        desc.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        desc.onResume();
    }
}
