/*
 * Names the stored preference keys; two also label permission requests.
 */
package com.garrilia.boxen.pref;

public enum PreferenceKeys {
    dyaccount,
    highlightPlayers,
    baseUrl,
    runCount,
    //----------------------------------------------------
    callClubMembers,
    clubMembersToContactToFile,
    ;

}
