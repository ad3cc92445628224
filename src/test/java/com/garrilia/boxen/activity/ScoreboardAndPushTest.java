/*
 * Robolectric tests of how the main screen links to the separate scoreboard app and how it starts
 * push notifications. A fake package with a launcher activity is registered through the shadow
 * package manager, and the options menu and the logo tap are then checked both with and without
 * it. The scoreboard intent is expected to carry the feed and post URLs, built from the test
 * site's base URL, together with the logged-in player's name.
 */
package com.garrilia.boxen.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.MenuItem;

import com.garrilia.R;
import com.garrilia.boxen.SiteTestBase;
import com.garrilia.scoreboard.Glue;
import com.pusher.pushnotifications.PushNotifications;

import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

public class ScoreboardAndPushTest extends SiteTestBase
{
    /**
     * Registers a package under the scoreboard's package name, with an icon and an activity that
     * answers ACTION_MAIN in the LAUNCHER category, so the package manager sees it as installed
     * and launchable. The green ColorDrawable icon is what the menu check later tells apart by its
     * type.
     */
    private void installScoreboard()
    {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = Glue.PACKAGE;
        pm.installPackage(info);
        pm.setApplicationIcon(Glue.PACKAGE, new ColorDrawable(Color.GREEN));
        ComponentName board = new ComponentName(Glue.PACKAGE, Glue.PACKAGE + ".Board");
        pm.addActivityIfNotPresent(board);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(board, launcher);
    }

    @Test
    public void logoTapStartsTheScoreboardWithTheAbsoluteFeedsAndThePlayer() throws Exception
    {
        installScoreboard();
        addAccount("Bob J");
        Main main = startMain();
        MenuItem item = optionsMenu(main).findItem(R.id.scoreboard);
        assertTrue(item.isVisible());
        assertTrue(item.getIcon() instanceof ColorDrawable);

        // The logo is tapped here, not the menu item, and the started intent is only read back
        // from the shadow activity, never actually launched.
        main.findViewById(R.id.img_logo).performClick();

        Intent board = shadowOf(main).getNextStartedActivity();
        assertEquals(Glue.PACKAGE, board.getComponent().getPackageName());
        assertEquals(site.getBaseUrl() + "feed/matches.php", board.getStringExtra("FeedMatches"));
        assertEquals(site.getBaseUrl() + "postresult.php", board.getStringExtra("PostResult"));
        assertEquals("Bob J", board.getStringExtra("PlayerName"));
        assertEquals("SelectFeedMatch", board.getStringExtra("StartupAction"));
    }

    /**
     * With no scoreboard package registered, the menu item must stay hidden and the tap must only
     * show a toast and start nothing.
     */
    @Test
    public void withoutTheScoreboardTheInstallMessageShowsAndTheItemIsHidden() throws Exception
    {
        addAccount("Bob J");
        Main main = startMain();
        assertFalse(optionsMenu(main).findItem(R.id.scoreboard).isVisible());

        main.findViewById(R.id.img_logo).performClick();

        assertEquals(main.getString(R.string.install_squoreboard), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void mainStartsPushWithTheInstanceAndTheHelloInterest()
    {
        startMain();

        // PushNotifications keeps the instance id and the interests it was given, so they can be
        // read back here. Its interest set is static and is never cleared, so it may also hold
        // interests from earlier tests in the same run; a contains check tolerates that.
        assertEquals(Main.PUSHER_INSTANCE_ID, PushNotifications.getInstanceId());
        assertTrue(PushNotifications.getDeviceInterests().contains("hello"));
    }
}
