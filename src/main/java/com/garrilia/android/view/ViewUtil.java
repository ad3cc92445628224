/*
 * Static view helpers: hiding views, showing an installed app's icon on a menu item, decoding a
 * Base64 image and finding a view of a given class in a view tree.
 */
package com.garrilia.android.view;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class ViewUtil
{
    /**
     * Null entries are skipped; GONE views also take up no layout space.
     */
    public static void hideViews(View... views)
    {
        for (View v : views) {
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
    }

    /** Shows the package's icon on the menu item, or hides the item when the package is not installed. */
    public static void setPackageIconOrHide(Activity activity, Menu menu, int iItemId, String sPackage)
    {
        // A menu without this item is left as is.
        MenuItem item = menu.findItem(iItemId);
        if (item == null) {
            return;
        }
        try {
            // The lookup throws NameNotFoundException when the package is not installed, which
            // hides the item.
            item.setIcon(activity.getPackageManager().getApplicationIcon(sPackage));
            item.setVisible(true);
        } catch (PackageManager.NameNotFoundException e) {
            item.setVisible(false);
        }
    }

    public static Bitmap getBitMapFromBase64(String sBase64)
    {
        // Base64.decode throws IllegalArgumentException on bad input; decodeByteArray gives null
        // when the bytes are not an image it can read.
        byte[] bytes = Base64.decode(sBase64, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /** The view itself or its first descendant of the given class, or null. */
    public static <T extends View> T getFirstView(View view, Class<T> clazz)
    {
        // A null view gives null, since casting null is allowed.
        if (view == null || clazz.isInstance(view)) {
            return clazz.cast(view);
        }
        if (view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) view;
            // Searches depth first in child order, so a match deep in an early child wins over a
            // direct later child.
            for (int i = 0; i < vg.getChildCount(); i++) {
                T found = getFirstView(vg.getChildAt(i), clazz);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
