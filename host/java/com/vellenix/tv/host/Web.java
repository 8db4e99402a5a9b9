package com.vellenix.tv.host;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * The TV's web engine, as much of it as a viewer needs: when a WebView of the app is pointed at an
 * address, the page is fetched (its title, text and links) and the WebView's client hears the page
 * start and finish; a click on a link's text navigates as a tap on it does (the client is asked
 * first and may take the navigation over). No scripts run, and nothing is drawn: the WebView keeps
 * no size of its own here, so it shows on the screen while it and its parents are visible.
 */
final class Web {
    record Page(String url, String title, List<String> text, List<String[]> links) {}

    static final Map<WebView, Page> pages = new WeakHashMap<>();

    static List<WebView> webViews(Activity top) {
        List<WebView> out = new ArrayList<>();
        for (View root : Screen.roots(top)) collect(root, out);
        return out;
    }

    private static void collect(View v, List<WebView> out) {
        if (v instanceof WebView w) out.add(w);
        else if (v instanceof ViewGroup g) for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
    }

    /** Loads the page of each WebView whose address changed, and tells its client; each load is an event. */
    static void follow(Activity top, List<String> events) {
        for (WebView w : webViews(top)) {
            ShadowWebView s = Shadow.extract(w);
            String url = s.getLastLoadedUrl();
            Page old = pages.get(w);
            if (url == null || old != null && old.url().equals(url)) continue;
            Page page = fetch(url);
            pages.put(w, page);
            events.add("web page " + url + " loaded" + (page.title().isEmpty() ? "" : ": \"" + page.title() + "\""));
            WebViewClient client = s.getWebViewClient();
            if (client != null) {
                client.onPageStarted(w, url, null);
                client.onPageFinished(w, url);
            }
        }
    }

    /** Follows the first link that shows the text (else that contains it) on a page of the top activity; false if none. */
    static boolean click(Activity top, String text) {
        for (boolean exact : new boolean[] {true, false}) {
            for (WebView w : webViews(top)) {
                Page page = pages.get(w);
                if (page == null || !w.isShown()) continue;
                for (String[] link : page.links()) {
                    if (exact ? link[0].equals(text) : link[0].toLowerCase().contains(text.toLowerCase())) {
                        WebViewClient client = ((ShadowWebView) Shadow.extract(w)).getWebViewClient();
                        if (client == null || !client.shouldOverrideUrlLoading(w, request(link[1]))) w.loadUrl(link[1]);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    static WebResourceRequest request(String url) {
        Uri uri = Uri.parse(url);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    static Page fetch(String url) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            int code = c.getResponseCode();
            byte[] body = (code >= 400 ? c.getErrorStream() : c.getInputStream()).readAllBytes();
            return parse(url, code, new String(body, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new Page(url, "", List.of("the page could not be loaded: " + e), List.of());
        }
    }

    static Page parse(String url, int code, String html) {
        Matcher t = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
        String title = t.find() ? plain(t.group(1)) : "";
        List<String[]> links = new ArrayList<>();
        Matcher a = Pattern.compile("(?is)<a\\s[^>]*href\\s*=\\s*[\"']([^\"']*)[\"'][^>]*>(.*?)</a>").matcher(html);
        while (a.find()) links.add(new String[] {plain(a.group(2)), URI.create(url).resolve(a.group(1).replace("&amp;", "&")).toString()});
        String body = html.replaceAll("(?is)<(head|script|style|a)(\\s[^>]*)?>.*?</\\1>", "")
            .replaceAll("(?i)<br\\s*/?>|</(p|div|li|h[1-6]|tr|ul|ol)>", "\n");
        List<String> text = new ArrayList<>();
        if (code >= 400) text.add("HTTP " + code);
        for (String line : body.split("\n")) if (!plain(line).isEmpty()) text.add(plain(line));
        return new Page(url, title, text, links);
    }

    static String plain(String html) {
        return html.replaceAll("(?s)<[^>]*>", " ").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&").replaceAll("\\s+", " ").trim();
    }

    /** The WebView's address, for its line in the screen. */
    static String describe(WebView w) {
        Page page = pages.get(w);
        return page == null ? "(no page)" : "url=" + page.url();
    }

    /** The page's text, then its links, one a line under the WebView. */
    static void dump(WebView w, int depth, StringBuilder b) {
        Page page = pages.get(w);
        if (page == null) return;
        for (String line : page.text()) b.append("  ".repeat(depth)).append('"').append(Screen.oneLine(line)).append("\"\n");
        for (String[] link : page.links()) b.append("  ".repeat(depth)).append("link \"").append(link[0]).append("\" -> ").append(link[1]).append('\n');
    }
}
