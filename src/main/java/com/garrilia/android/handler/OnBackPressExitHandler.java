package com.garrilia.android.handler;

import android.app.Activity;
import android.widget.Toast;

/** Lets a back press close only when it follows a first one within two seconds. */
public class OnBackPressExitHandler
{
    private static final long SECOND_PRESS_WITHIN_MS = 2000;

    private long lLastPress = 0;

    /** True on a second press soon after the first; otherwise shows the message and gives false. */
    public boolean handle(Activity activity, String sMessage)
    {
        long lNow = System.currentTimeMillis();
        if (lNow - lLastPress < SECOND_PRESS_WITHIN_MS) {
            return true;
        }
        lLastPress = lNow;
        Toast.makeText(activity, sMessage, Toast.LENGTH_SHORT).show();
        return false;
    }
}
