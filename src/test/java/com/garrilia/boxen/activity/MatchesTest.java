/*
 * Tests of the match editing screen an admin reaches from Main: picking a result, saving it to the
 * site, rebuilding the ranking, filtering by week, and a refused save. Main is kept in a field
 * beside the Matches screen because resultAtTheSite refreshes through Main's menu and then reads
 * the refetched data from JsonBox.
 */
package com.garrilia.boxen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Spinner;

import com.garrilia.R;
import com.garrilia.boxen.SiteTestBase;
import com.garrilia.boxen.util.JsonBox;
import com.garrilia.util.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

public class MatchesTest extends SiteTestBase
{
    /**
     * Set by openMatches or by the test itself; resultAtTheSite needs it.
     */
    private Main main;

    private Matches openMatches()
    {
        addAccount("Carl M");
        main = startMain();
        main.findViewById(R.id.button_matches).performClick();
        idle();
        return nextActivity(main, Matches.class);
    }

    /**
     * Picks the entry whose text equals sItem and idles so the work the selection posted runs; a
     * missing entry fails the test instead of leaving the old selection.
     */
    private static void select(Matches matches, int spinnerId, String sItem)
    {
        Spinner spinner = matches.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (sItem.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError(sItem + " not in the spinner");
    }

    /**
     * Refetches through Main's refresh item and returns element 1 of the slot-and-result pair for
     * the match key.
     */
    private String resultAtTheSite(String sMatchKey)
    {
        shadowOf(main).clickMenuItem(R.id.refresh);
        idle();
        return JsonBox.getInstance().getSlotAndResult(sMatchKey)[1];
    }

    @Test
    public void changedResultIsSavedAtTheSiteAndRebuildChangesTheRanking() throws Exception
    {
        Matches matches = openMatches();
        Spinner match = matches.findViewById(R.id.match);
        assertEquals("1-19:00-1 Ann P vs Bob J", match.getSelectedItem());
        // Save is off until a result is picked and off again once it is saved.
        assertFalse(matches.findViewById(R.id.cmd_save).isEnabled());

        select(matches, R.id.result, "0-3");
        assertTrue(matches.findViewById(R.id.cmd_save).isEnabled());
        matches.findViewById(R.id.cmd_save).performClick();
        idle();
        assertFalse(matches.findViewById(R.id.cmd_save).isEnabled());
        assertEquals("0-3", resultAtTheSite("1-m1"));

        matches.findViewById(R.id.cmd_rebuild).performClick();
        idle();
        main.findViewById(R.id.button_rank).performClick();
        nextActivity(main, WebViewActivity.class);
        String sRanking = FileUtil.readFileAsString(new File(main.getCacheDir(), "ranking.html"));
        // The rebuilt ranking page is read from the cache; only the order of three players in it
        // is checked.
        assertTrue(sRanking.indexOf("Fien J") < sRanking.indexOf("Bob J"));
        assertTrue(sRanking.indexOf("Bob J") < sRanking.indexOf("Ann P"));
    }

    @Test
    public void weekFilterKeepsOnlyThatWeeksMatches()
    {
        Matches matches = openMatches();

        select(matches, R.id.week, "2");

        Spinner match = matches.findViewById(R.id.match);
        // Week 2 holds two matches, and each match entry begins with its week number and a dash.
        assertEquals(2, match.getCount());
        assertTrue(String.valueOf(match.getItemAtPosition(0)).startsWith("2-"));
        assertTrue(String.valueOf(match.getItemAtPosition(1)).startsWith("2-"));
    }

    @Test
    public void refusedChangeShowsTheSitesReasonAndStoresNothing() throws Exception
    {
        addAccount("Carl M");
        main = startMain();
        File json = new File(main.getCacheDir(), "main.json");
        // The cached session is rewritten so the site refuses the save; the screen is built
        // directly so it reads the altered cache.
        FileUtil.writeTo(json, FileUtil.readFileAsString(json).replace("2030-1", "2029-4"));
        Matches matches = Robolectric.buildActivity(Matches.class).setup().get();

        select(matches, R.id.result, "3-0");
        matches.findViewById(R.id.cmd_save).performClick();
        idle();

        assertEquals("Change failed: wrong session", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // An empty result at the site shows nothing was stored.
        assertEquals("", resultAtTheSite("1-m1"));
    }
}
