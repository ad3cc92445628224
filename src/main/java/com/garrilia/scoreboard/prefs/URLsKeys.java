/*
 * Keys that alternate with values in the list Glue sends.
 */
package com.garrilia.scoreboard.prefs;

public enum URLsKeys
{
    Name,
    FeedMatches,
}
