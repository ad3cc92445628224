/*
 * Robolectric tests of device accounts: adding one through the authenticator's login screen, the
 * no-account path in Main, the settings list of accounts and its restore after a killed process,
 * the run counter, and the logo long press. Each test starts from the state SiteTestBase sets up,
 * adds accounts and starts Main as needed, and reads results from the account manager, content
 * resolver, toasts, started intents and Main's message box.
 */
package com.garrilia.boxen.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.garrilia.R;
import com.garrilia.boxen.SiteTestBase;
import com.garrilia.boxen.activity.DYPreferences;
import com.garrilia.boxen.activity.Main;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

public class AccountsTest extends SiteTestBase
{
    /**
     * Follows the system add-account path: the authenticator's addAccount returns the login
     * intent, the login activity is built from it, given the name and submitted, and idle lets its
     * fetch finish.
     */
    private Authenticator loginAs(String sName)
    {
        AuthenticatorService service = Robolectric.buildService(AuthenticatorService.class).create().get();
        Bundle added = new AuthenticatorService.AccountAuthenticator(service).addAccount(null, Authenticator.ACCOUNT_TYPE, null, null, null);
        Intent intent = added.getParcelable(AccountManager.KEY_INTENT);
        Authenticator login = Robolectric.buildActivity(Authenticator.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.login_name)).setText(sName);
        login.findViewById(R.id.login_button).performClick();
        idle();
        return login;
    }

    /**
     * With two accounts and no stored choice no account is configured (see
     * severalAccountsWithoutAStoredChoiceGiveNoAccount), so the second is set active before Main
     * starts.
     */
    private Main startMainWithAnnAndBobActiveBob()
    {
        addAccount("Ann P");
        addAccount("Bob J");
        DYPreferences.setActiveAccount("Bob J", context);
        return startMain();
    }

    private static ListPreference accountList(DYPreferences settings)
    {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        return (ListPreference) fragment.findPreference("dyaccount");
    }

    private static String message(Main main)
    {
        return ((TextView) main.findViewById(R.id.message_box)).getText().toString();
    }

    @Test
    public void addAccountScreenLogsInAKnownPlayerAndTurnsItsSyncOn()
    {
        Authenticator login = loginAs("Carl M");

        Account account = new Account("Carl M", Authenticator.ACCOUNT_TYPE);
        assertEquals(Arrays.asList(account), Arrays.asList(AccountManager.get(context).getAccountsByType(Authenticator.ACCOUNT_TYPE)));
        // The new account gets automatic sync plus exactly one periodic sync.
        assertTrue(ContentResolver.getSyncAutomatically(account, Authenticator.AUTHORITY));
        assertEquals(1, ContentResolver.getPeriodicSyncs(account, Authenticator.AUTHORITY).size());
        assertTrue(login.isFinishing());
        // A fresh Main picks up the sole account and shows its next match from the site.
        assertEquals("Next match : 10/01 19:00 vs Dirk C", message(startMain()));
    }

    @Test
    public void loginScreenRefusesAnUnknownPlayer()
    {
        Authenticator login = loginAs("Zoe Unknown");

        // Nothing is added when the site refuses the name.
        assertEquals(0, AccountManager.get(context).getAccountsByType(Authenticator.ACCOUNT_TYPE).length);
        assertEquals("Login refused: unknown player or wrong token", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void noAccountToastsOpensTheAddAccountScreenAndTheMessageOpensItToo()
    {
        Main main = startMain();

        assertTrue(ShadowToast.showedToast(main.getString(R.string.no_account_configured)));
        // Starting Main with no account already launches the system add-account screen; the tap
        // launches it again.
        assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(main).getNextStartedActivity().getAction());
        main.findViewById(R.id.message_box).performClick();
        assertEquals(Settings.ACTION_ADD_ACCOUNT, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void settingsListAccountsAndNewAndPickingAnotherClearsTheCache() throws Exception
    {
        Main main = startMainWithAnnAndBobActiveBob();
        File json = new File(main.getCacheDir(), "main.json");
        // Dating the cached JSON to zero lets the test detect a later rewrite by its timestamp.
        json.setLastModified(0);

        shadowOf(main).clickMenuItem(R.id.settings);
        ListPreference accounts = accountList(nextActivity(main, DYPreferences.class));
        // Each device account in order, followed by a New entry.
        assertEquals(Arrays.asList("Ann P", "Bob J", "New"), Arrays.asList(accounts.getEntries()));

        // The process is killed and the settings screen is restored from its saved state
        Bundle state = new Bundle();
        Robolectric.buildActivity(DYPreferences.class).setup().saveInstanceState(state);
        // Clearing the static am field puts the settings class in the state of a fresh process
        // before the restore.
        setStatic(DYPreferences.class, "am", null);
        DYPreferences restored = Robolectric.buildActivity(DYPreferences.class).setup(state).get();
        assertEquals(Arrays.asList("Ann P", "Bob J", "New"), Arrays.asList(accountList(restored).getEntries()));

        // Picking the other account triggers a refetch, after which the message shows the match
        // from the new account's side.
        accounts.setValue("Ann P");
        idle();

        assertTrue(json.lastModified() > 0);
        assertEquals("Next match : 10/01 19:00 vs Bob J", message(main));
    }

    @Test
    public void severalAccountsWithoutAStoredChoiceGiveNoAccount()
    {
        addAccount("Ann P");
        addAccount("Bob J");

        assertNull(DYPreferences.getConfiguredAccountName(context));
    }

    @Test
    public void runCountRisesOncePerStart()
    {
        // The first Main is destroyed at once; its count is read straight from the default
        // preferences file.
        Robolectric.buildActivity(Main.class).setup().destroy();
        assertEquals(1, context.getSharedPreferences(context.getPackageName() + "_preferences", 0).getInt("runCount1", 0));

        Main second = startMain();
        // Reading twice gives the same value, so reading does not raise the count.
        assertEquals(2, DYPreferences.getRunCount(second));
        assertEquals(2, DYPreferences.getRunCount(second));
    }

    @Test
    public void logoLongPressWithOneAccountShowsTheAppInfo()
    {
        addAccount("Bob J");
        Main main = startMain();

        main.findViewById(R.id.img_logo).performLongClick();

        // One account: the long press toasts the version line, then the cache age as the latest
        // toast.
        assertTrue(ShadowToast.showedToast("Version = 1 (1.0) sdk version:35"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Cache last updated"));
    }

    @Test
    public void logoLongPressWithSeveralAccountsSwitchesAndRefreshes()
    {
        Main main = startMainWithAnnAndBobActiveBob();

        main.findViewById(R.id.img_logo).performLongClick();
        idle();

        // Two accounts: the long press makes the other account active and refetches.
        assertEquals("Ann P", PreferenceManager.getDefaultSharedPreferences(context).getString("dyaccount", null));
        assertEquals("Next match : 10/01 19:00 vs Bob J", message(main));
    }
}
