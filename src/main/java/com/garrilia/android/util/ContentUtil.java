/*
 * Static helpers for a network check and for finding, deleting and renaming files by name pattern
 * and modification time. getFilesRecursive collects files, and its result list is what deleteFiles
 * and renameFiles take; deleteFiles applies the same time check again through isInBounds.
 */
package com.garrilia.android.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContentUtil
{
    /**
     * False when there is no active network at all (getActiveNetworkInfo gives null) or when it is
     * not connected.
     */
    public static boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null) && info.isConnected();
    }

    /**
     * Files below dir whose name matches sRegExp, last modified before dOlderThan and after
     * dNewerThan; a null date is no bound.
     */
    public static List<File> getFilesRecursive(File dir, String sRegExp, Date dOlderThan, Date dNewerThan)
    {
        List<File> lFiles = new ArrayList<>();
        // listFiles gives null for a non-directory or on an I/O error, which yields an empty list.
        File[] children = dir.listFiles();
        if (children == null) {
            return lFiles;
        }
        for (File f : children) {
            // Directories are descended into depth first and are never added themselves, even if
            // their name matches.
            if (f.isDirectory()) {
                lFiles.addAll(getFilesRecursive(f, sRegExp, dOlderThan, dNewerThan));
            } else if (f.getName().matches(sRegExp) && isInBounds(f, dOlderThan, dNewerThan)) {
                lFiles.add(f);
            }
        }
        return lFiles;
    }

    private static boolean isInBounds(File f, Date dOlderThan, Date dNewerThan)
    {
        // Both bounds are strict, so a file modified exactly at a bound's time is left out.
        return ((dOlderThan == null) || (f.lastModified() < dOlderThan.getTime()))
            && ((dNewerThan == null) || (f.lastModified() > dNewerThan.getTime()));
    }

    /** Deletes the files (only those older than dOlderThan when given); returns how many. */
    public static int deleteFiles(List<File> lFiles, Date dOlderThan)
    {
        int iDeleted = 0;
        if (lFiles == null) {
            return iDeleted;
        }
        for (File f : lFiles) {
            // With a null date every file in the list is deleted; the count includes only
            // deletions that succeeded.
            if (isInBounds(f, dOlderThan, null) && f.delete()) {
                iDeleted++;
            }
        }
        return iDeleted;
    }

    /** Adds the suffix to each existing file's name (bAdd) or takes it off; returns the renamed files. */
    public static List<File> renameFiles(List<File> lFiles, String sSuffix, boolean bAdd)
    {
        List<File> lRenamed = new ArrayList<>();
        if (lFiles == null) {
            return lRenamed;
        }
        for (File f : lFiles) {
            String sPath = f.getPath();
            // When removing, paths without the suffix are skipped; the suffix is matched against
            // the whole path.
            if (bAdd == false && sPath.endsWith(sSuffix) == false) {
                continue;
            }
            // Removing ".bak" turns "a.txt.bak" into "a.txt"; adding it does the reverse.
            File fNew = new File(bAdd ? sPath + sSuffix : sPath.substring(0, sPath.length() - sSuffix.length()));
            // A file is counted only when it still exists and renameTo succeeds; a taken target
            // name usually makes the rename fail.
            if (f.exists() && f.renameTo(fNew)) {
                lRenamed.add(fNew);
            }
        }
        return lRenamed;
    }
}
