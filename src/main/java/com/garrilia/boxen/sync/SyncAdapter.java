/*
 * Runs the app's background sync. When the system triggers a sync, onPerformSync forces a fresh
 * fetch through JsonRefresher. If the fetch returns a non-empty string, it posts a notification
 * that shows that string and opens WebViewActivity when tapped. Any exception from either step is
 * logged and counted as an I/O exception in the SyncResult, and that count is the only outcome
 * reported back to the framework.
 */
package com.garrilia.boxen.sync;

import android.accounts.Account;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.util.Log;

import com.garrilia.R;
import com.garrilia.boxen.activity.WebViewActivity;
import com.garrilia.boxen.util.JsonRefresher;
import com.garrilia.util.StringUtil;

/**
 * Define a sync adapter for the app.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    public static final String TAG = "DYB.SyncAdapter";

    public SyncAdapter(Context context, boolean autoInitialize)
    {
        this(context, autoInitialize, false);
    }

    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs)
    {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult)
    {
        Log.i(TAG, "Beginning network synchronization");
        try {
            Log.i(TAG, "Streaming data from network");
            String      responseString = new JsonRefresher(getContext()).forceFetch();
            Log.i(TAG, "Updated:" + responseString);

            // Only a non-empty response leads to a notification, and the response text becomes its
            // detail line.
            if (StringUtil.isNotEmpty(responseString)) {
                createNotification_pre41(getContext(), responseString);
            }
        } catch (Exception e) {
            Log.e(TAG, "Unknown exception", e);
            // Incrementing this counter is what marks the sync result as having an error, because
            // the exception itself is swallowed here.
            syncResult.stats.numIoExceptions++;
        } finally {
            Log.i(TAG, "Network synchronization complete");
        }
    }

    private void createNotification_pre41(Context context, String subtitle)
    {
        Log.i(TAG, "Notification creation started ...");

        Intent launchIntent = new Intent(context, WebViewActivity.class);
        // Uses request code 0 and no flags, so each call describes the same launch of
        // WebViewActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);

        final String appName = context.getResources().getString(R.string.notification_title);
        Notification.Builder builder = new Notification.Builder(context)
            .setContentTitle(appName) // titel
            .setContentText(subtitle) // details
            .setSmallIcon(R.drawable.notification_icon) // icon
            .setContentIntent(pendingIntent);
        Icon largeIconMM = Icon.createWithResource(getContext(), R.drawable.logo);
        builder.setLargeIcon(largeIconMM);
        final Notification notification = builder.getNotification();
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notification.flags |= Notification.FLAG_AUTO_CANCEL;  // make sure that the notification icon will disappear when a user accesses the notification
        // The fixed id 0 makes each new sync notification replace the previous one instead of
        // stacking.
        notificationManager.notify(0, notification);

        Log.i(TAG, "Notification created");
    }

}
