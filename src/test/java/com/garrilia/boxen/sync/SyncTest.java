/*
 * Runs the sync adapter once by hand for a test account, then checks the notifications it posts
 * and the cached pages it leaves. The stored schedule page is back-dated one hour, so both tests
 * start from a cache file older than the sync. One test first stores a match result, and the
 * refetched schedule must then show it.
 */
package com.garrilia.boxen.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;

import com.garrilia.R;
import com.garrilia.boxen.SiteTestBase;
import com.garrilia.boxen.account.Authenticator;
import com.garrilia.util.FileUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;

public class SyncTest extends SiteTestBase
{
    /**
     * Computed once when the class loads: one hour (3,600,000 ms) before that moment. Both tests
     * set and compare file times against it.
     */
    private static final long AN_HOUR_AGO = System.currentTimeMillis() - 60 * 60 * 1000;

    private File storedPage() throws Exception
    {
        addAccount("Carl M");
        File page = new File(context.getCacheDir(), "schedule.html");
        FileUtil.writeTo(page, "<html>stored</html>");
        page.setLastModified(AN_HOUR_AGO);
        return page;
    }

    /**
     * The static syncAdapter is cleared first, so the adapter called below is the one set while
     * this service is created and bound, not one left over from an earlier test. onBind must
     * return a binder for the sync-adapter action.
     */
    private List<Notification> sync()
    {
        SyncService.syncAdapter = null;
        SyncService service = Robolectric.buildService(SyncService.class).create().get();
        assertNotNull(service.onBind(new Intent("android.content.SyncAdapter")));
        SyncResult result = new SyncResult();
        SyncService.syncAdapter.onPerformSync(new Account("Carl M", Authenticator.ACCOUNT_TYPE), Bundle.EMPTY, Authenticator.AUTHORITY, null, result);
        // Any IO exception counted during the sync fails the test before the notifications are
        // read.
        assertEquals(0, result.stats.numIoExceptions);
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void syncAfterAStoredResultRefetchesThePagesAndNotifies() throws Exception
    {
        File page = storedPage();
        storeResult("1-m2", "3-2");

        List<Notification> notifications = sync();

        // Exactly one notification is expected, reporting changed results. The refetched schedule
        // must show the stored score, and the ranking page must now be cached as well.
        assertEquals(1, notifications.size());
        assertEquals(context.getString(R.string.notification_title), notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Results changed", notifications.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(FileUtil.readFileAsString(page).contains("vs Dirk C</td><td>3-2"));
        assertTrue(new File(context.getCacheDir(), "ranking.html").exists());
    }

    @Test
    public void syncWithNothingOutdatedMarksTheFilesCurrentWithoutANotification() throws Exception
    {
        File page = storedPage();

        // With nothing outdated, no notification is posted and the page keeps its stored content.
        // Its modification time is still moved past the back-dated hour, which marks it as
        // current.
        assertEquals(0, sync().size());
        assertEquals("<html>stored</html>", FileUtil.readFileAsString(page));
        assertTrue(page.lastModified() > AN_HOUR_AGO);
    }
}
