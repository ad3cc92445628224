package com.garrilia.prefs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;

/** Reads and writes values of the default preferences, and checks run time permissions. */
public class RWValues
{
    public enum Permission
    {
        Granted,
        Denied,
    }

    /** Run counts read since the start, by key */
    private static final Map<String, Integer> mRunCounts = new HashMap<>();

    /** Checks the permission and, when told to and not yet granted, asks for it at run time. */
    public static Permission requestPermission(Context context, Enum<?> key, String sPermission, boolean bRequestIfNotGranted)
    {
        if (context.checkSelfPermission(sPermission) == PackageManager.PERMISSION_GRANTED) {
            return Permission.Granted;
        }
        if (bRequestIfNotGranted && (context instanceof Activity)) {
            ((Activity) context).requestPermissions(new String[]{sPermission}, key.ordinal());
        }
        return Permission.Denied;
    }

    public static String getDeviceLanguage(Context context)
    {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static boolean setString(String sKey, String sValue, Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).edit().putString(sKey, sValue).commit();
    }

    /** The first read after a start counts one more run; later reads give that same count. */
    public static int getRunCount(Context context, String sKey)
    {
        Integer iCount = mRunCounts.get(sKey);
        if (iCount == null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            iCount = prefs.getInt(sKey, 0) + 1;
            prefs.edit().putInt(sKey, iCount).apply();
            mRunCounts.put(sKey, iCount);
        }
        return iCount;
    }

    public static void clearRunCountCache()
    {
        mRunCounts.clear();
    }

    public static int getAppVersionCode(Context context)
    {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
