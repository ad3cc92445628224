/*
 * Startup actions; Glue sends the chosen one as its name.
 */
package com.garrilia.scoreboard.prefs;

public enum StartupAction
{
    SelectFeedMatch,
}
