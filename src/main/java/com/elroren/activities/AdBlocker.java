/*
 * Keeps a set of ad host names, read one per line from a bundled asset, and answers whether a
 * URL's host or any parent domain of it is in that set. init starts the load on a background task,
 * so isAd returns false for every URL until the set has been filled. createEmptyResource supplies
 * the blank response that a WebView client returns in place of a blocked request.
 */
package com.elroren.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebResourceResponse;

import androidx.annotation.WorkerThread;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AdBlocker {
    private static final String AD_HOSTS_FILE = "ad_server_sites.txt";
    /**
     * Synchronized because the loader task adds entries on a worker thread while isAd reads them
     * from WebView threads.
     */
    private static final Set<String> AD_HOSTS = Collections.synchronizedSet(new HashSet<String>());
    public static void init(final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    // An empty or partial set only means fewer hosts are blocked.
                    loadFromAssets(context);
                } catch (IOException e) {
                    // Nothing
                }
                return null;
            }
        }.execute();
    }

    @WorkerThread
    private static void loadFromAssets(Context context) throws IOException {
        InputStream stream = null;
        BufferedReader reader = null;
        try {
            AssetManager assetManager = context.getAssets();
            stream = assetManager.open(AD_HOSTS_FILE);
            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each raw line becomes one entry without trimming, so an entry must equal a host
                // name exactly to match.
                AD_HOSTS.add(line);
            }
        }
        catch (IOException e) {
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Nothing
                }
            }
        }
    }

    public static boolean isAd(String url) {
        try {
            // A malformed URL, including one whose scheme java.net.URL does not know, is logged
            // and treated as not an ad.
            return isAdHost(getHost(url));
        } catch (MalformedURLException e) {
            Log.e("Alex..",e.toString());
        }
        return false;
    }

    private static boolean isAdHost(String host) {
        if (TextUtils.isEmpty(host)) {
            return false;
        }
        // Tries the host, then each suffix after its first dot. For a.ads.example.com it tries
        // a.ads.example.com, then ads.example.com, then example.com, and stops at com because a
        // name with no dot returns false, so single-label entries never match.
        int index = host.indexOf(".");
        return index >= 0 && (AD_HOSTS.contains(host)
                || index + 1 < host.length() && isAdHost(host.substring(index + 1)));
    }


    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static WebResourceResponse createEmptyResource() {
        return new WebResourceResponse("text/plain", "utf-8", new ByteArrayInputStream("".getBytes()));
    }

    public static String getHost(String url) throws MalformedURLException {
        return new URL(url).getHost();
    }
}
