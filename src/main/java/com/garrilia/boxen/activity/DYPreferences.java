/*
 * Hosts the settings screen and static helpers that read the account, base URL, run count and
 * highlight players from the default shared preferences. onCreate stores an AccountManager in a
 * static field and then puts SettingsFragment on screen. The fragment fills the account list from
 * accounts of type "com.garrilia.boxen" and adds a "new" entry. While the activity is resumed,
 * SPChange handles changes to that list: the "new" entry restores the previous account and opens
 * the system add-account screen, and a real account clears cached json and html files. The static
 * m_addAccountInitiated flag is shared by getConfiguredAccountName, SPChange and
 * SettingsFragment.onResume, so the list is rebuilt after returning from add-account.
 */
package com.garrilia.boxen.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garrilia.R;
import com.garrilia.boxen.pref.PreferenceKeys;
import com.garrilia.boxen.pref.PreferenceValues;
import com.garrilia.boxen.util.JsonBox;
import com.garrilia.util.ListUtil;
import com.garrilia.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DYPreferences extends AppCompatActivity {

    /**
     * Set when the add-account screen has been launched, by getConfiguredAccountName or by
     * SPChange. While it is true, getConfiguredAccountName will not launch that screen again.
     * SettingsFragment.onResume rebuilds the account list and clears it.
     */
    private static       boolean        m_addAccountInitiated = false;

    /**
     * Assigned in onCreate before super.onCreate, which creates a fragment restored from saved
     * state, and read by SettingsFragment.initAccountPreferences.
     */
    private static       AccountManager am                    = null;
    /**
     * Account resolved when the account list was last built. SPChange writes it back when the user
     * picks the "new" entry, so that label does not stay stored as the active account.
     */
    private static       String         m_sLastActiveAccount  = null;

    public  static final String         preferences_file      = "com.garrilia.boxen.preferences";
    public  static final String         cache_last_update_time= "Cache last update time";


    private SettingsFragment  settingsFragment = new SettingsFragment();
    private SPChange          spChange         = new SPChange();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        am = AccountManager.get(this);
        super.onCreate(savedInstanceState);

        // Replace main container with the settings fragment
        FragmentManager  fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // android.R.id.content is the activity's root content view, so the fragment fills the
        // whole screen without a layout file of its own.
        ft.replace(android.R.id.content, settingsFragment);
        ft.commit();
    }

    /**
     * Falls back to Main.BASE_URL_DEFAULT when the baseUrl key has never been stored.
     */
    public static String getBaseUrl(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(PreferenceKeys.baseUrl.toString(), Main.BASE_URL_DEFAULT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener is registered only between onResume and onPause, so preference writes made
        // while this screen is not in front do not reach SPChange.
        settingsFragment.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(spChange);
    }

    @Override
    protected void onPause() {
        super.onPause();
        settingsFragment.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener( spChange );
    }

    public static int getRunCount(Context context) {
        // The key is the runCount key with the app version code appended, so each version code
        // keeps its own count.
        return PreferenceValues.getRunCount(context, PreferenceKeys.runCount.toString() + PreferenceValues.getAppVersionCode(context));
    }

    /**
     * Time in milliseconds of the last "no account" toast. It is static, so the throttle holds
     * across calls and contexts, and its initial 0 lets the first toast through.
     */
    private static long lLastToast = 0;
    /**
     * Returns the only account when exactly one exists, or the stored dyaccount value when there
     * are several and it names one of them. In every other case it returns null. With no account
     * at all it may also warn and prompt the user, as handled below.
     */
    public static String getConfiguredAccountName(Context context) {
        List<String> possibleAccounts = getPossibleAccounts(context);
        int iSize = ListUtil.size(possibleAccounts);
        String sAccountName = null;
        if (iSize == 0) {
            int runCount = getRunCount(context);
            // Warns only during the first runs (run count 0 to 5), and at most once per 5 seconds.
            // For example, calls at 0 ms and 3000 ms show one toast, and a call at 6000 ms shows a
            // second.
            if ( runCount < 6) {
                try {
                    long lNow = System.currentTimeMillis();
                    long lDiff = lNow - lLastToast;
                    if (lDiff>5000) {
                        Toast toast = Toast.makeText(context, R.string.no_account_configured, Toast.LENGTH_LONG);
                        toast.show();

                        lLastToast = System.currentTimeMillis();
                    } else {
                        // do not show toast too frequently
                    }
                }
                catch (Throwable t) {
                    // showing the toast may fail, e.g. if the context is no longer valid
                }
            }
            // Launches add-account only when not called from WebViewActivity, only on run count 0
            // or 1, and only once until SettingsFragment.onResume clears the flag.
            if (! (context instanceof WebViewActivity) ) {
                if (runCount <= 1) {
                    if ( ! m_addAccountInitiated ) {
                        m_addAccountInitiated = true;
                        Intent intent = new Intent(Settings.ACTION_ADD_ACCOUNT);
                        context.startActivity(intent);
                    }
                }
            }
        } else {
            if (possibleAccounts.size() > 1) {
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                String sActiveAccount = sharedPreferences.getString(PreferenceKeys.dyaccount.toString(), null);
                // A stored name that is missing or no longer among the accounts gives null rather
                // than a fallback. For example, accounts [a, b] with stored "c" return null.
                if (possibleAccounts.contains(sActiveAccount)) {
                    sAccountName = sActiveAccount;
                }
            } else {
                sAccountName = possibleAccounts.get(0);
            }
        }
        return sAccountName;
    }

    /**
     * Account names in the order AccountManager returns them. The list is empty when there are no
     * accounts of this type.
     */
    public static List<String> getPossibleAccounts(Context context) {
        AccountManager  am   = AccountManager.get(context);
        Account[] accounts   = am.getAccountsByType("com.garrilia.boxen");

        List<String> lAccounts = new ArrayList<String>();
        for(int i=0; i< ListUtil.length(accounts); i++) {
            Account account = accounts[i];
            String sName = account.name;
            lAccounts.add(sName);
        }
        return lAccounts;
    }

    /**
     * Builds the set of players to highlight: the given player if it is non-empty, plus a
     * comma-separated list. That list comes from the highlightPlayers preference, or from
     * JsonBox's related player when the preference is missing or empty.
     */
    public static Set<String> getPlayersToHighlight(String player, Context context) {
        Set<String> sPlayers = new HashSet<String>();
        if (StringUtil.isNotEmpty(player)) {
            sPlayers.add(player);
        }
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        JsonBox           jsonBox           = JsonBox.getInstance();
        String sRelatedPlayer               = (jsonBox==null)?null:jsonBox.getRelatedPlayer();
        String sHighlightPlayers_Pref       = sharedPreferences.getString(PreferenceKeys.highlightPlayers.toString(), sRelatedPlayer);
        // An empty string stored in the preference also falls back to the related player, not only
        // a missing key.
        sRelatedPlayer                      = StringUtil.isEmpty(sHighlightPlayers_Pref)?sRelatedPlayer:sHighlightPlayers_Pref;
        if (StringUtil.isNotEmpty(sRelatedPlayer)) {
            // The split drops whitespace around each comma: "Ann , Bob,Cy" gives Ann, Bob and Cy.
            // The set keeps a name only once, even if it is both the given player and in the list.
            String[] asRelatedPlayer = sRelatedPlayer.split("[\\s]*,[\\s]*");
            for (String p : asRelatedPlayer) {
                sPlayers.add(p);
            }
        }
        return sPlayers;
    }

    public static boolean setActiveAccount(String sAccount, Context context) {
        // Writing dyaccount while the settings screen is resumed can fire SPChange again with the
        // new value.
        return PreferenceValues.setString(PreferenceKeys.dyaccount.toString(), sAccount, context);
    }

    /**
     * Loads R.xml.preferences and fills the dyaccount list preference. It refills the list on
     * resume only after an add-account screen was opened.
     */
    public static class SettingsFragment extends PreferenceFragment  {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            Preference dyaccount = findPreference(PreferenceKeys.dyaccount.toString());
            initAccountPreferences((ListPreference) dyaccount);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Rebuilds only after add-account was launched, so a newly added account shows up.
            // Clearing the flag stops later resumes from rebuilding.
            if (m_addAccountInitiated) {
                Preference     dyaccount = findPreference(PreferenceKeys.dyaccount.toString());
                initAccountPreferences((ListPreference) dyaccount);
                m_addAccountInitiated = false;
            }
        }

        /**
         * Entries and entry values are the same strings, so the stored preference holds either an
         * account name or the "new" label. For example, accounts a and b give [a, b, new], and no
         * accounts give [new]. Returns early when the preference is not in the XML.
         */
        private void initAccountPreferences(ListPreference listPreference) {
            if (listPreference==null) {
                return;
            }
            Account[]  accounts       = am.getAccountsByType("com.garrilia.boxen");
            // Account count is never negative, so this is always one slot per account plus one for
            // the "new" label.
            CharSequence[] accArray = new CharSequence[Math.max(accounts.length+1,1)];
            if ( ListUtil.length(accounts)==0) {
                accArray[0] = getString(R.string.uc_new);
            } else {
                for (int i = 0; i < accounts.length; i++) {
                    String name = accounts[i].name;
                    accArray[i] = name;
                }
                // Remembers the currently resolved account before the user can pick "new", so
                // SPChange can put it back.
                m_sLastActiveAccount = getConfiguredAccountName(getActivity());
                accArray[accArray.length-1] = getString(R.string.uc_new);
            }

            listPreference.setEntries(accArray);
            listPreference.setEntryValues(accArray);

            if (ListUtil.length(accounts)!=0) {
                // With no accounts, no default is set, because the only entry is the "new" label.
                listPreference.setDefaultValue(accArray[0]);
            }
            // Returns true in every case, so each selected value is stored and reaches SPChange.
            listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    boolean changed = preference.getKey().equals(PreferenceKeys.dyaccount.toString());
                    changed        |= preference.getKey().equals(PreferenceKeys.baseUrl.toString());
                    changed        |= preference.getKey().equals(PreferenceKeys.highlightPlayers.toString());
                    return true;
                }
            });
        }
    }

    /**
     * Inner, non-static class, so it can use getString and DYPreferences.this. It reacts only to
     * the dyaccount key.
     */
    private class SPChange implements SharedPreferences.OnSharedPreferenceChangeListener
    {
        @Override
        public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key)
        {
            if (key.equals(PreferenceKeys.dyaccount.toString())) {
                String sAccountName = sharedPreferences.getString(key, "");
                // Compares against the localized "new" label because that label is stored as the
                // entry's value. The previous account is restored first, and the flag is set so
                // the fragment reloads the list on return.
                if (getString(R.string.uc_new).equals(sAccountName)) {
                    if (StringUtil.isNotEmpty(m_sLastActiveAccount)) {
                        setActiveAccount(m_sLastActiveAccount, DYPreferences.this);
                    }
                    m_addAccountInitiated = true;
                    Main.mainActivity.startActivity( new Intent(Settings.ACTION_ADD_ACCOUNT) );
                } else {
                    // Any real account choice clears cached files whose names end in .json or
                    // .html, so content is fetched again.
                    Main.mainActivity.clearCache(".*\\.(json|html)");
                }
            }
        }
    }
}
