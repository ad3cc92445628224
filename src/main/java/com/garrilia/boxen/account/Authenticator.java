/*
 * Login activity for this account type. A click reads the trimmed name and starts a task for the
 * login page with the name and its token, with this activity registered as the receiver. receive
 * then either shows a refusal or adds the account, turns on its sync and finishes with the account
 * result. The sName field links the two steps, so receive uses the name from the latest click.
 */
package com.garrilia.boxen.account;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garrilia.R;
import com.garrilia.android.util.ContentReceiver;
import com.garrilia.boxen.task.URLTask;
import com.garrilia.util.StringUtil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Login screen: the site is asked whether the name is a known player, and on acceptance the
 * account is added with its sync turned on.
 */
public class Authenticator extends AccountAuthenticatorActivity implements ContentReceiver
{
    /**
     * Has to match the account type the system uses for the authenticator, since the added account
     * carries it.
     */
    public static final String ACCOUNT_TYPE = "com.garrilia.boxen";
    /** Authority of StubContentProvider, as in the manifest and xml/syncadapter */
    public static final String AUTHORITY    = "com.garrilia.boxen.provider";
    /**
     * 3600 seconds, which makes the periodic sync hourly.
     */
    private static final long  SYNC_PERIOD_SECONDS = 60 * 60;

    private String sName = null;

    /**
     * Each click starts a new task; a second click before the answer arrives changes sName for the
     * pending receive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sName = ((EditText) findViewById(R.id.login_name)).getText().toString().trim();
                // Uri.encode keeps spaces and "&" in the name from breaking the query; the token
                // is built from the same trimmed name.
                URLTask task = new URLTask(Authenticator.this, "login.php?method=login&name=" + Uri.encode(sName) + "&token=" + getFullToken(sName), null, "Login OK");
                task.setContentReceiver(Authenticator.this);
                task.execute();
            }
        });
    }

    @Override
    public void receive(String sContent, FetchResult fetchResult, long length, String baseUrl, String urlOrError)
    {
        // Any result other than OK counts as a refusal, and the content argument is put into the
        // message.
        if (fetchResult.equals(FetchResult.OK) == false) {
            Toast.makeText(this, getString(R.string.login_refused, sContent), Toast.LENGTH_LONG).show();
            return;
        }
        Account account = new Account(sName, ACCOUNT_TYPE);
        // Added without a password or extra data; the sync settings below are then set on this
        // account.
        AccountManager.get(this).addAccountExplicitly(account, null, null);
        ContentResolver.setIsSyncable(account, AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
        // Bundle.EMPTY means the periodic sync carries no extras.
        ContentResolver.addPeriodicSync(account, AUTHORITY, Bundle.EMPTY, SYNC_PERIOD_SECONDS);

        Bundle result = new Bundle();
        result.putString(AccountManager.KEY_ACCOUNT_NAME, sName);
        result.putString(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
        // AccountAuthenticatorActivity sends this bundle back to the waiting AccountManager
        // request when the activity finishes.
        setAccountAuthenticatorResult(result);
        setResult(RESULT_OK);
        finish();
    }

    /** The MD5 of the player's name, in hex */
    public static String getToken(String sPlayer)
    {
        try {
            // BigInteger with signum 1 reads the 16 digest bytes as a positive number, and %032x
            // pads it back to 32 hex digits, so a digest starting with a zero byte still gives two
            // leading zeros.
            byte[] md5 = MessageDigest.getInstance("MD5").digest(sPlayer.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, md5));
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required algorithm on every Java platform, so this path is not expected to
            // be reached.
            throw new IllegalStateException(e);
        }
    }

    /** The token of the name, "" for a null or empty name */
    public static String getFullToken(String sName)
    {
        return StringUtil.isEmpty(sName) ? "" : getToken(sName);
    }
}
