/*
 * The two announcement language values, named by lowercase codes.
 */
package com.garrilia.scoreboard.prefs;

public enum AnnouncementLanguage
{
    nl,
    en,
}
