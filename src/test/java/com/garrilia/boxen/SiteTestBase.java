package com.garrilia.boxen;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;

import com.garrilia.boxen.activity.DYPreferences;
import com.garrilia.boxen.activity.Main;
import com.garrilia.boxen.task.URLTask;
import com.garrilia.boxen.util.JsonBox;
import com.garrilia.prefs.RWValues;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import stub.site.LadderSite;

/**
 * Starts the ladder site stand-in, points the baseUrl setting at it and runs each AsyncTask at
 * once; the app's static state is set as at a fresh start of its process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTestBase
{
    protected LadderSite site;
    protected Context    context = RuntimeEnvironment.getApplication();

    @Before
    public void startSite() throws Exception
    {
        site = LadderSite.start();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("baseUrl", site.getBaseUrl()).commit();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        setStatic(JsonBox.class, "jsonBoxObject", null);
        setStatic(JsonBox.class, "fJson", null);
        setStatic(JsonBox.class, "lReadWithTimestamp", 0L);
        setStatic(DYPreferences.class, "m_addAccountInitiated", false);
        setStatic(DYPreferences.class, "lLastToast", 0L);
        RWValues.clearRunCountCache();
    }

    @After
    public void stopSite()
    {
        site.stop();
    }

    protected static void setStatic(Class<?> clazz, String sField, Object value) throws Exception
    {
        Field f = clazz.getDeclaredField(sField);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Stores a match result on the site as the app does for the configured admin account */
    protected void storeResult(String sMatchKey, String sResult)
    {
        Map<String, String> change = new HashMap<>();
        change.put("key", sMatchKey);
        change.put("sessionnr", "2030-1");
        change.put("action", "changeresultaat");
        change.put("value", sResult);
        new URLTask(context, "storematchdetailchanges.php", "POST", "Changes stored").downloadAndStore(change);
    }

    protected void addAccount(String sName)
    {
        AccountManager.get(context).addAccountExplicitly(new Account(sName, "com.garrilia.boxen"), null, null);
    }

    /** Main as the launcher starts it, after its first fetch */
    protected Main startMain()
    {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        idle();
        return main;
    }

    protected static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The options menu as the activity built it (Main keeps it as m_menu), else built now */
    protected static Menu optionsMenu(Activity activity) throws Exception
    {
        if (activity instanceof Main) {
            Field f = Main.class.getDeclaredField("m_menu");
            f.setAccessible(true);
            return (Menu) f.get(activity);
        }
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    protected static <T extends Activity> T nextActivity(Activity from, Class<T> clazz)
    {
        return Robolectric.buildActivity(clazz, shadowOf(from).getNextStartedActivity()).setup().get();
    }
}
