/*
 * Refreshes cached pages after the main box JSON is fetched. As the ContentReceiver of the fetch
 * task, it loads the stored file through JsonBox and takes the newest of the modification
 * timestamps in that data. It then deletes cached HTML files or touches all cached files,
 * depending on what ContentUtil finds against that time. fetchIfOldInBackground runs the fetch
 * asynchronously and passes the outcome on to a one-shot receiver, while forceFetch does the same
 * work synchronously and returns a description of what changed.
 */
package com.garrilia.boxen.util;

import android.content.Context;
import android.util.Log;

import com.garrilia.android.task.URLTask;
import com.garrilia.android.util.ContentReceiver;
import com.garrilia.android.util.ContentUtil;
import com.garrilia.boxen.Page;
import com.garrilia.util.DateUtil;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class JsonRefresher implements ContentReceiver
{
    private static final String TAG = "DYB." + JsonRefresher.class.getSimpleName();

    private Context         context;
    /**
     * Optional receiver for a single background fetch; it is cleared after it has been notified
     * once.
     */
    private ContentReceiver contentReceiver;

    public JsonRefresher(Context context)
    {
        this.context = context;
    }

    @Override
    public void receive(String contentToShow, FetchResult fetchResult, long length, String baseUrl, String downloadErrorMessage)
    {
        // On failure, construct is still given the base url when there is one.
        if (fetchResult.equals(FetchResult.OK))
            construct(contentToShow);
        else
        {
            // construct treats its argument as a file path and reads it through
            // JsonBox.getInstance.
            if (baseUrl != null)
                construct(baseUrl);
        }
        if (contentReceiver != null)
        {
            contentReceiver.receive(contentToShow, fetchResult, length, baseUrl, downloadErrorMessage);
            // Cleared so a later fetch on the same refresher does not notify the old receiver
            // again.
            contentReceiver = null;
        }
    }

    /**
     * Returns "<kind> changed" when cached HTML was deleted, and null when there was no data or
     * nothing matched.
     */
    private String construct(String sJson)
    {
        String result = null;
        if (sJson == null)
        {
            Log.d(TAG, "No content "+ sJson);
            return null;
        }
        JsonBox jsonBox = JsonBox.getInstance(new File(sJson));
        Log.d(TAG, "Box data " + jsonBox);
        if (jsonBox == null)
        {
            return null;
        }
        Date dModTime = jsonBox.getMTime();
        Date dModTimeRes = jsonBox.getMTimeResults();
        Date dModTimeUnavail = jsonBox.getMTimeUnavailabilities();
        Date dModTimeSlots = jsonBox.getMTimeSlots();

        Log.d(TAG, "dModTime        " + dModTime);
        Log.d(TAG, "dModTimeSlots   " + dModTimeSlots);
        Log.d(TAG, "dModTimeResults " + dModTimeRes);
        Log.d(TAG, "dModTimeUnavail " + dModTimeUnavail);
        if (dModTime == null)
        {
            // Without an mtime, a value from DateUtil.getCurrent_addDays(-1, false) is used as the
            // baseline.
            dModTime = DateUtil.getCurrent_addDays(-1, false);
        }
        if ( (dModTimeSlots != null) && (dModTimeSlots.compareTo(dModTime)> 0) )
        {
            dModTime = dModTimeSlots;
        }
        String sLastChanged = "Slot assignment";
        // A timestamp replaces the current one only when strictly later, so on a tie the earlier
        // label is kept. For example, equal results and unavailability times report "Results".
        if ( (dModTimeRes != null) && (dModTimeRes.compareTo(dModTime)> 0) )
        {
            sLastChanged = "Results";
            dModTime = dModTimeRes;
        }
        if ( (dModTimeUnavail != null) && (dModTimeUnavail.compareTo(dModTime)> 0) )
        {
            sLastChanged = "Unavailability";
            dModTime = dModTimeUnavail;
        }
        Log.d(TAG, "dLast "+ dModTime +" "+ sLastChanged);
        // The newest time is passed as the date filter when collecting cached HTML files.
        List<File> filesRecursive = ContentUtil.getFilesRecursive(context.getCacheDir(), ".*\\.html", dModTime, null);
        Log.d(TAG, "filesRecursive " + filesRecursive);
        if (filesRecursive.size()== 0)
        {
            // nothing outdated: mark all cached files as up to date
            List<File> jsonFilesRecursive = ContentUtil.getFilesRecursive(context.getCacheDir(), ".*", null, null);
            Date d = new Date();
            for(File f: jsonFilesRecursive)
            {
                f.setLastModified(d.getTime());
            }
            Log.d(TAG, "Touched " + jsonFilesRecursive.size());
        }
        else
        {
            int iDel = ContentUtil.deleteFiles(filesRecursive, dModTime);
            Log.d(TAG, "Deleted "+ iDel + " ("+ dModTime +")");
            // With a receiver this runs on the UI thread, where no page is downloaded: each is
            // fetched again when it is shown.
            Page[] pagesToEmpty = (contentReceiver == null) ? Page.values() : new Page[0];
            for(Page p: pagesToEmpty)
            {
                URLTask urlTask = p.getTask(context);
                urlTask.downloadAndStore(null);
            }
            // The label names the newest kind of change, for example "Results changed".
            result = sLastChanged + " changed";
        }
        return result;
    }

    public void fetchIfOldInBackground(ContentReceiver cr)
    {
        URLTask urlTask = Json.Data.Main.getTask(context);
        // Stored before execute so that receive, called when the task finishes, can find it.
        contentReceiver = cr;
        urlTask.setContentReceiver(this);
        urlTask.execute();
    }

    public String forceFetch()
    {
        URLTask urlTask = Json.Data.Main.getTask(context);
        urlTask.forceFetch();
        // The value of the returned entry is passed to construct as a file path, as with the
        // content given to receive.
        Map.Entry<FetchResult,String> result2Show = urlTask.downloadAndStore(null);
        if (result2Show.getKey().equals(FetchResult.OK))
        {
            return construct(result2Show.getValue());
        }
        return null;
    }
}
