/*
 * Opens a login page of the box site: joins a caller-given prefix, JsonBox's login path and an
 * Authenticator token into a Uri and starts a view intent. Returns false when no box data or path
 * is available.
 */
package com.garrilia.boxen.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.garrilia.boxen.account.Authenticator;
import com.garrilia.util.StringUtil;

public class MenuHandler
{
    public static boolean login2boxenSite(Activity activity, JsonBox jsonBox, String sPrefix)
    {
        if (jsonBox == null)
        {
            jsonBox = JsonBox.getInstance();
            if (jsonBox == null)
            {
                return false;
            }
        }
        String sSuffix = jsonBox.getBoxenSite();
        if (StringUtil.isEmpty(sSuffix))
        {
            return false;
        }
        // The token is looked up by the box's name, the same name that is built into the login
        // path.
        String sToken = Authenticator.getFullToken(jsonBox.getName());
        Uri page = Uri.parse(sPrefix + sSuffix + sToken);
        if (page == null)
        {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, page);
        activity.startActivity(intent);
        return true;
    }
}
