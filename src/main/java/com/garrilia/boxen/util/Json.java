/*
 * Builds the download task for the app's main JSON data. Data.Main creates a URLTask for json.php
 * with a URL-encoded player parameter for the configured account, when one is set, and the app's
 * version code. The task caches the result in main.json, accepts it only if it contains
 * 'mobilesite', and asks for the session to be maintained.
 */
package com.garrilia.boxen.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.garrilia.boxen.activity.DYPreferences;
import com.garrilia.boxen.task.URLTask;
import com.garrilia.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class Json
{
    public enum Data
    {
        Main {
            @Override
            public URLTask getTask(Context context)
            {
                PackageInfo pinfo = null;
                try {
                    pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                }

                String accountName = DYPreferences.getConfiguredAccountName(context);
                String encodedPlayerParameter = "";
                // With no account, the player part is left out. For example, you get
                // 'json.php?vc=12' instead of 'json.php?player=my+team&vc=12'.
                if (StringUtil.isNotEmpty(accountName)) {
                    try {
                        // The trailing '&' lets 'vc=' follow directly. UTF-8 is a charset every
                        // Java platform must support, so the catch is not expected to run.
                        encodedPlayerParameter = "player=" + URLEncoder.encode(accountName, "UTF-8") + "&";
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                URLTask urlTask  = new URLTask(context, "json.php?" + encodedPlayerParameter + "vc=" + pinfo.versionCode, JSON_CACHE, "mobilesite");
                urlTask.setSessionNeedsToBeMaintained(true);
                return urlTask;
            }
        }
        ;
        public abstract URLTask getTask(Context context);
    }

    public static final String JSON_CACHE = "main.json";

}
