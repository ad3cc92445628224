/*
 * Tests of Main's options menu, built from the site's JSON, and of the cache behind it: item
 * icons, filled url placeholders, entries that open in a browser or in WebViewActivity, a webcal
 * entry's http fallback, and refresh with its deleted-file toast, restore on failure and offline
 * prompt. Menus are taken as Main built them, through optionsMenu.
 */
package com.garrilia.boxen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.garrilia.R;
import com.garrilia.boxen.SiteTestBase;
import com.garrilia.boxen.account.Authenticator;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class MenuAndCacheTest extends SiteTestBase
{
    /**
     * Titles are CharSequence, so they are compared as String; null when no top-level item
     * matches, which makes click throw.
     */
    private static MenuItem item(Menu menu, String sTitle)
    {
        for (int i = 0; i < menu.size(); i++) {
            if (sTitle.equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private static void click(Menu menu, String sTitle)
    {
        // Runs the item as a tap would, through the menu's own dispatch by id.
        menu.performIdentifierAction(item(menu, sTitle).getItemId(), 0);
    }

    @Test
    public void jsonMenuEntriesGetIconsFilledUrlsAndOpenOutsideOrInTheWebView() throws Exception
    {
        addAccount("Bob J");
        Main main = startMain();
        Menu menu = optionsMenu(main);
        assertNull(menu.findItem(R.id.do_exit));

        MenuItem help = item(menu, "Help");
        assertNotNull(help.getIcon());
        click(menu, "Help");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Placeholders with a value are filled from the account and app, while ${club} has none
        // and stays as written.
        assertEquals(site.getBaseUrl() + "help.php?lang=en&name=Bob J&token=" + Authenticator.getFullToken("Bob J")
                     + "&vc=1&box=A&club=${club}", view.getDataString());

        Menu siteMenu = item(menu, "Site").getSubMenu();
        assertNotNull(item(siteMenu, "Ranking").getIcon());
        click(siteMenu, "Ranking");
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        // A page entry opens WebViewActivity with its url, webview=1 added, as the VIEWABLE_ID
        // extra.
        assertEquals(site.getBaseUrl() + "ranking.php?webview=1", page.getSerializableExtra("VIEWABLE_ID"));
    }

    @Test
    public void webcalEntryWithNothingToOpenItFallsBackToHttpAndAnotherEntryOpensNothing() throws Exception
    {
        addAccount("Bob J");
        Main main = startMain();
        // Dropping the base url's trailing slash avoids a doubled slash before the path.
        String sHttp = site.getBaseUrl().replaceAll("/$", "") + "/calendar.php?player=Bob J";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(sHttp)), browser);
        // With checkActivities on, a start that nothing resolves fails, so the webcal url cannot
        // open and only the http url has an activity to fall back to.
        shadowOf(main.getApplication()).checkActivities(true);

        click(item(optionsMenu(main), "Site").getSubMenu(), "Calendar");
        assertEquals(sHttp, shadowOf(main).getNextStartedActivity().getDataString());

        click(optionsMenu(main), "Help");
        // Nothing resolves Help's url here, so nothing is started.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void jsonRefreshEntryFetchesAnewAndCountsTheDeletedFiles() throws Exception
    {
        addAccount("Bob J");
        Main main = startMain();
        File json = new File(main.getCacheDir(), "main.json");
        json.setLastModified(0);

        click(optionsMenu(main), "Refresh");
        idle();

        // One deleted file is reported, and the PREVIOUS backup is gone once the refetch succeeds.
        assertEquals(String.format(main.getString(R.string.cache_deleted_x_files), 1), ShadowToast.getTextOfLatestToast());
        assertTrue(json.lastModified() > 0);
        assertFalse(new File(main.getCacheDir(), "main.json.PREVIOUS").exists());
    }

    @Test
    public void failedRefreshRestoresThePreviousJsonAndKeepsItsData()
    {
        addAccount("Bob J");
        Main main = startMain();
        // Stopping the site makes the refresh fail; the backup becomes main.json again and the
        // screen keeps its data.
        site.stop();

        shadowOf(main).clickMenuItem(R.id.refresh);
        idle();

        assertTrue(new File(main.getCacheDir(), "main.json").exists());
        assertFalse(new File(main.getCacheDir(), "main.json.PREVIOUS").exists());
        assertTrue(((TextView) main.findViewById(R.id.message_box)).getText().toString().startsWith("Next match : 10/01 19:00"));
    }

    @Test
    public void offlineRefreshAsksFirstAndNoLeavesTheCache()
    {
        addAccount("Bob J");
        Main main = startMain();
        File json = new File(main.getCacheDir(), "main.json");
        json.setLastModified(0);
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        // With no active network the refresh asks before fetching.
        shadowOf(cm).setActiveNetworkInfo(null);

        shadowOf(main).clickMenuItem(R.id.refresh);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative answer leaves the file as it was, still dated zero.
        assertEquals(0, json.lastModified());

        shadowOf(main).clickMenuItem(R.id.refresh);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(json.lastModified() > 0);
    }
}
