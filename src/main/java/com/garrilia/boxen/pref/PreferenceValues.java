/*
 * Wraps the inherited requestPermission helper for two Android permissions, phone calls and
 * writing external storage, pairing each with its own preference key and passing the caller's
 * request flag through unchanged.
 */
package com.garrilia.boxen.pref;

import android.Manifest;
import android.content.Context;

import com.garrilia.prefs.RWValues;

public class PreferenceValues extends RWValues
{
    public static Permission doesUserHavePermissionToCall(Context context, boolean requestPermissionIfNotYetGranted)
    {
        return requestPermission(context, PreferenceKeys.callClubMembers, Manifest.permission.CALL_PHONE, requestPermissionIfNotYetGranted);
    }

    public static Permission doesUserHavePermissionToWriteExternalStorage(Context context, boolean requestPermissionIfNotYetGranted)
    {
        return requestPermission(context, PreferenceKeys.clubMembersToContactToFile, Manifest.permission.WRITE_EXTERNAL_STORAGE, requestPermissionIfNotYetGranted);
    }
}
