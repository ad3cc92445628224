/*
 * Each public start method collects values as intent extras and passes them to start. start asks
 * the package manager for the launch intent of PACKAGE, adds the extras and starts it, or shows a
 * toast and returns false when no launch intent exists. The boolean result tells the caller
 * whether the app was started.
 */
package com.garrilia.scoreboard;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.garrilia.scoreboard.prefs.StartupAction;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the scoreboard app (another program, package com.garrilia.scoreboard) with the given
 * values as extras; shows the install message when it is not installed.
 */
public class Glue
{
    public static final String PACKAGE = "com.garrilia.scoreboard";

    private final Context context;
    private final String  sInstallMessage;

    public Glue(Context context, String sInstallMessage)
    {
        this.context         = context;
        this.sInstallMessage = sInstallMessage;
    }

    /**
     * Launches with no extras.
     */
    public boolean startSquoreBoard()
    {
        return start(null);
    }

    /**
     * Every value goes in under a fixed extra name, and null strings are passed as null extras.
     * startupAction is sent as its name text, so a null action arrives as the string "null".
     */
    public boolean startSquoreBoard(String sFeedName, String sMatchesUrl, String sPlayersUrl, String sPostResultUrl,
                                    String sPostDataPreference, String sRefereeKey, String sPlayerName, String sLocation,
                                    int iPointsToWinGame, int iGamesToWinMatch, boolean bHandInHandOut,
                                    String sEmailResultCaption, String sSmsResultCaption, String sPostResultCaption,
                                    String sCallerPackage, String sBoxmasterPhone, String sBoxmasterEmail, String sAdditional,
                                    StartupAction startupAction)
    {
        Intent extras = new Intent();
        extras.putExtra("FeedName"          , sFeedName);
        extras.putExtra("FeedMatches"       , sMatchesUrl);
        extras.putExtra("FeedPlayers"       , sPlayersUrl);
        extras.putExtra("PostResult"        , sPostResultUrl);
        extras.putExtra("PostDataPreference", sPostDataPreference);
        extras.putExtra("RefereeKey"        , sRefereeKey);
        extras.putExtra("PlayerName"        , sPlayerName);
        extras.putExtra("Location"          , sLocation);
        extras.putExtra("PointsToWinGame"   , iPointsToWinGame);
        extras.putExtra("GamesToWinMatch"   , iGamesToWinMatch);
        extras.putExtra("HandInHandOut"     , bHandInHandOut);
        extras.putExtra("EmailResultCaption", sEmailResultCaption);
        extras.putExtra("SmsResultCaption"  , sSmsResultCaption);
        extras.putExtra("PostResultCaption" , sPostResultCaption);
        extras.putExtra("CallerPackage"     , sCallerPackage);
        extras.putExtra("BoxmasterPhone"    , sBoxmasterPhone);
        extras.putExtra("BoxmasterEmail"    , sBoxmasterEmail);
        extras.putExtra("Additional"        , sAdditional);
        extras.putExtra("StartupAction"     , String.valueOf(startupAction));
        return start(extras);
    }

    /** lNameFeedPairs: Name, name, FeedMatches, url, ... */
    public boolean startSquoreBoardForOfficialMatches(List<String> lNameFeedPairs, String sPlayerName)
    {
        Intent extras = new Intent();
        // putStringArrayListExtra needs an ArrayList, so the list is copied; its entries alternate
        // between a key (Name, FeedMatches) and a value.
        extras.putStringArrayListExtra("URLs", new ArrayList<>(lNameFeedPairs));
        extras.putExtra("PlayerName", sPlayerName);
        return start(extras);
    }

    private boolean start(Intent extras)
    {
        // Null when the package is not installed or has no launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE);
        if (intent == null) {
            // Without an install message, the package name with a fixed note is shown instead.
            String sMsg = (sInstallMessage == null) ? PACKAGE + " is not installed" : sInstallMessage;
            Toast.makeText(context, sMsg, Toast.LENGTH_LONG).show();
            return false;
        }
        if (extras != null) {
            // Copies the extras from the holder intent into the launch intent.
            intent.putExtras(extras);
        }
        context.startActivity(intent);
        return true;
    }
}
