/*
 * Tests of the pages Main opens in WebViewActivity through the schedule button: the stored HTML
 * with its css and js helpers, refresh, reuse of a young stored page, refetch when the box data is
 * newer, a failed helper download, the login item and the JavaScript bridge. Pages are checked
 * through files in the cache directory and the WebView's shadow.
 */
package com.garrilia.boxen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import com.garrilia.R;
import com.garrilia.boxen.SiteTestBase;
import com.garrilia.boxen.account.Authenticator;
import com.garrilia.util.FileUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

public class PagesTest extends SiteTestBase
{
    private WebViewActivity openSchedule()
    {
        addAccount("Bob J");
        Main main = startMain();
        main.findViewById(R.id.button_schedule).performClick();
        return nextActivity(main, WebViewActivity.class);
    }

    private static ShadowWebView webView(WebViewActivity activity)
    {
        return shadowOf(activity.getWebView());
    }

    @Test
    public void scheduleButtonLoadsTheStoredPageWithItsHelpersAndHighlightedPlayers() throws Exception
    {
        WebViewActivity page = openSchedule();

        File html = new File(page.getCacheDir(), "schedule.html");
        // Loaded from the stored file, so receive took its file branch.
        assertEquals("file://" + html.getPath(), webView(page).getLastLoadedUrl());
        String sHtml = FileUtil.readFileAsString(html);
        // Two player names end up wrapped in highlight spans.
        assertTrue(sHtml.contains("<span class=\"highlight\">Bob J</span>"));
        assertTrue(sHtml.contains("<span class=\"highlight\">Carl M</span>"));
        // The page links the css helper, and both helpers are stored beside it in the cache
        // directory.
        assertTrue(sHtml.contains("href=\"boxen.css\""));
        assertTrue(FileUtil.readFileAsString(new File(page.getCacheDir(), "boxen.css")).contains("font"));
        assertTrue(FileUtil.readFileAsString(new File(page.getCacheDir(), "boxen.js")).contains(");"));
        assertEquals("Schedule", page.getTitle());
    }

    @Test
    public void refreshFetchesThePageAgain() throws Exception
    {
        WebViewActivity page = openSchedule();
        File html = new File(page.getCacheDir(), "schedule.html");
        FileUtil.writeTo(html, "<html>stale</html>");

        shadowOf(page).clickMenuItem(R.id.refresh);

        // The refresh item replaced the overwritten file with the site's page, which names the
        // players again.
        assertTrue(FileUtil.readFileAsString(html).contains("Ann P"));
    }

    @Test
    public void storedPageYoungerThanItsReuseTimeIsNotFetchedAgain() throws Exception
    {
        File html = new File(context.getCacheDir(), "schedule.html");
        FileUtil.writeTo(html, "<html>cached</html>");

        WebViewActivity page = openSchedule();

        // A page just written before Main starts is reused unchanged and loaded from its file.
        assertEquals("<html>cached</html>", FileUtil.readFileAsString(html));
        assertEquals("file://" + html.getPath(), webView(page).getLastLoadedUrl());
    }

    @Test
    public void storedPageOlderThanTheBoxDataIsFetchedAgain() throws Exception
    {
        addAccount("Carl M");
        File html = new File(context.getCacheDir(), "schedule.html");
        FileUtil.writeTo(html, "<html>cached</html>");
        // The page is dated one hour back (60 * 60 * 1000 ms), and the stored result makes the box
        // data newer, so opening the schedule fetches it again with the new score.
        html.setLastModified(System.currentTimeMillis() - 60 * 60 * 1000);
        storeResult("1-m2", "3-2");

        Main main = startMain();
        main.findViewById(R.id.button_schedule).performClick();
        nextActivity(main, WebViewActivity.class);

        assertTrue(FileUtil.readFileAsString(html).contains("vs Dirk C</td><td>3-2"));
    }

    @Test
    public void failedHelperDownloadEndsThePageFetchWithThatFailure()
    {
        addAccount("Bob J");
        Main main = startMain();
        main.findViewById(R.id.button_schedule).performClick();
        // The site stops after the tap but before the page activity is built, so its fetch fails;
        // the failure text names the css helper's url and no page file is kept.
        site.stop();
        WebViewActivity page = nextActivity(main, WebViewActivity.class);

        assertTrue(webView(page).getLastLoadDataWithBaseURL().data.contains("boxen.css.php"));
        assertFalse(new File(page.getCacheDir(), "schedule.html").exists());
    }

    @Test
    public void loginItemOpensTheSiteLoginWithTheToken()
    {
        // Here the name is url-encoded with a plus for the space, and the full token follows.
        String sExpected = site.getBaseUrl() + "login.php?name=Bob+J&token=" + Authenticator.getFullToken("Bob J");
        WebViewActivity page = openSchedule();
        shadowOf(page).clickMenuItem(R.id.login_to_boxen_site);
        Intent fromPage = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, fromPage.getAction());
        assertEquals(sExpected, fromPage.getDataString());

        // Main is reached through its static mainActivity field; its login item gives the same
        // url.
        Main main = Main.mainActivity;
        shadowOf(main).clickMenuItem(R.id.login_to_boxen_site);
        assertEquals(sExpected, shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void pageCallsShowToastThroughTheRegisteredBridge() throws Exception
    {
        WebViewActivity page = openSchedule();

        Object bridge = webView(page).getJavascriptInterface("Android");
        // Page scripts can only call methods marked with JavascriptInterface, so the annotation is
        // checked before a direct call shows the toast.
        assertNotNull(bridge.getClass().getMethod("showToast", String.class).getAnnotation(JavascriptInterface.class));
        ((WebViewJavascript) bridge).showToast("Hello from the page");
        assertEquals("Hello from the page", ShadowToast.getTextOfLatestToast());
    }
}
