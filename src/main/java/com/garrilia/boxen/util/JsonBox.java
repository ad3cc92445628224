/*
 * Wraps one parsed JSON object of box data and offers typed accessors over its attributes. A
 * single shared instance is cached in static fields and is parsed again from its file only when
 * the file's modification time is newer than the last read. Each accessor looks up the key named
 * by a JsonBoxAttr constant and returns null or a default when the value is missing or has the
 * wrong type, printing the exception only when asked to. Nested objects are wrapped again as new
 * JsonBox instances so the same helpers work on them. Several list accessors keep their first
 * result in instance fields.
 */
package com.garrilia.boxen.util;

import android.util.Log;

import com.garrilia.util.FileUtil;
import com.garrilia.util.ListUtil;
import com.garrilia.util.StringUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonBox
{
    public  static final String                              TAG               = "DYB."  + JsonBox.class.getSimpleName();
    /**
     * Pattern tried first by getDate; the second, ISO-like pattern is built inside getDate.
     */
    private static final String                              YYYYMMDD_HHMMSS   = "yyyyMMdd.HHmmss";
    /**
     * These formatters are static and shared by every instance: sdf_yyyyMMdd reads match dates in
     * getOpponents, sdf_yyyy_MM_dd reads the next interclub date, and sdf_ddMM formats both for
     * display.
     */
    private static final SimpleDateFormat                    sdf_yyyyMMdd      = new SimpleDateFormat("yyyyMMdd");
    public  static final SimpleDateFormat                    sdf_yyyy_MM_dd    = new SimpleDateFormat("yyyy-MM-dd");
    private static final SimpleDateFormat                    sdf_ddMM          = new SimpleDateFormat("dd/MM");

    /**
     * Cached state for the static getInstance methods: the last parsed object, the file it came
     * from, and that file's lastModified in milliseconds at parse time.
     */
    private static JsonBox jsonBoxObject = null;
    private static String sJsonContent   = null;
    private static File   fJson          = null;
    /**
     * 0 means never read, so any existing file counts as newer and is parsed on the next call.
     */
    private static long   lReadWithTimestamp = 0;
    private JSONObject  m_jsonObject = null;

    /**
     * Filled on the first getOpponents call, which also fills sNextMatch, lNextMatches and
     * sNextMatchDate as side effects; once non-null, later calls skip the scan.
     */
    Set<String>         lOpponents = null;
    String              sNextMatch = null;
    /**
     * A TreeSet, so the "time vs opponent" entries come out sorted as strings and repeated entries
     * collapse.
     */
    Set<String>         lNextMatches = new TreeSet<>();
    String              sNextMatchDate = null;
    List<String>        lICPlayers = null;
    List<String>        lBestuursleden = null;
    List<String>        lTrainers = null;

    /**
     * Content that does not start with '{' after trimming leaves m_jsonObject null. Malformed JSON
     * makes the JSONObject constructor throw.
     */
    private JsonBox(String sJsonContent) throws JSONException
    {
        if ( sJsonContent.trim().startsWith("{") == false)
        {
            Log.w(TAG, "Not a json string. Check network connection.");
            return;
        }
        m_jsonObject = new JSONObject(sJsonContent);
    }

    /**
     * @return can be null when any problems occur reading or parsing it.
     */
    public static JsonBox getInstance()
    {
        // Works only after getInstance(File) has set fJson; otherwise it returns null.
        if ( (fJson != null) && fJson.exists())
        {
            return getInstance(fJson);
        }
        return null;
    }

    /**
     * Singleton
     */
    public static JsonBox getInstance(File f)
    {
        if (f != null)
        {
            // Another file is read anew, whatever its modification time.
            if (f.equals(fJson) == false)
            {
                // Resetting the timestamp forces the check below to parse the new file even if it
                // is older than the previous one.
                lReadWithTimestamp = 0;
            }
            fJson = f;
        }
        if ( (fJson != null) && fJson.exists())
        {
            long tsFile = fJson.lastModified();
            // An unchanged file skips parsing and returns the cached jsonBoxObject, so repeated
            // calls are cheap.
            if (tsFile > lReadWithTimestamp)
            {
                try
                {
                    String sJsonContent = FileUtil.readFileAsString(fJson);
                    if ( ! sJsonContent.trim().startsWith("{") )
                    {
                        // probably some error message
                        fJson = null;
                    }
                    else
                    {
                        jsonBoxObject = new JsonBox(sJsonContent);
                        // The timestamp is updated only after a successful parse, so a failed read
                        // is retried on the next call.
                        lReadWithTimestamp = fJson.lastModified();
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, "getInstance", e);
                    e.printStackTrace();
                    // On a read or parse failure the cache and timestamp are left as they were and
                    // the caller gets null.
                    return null;
                }
            }
        }
        if (jsonBoxObject == null)
        {
            // Nothing cached yet: retry through the stored file, which yields null when fJson is
            // null or gone.
            jsonBoxObject = JsonBox.getInstance();
        }
        return jsonBoxObject;
    }

    public String getBox()
    {
        return getString(JsonBoxAttr.box, false);
    }

    public String getSession()
    {
        return getString(JsonBoxAttr.session, true);
    }

    public String getName()
    {
        return getString(JsonBoxAttr.name, false);
    }

    public String getLocation()
    {
        return getString(JsonBoxAttr.location, false);
    }

    public int getAdminLevel()
    {
        // Missing or non-integer adminlevel gives 0.
        return getInt(JsonBoxAttr.adminlevel, false, 0);
    }

    public int getSetUntil()
    {
        // Same value as getNrOfPointsToWinGame, with its default of 15.
        return getNrOfPointsToWinGame();
    }

    public int getNrOfPointsToWinGame()
    {
        return getInt(JsonBoxAttr.NrOfPointsToWinGame, false, 15);
    }

    /**
     * Defaults to 3 when the key is missing.
     */
    public int getNrOfGamesToWinMatch()
    {
        return getInt(JsonBoxAttr.NrOfGamesToWinMatch, false, 3);
    }

    public boolean useHandInHandOutScoring()
    {
        // Missing or non-boolean HandInHandOutScoring gives false.
        return getBoolean(JsonBoxAttr.HandInHandOutScoring, false, false);
    }

    public String getWeekNr()
    {
        return getString(JsonBoxAttr.weeknr, false);
    }

    public String getNextPlayDate()
    {
        return getString(JsonBoxAttr.nextPlayDate, false);
    }

    public int getNumberOfCourts()
    {
        // Unlike most getters here, a missing value prints the error before falling back to 3.
        return getInt(JsonBoxAttr.numberOfCourts, true, 3);
    }

    public String getMatchesFeedURL()
    {
        return getString(JsonBoxAttr.matchesFeedURL, false);
    }

    public String getPlayersFeedURL()
    {
        return getString(JsonBoxAttr.playersFeedURL, false);
    }

    public String getPostMatchResultURL()
    {
        return getString(JsonBoxAttr.postmatchresultURL, false);
    }

    public String getBoxmeester()
    {
        return getString(JsonBoxAttr.boxmeester, true);
    }

    public boolean isInterclubPlayer()
    {
        // True only when the key holds a non-empty string; the value itself is not returned.
        return StringUtil.isNotEmpty(getString(JsonBoxAttr.interclubplayer, false));
    }

    public boolean showInterclubOptions()
    {
        // Defaults to true, so the options show unless the data turns them off.
        return getBoolean(JsonBoxAttr.showintercluboptions, false, true);
    }

    public String getRelatedPlayer()
    {
        return getString(JsonBoxAttr.relatedplayer, false);
    }

    public String getBoxenSite()
    {
        String sName = getName();
        // Builds a relative login path, replacing spaces in the name with '+'. For example, the
        // name "Ann Lee" gives "login.php?name=Ann+Lee&token=". MenuHandler adds the prefix before
        // it and the token after it.
        return "login.php?name="+ sName.replace(' ','+') +"&token=";
    }

    public String getHelpUrl()
    {
        return getString(JsonBoxAttr.helpurl, false);
    }

    public String getVSFRankingKey()
    {
        return getString(JsonBoxAttr.tnpnl_rid_player, false);
    }

    public Date getMTime()
    {
        return getDate(JsonBoxAttr.mtime, false);
    }

    public Date getMTimeResults()
    {
        return getDate(JsonBoxAttr.mtime_results, false);
    }

    public Date getMTimeUnavailabilities()
    {
        return getDate(JsonBoxAttr.mtime_unavailability, false);
    }

    public Date getMTimeSlots()
    {
        return getDate(JsonBoxAttr.mtime_slots, false);
    }

    public JSONArray getMenu()
    {
        return getArray(JsonBoxAttr.menu, false);
    }

    public JSONObject getIcons()
    {
        try
        {
            // "icons" is a literal key with no JsonBoxAttr constant; null when it is absent or not
            // an object.
            return m_jsonObject.getJSONObject("icons");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public String getUrl(String name)
    {
        try
        {
            // Reads any top-level key as a string, so it is not limited to JsonBoxAttr names; null
            // when absent.
            return m_jsonObject.getString(name);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    public List<String> getSquoreFeedNames()
    {
        List<String> lFeedNames = new ArrayList<String>();
        try
        {
            // If an element fails, the loop stops and the names read so far are returned.
            JSONArray jsonArray = m_jsonObject.getJSONArray(JsonBoxAttr.squoreFeedNames.toString());
            for(int i=0; i<jsonArray.length(); i++)
            {
                String jsonString = jsonArray.getString(i);
                lFeedNames.add(jsonString);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return lFeedNames;
    }

    public List<String> getOpponents()
    {
        // Later calls return a fresh sorted copy of the stored set, so callers can change the list
        // without affecting it.
        if ( lOpponents != null ) { return new ArrayList<String>(lOpponents); }
        lOpponents = new TreeSet<String>();

        try
        {
            JSONArray jsonArray = m_jsonObject.optJSONArray(JsonBoxAttr.matches.toString());
            if (jsonArray == null)
            {
                // No matches array gives null here, but lOpponents is already an empty set, so the
                // next call returns an empty list instead.
                return null;
            }
            for (int i = 0; i<jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject != null)
                {
                    String sOpponent = jsonObject.getString(JsonBoxAttr.opponent.toString());
                    lOpponents.add(sOpponent);
                    // Each match is wrapped again so that getString, with its null-on-missing
                    // handling, can be used on it.
                    JsonBox m = new JsonBox(jsonObject.toString());
                    String sResult = m.getString(JsonBoxAttr.result,false);
                    // Only matches without a result count toward the next match.
                    if (StringUtil.isEmpty(sResult) )
                    {
                        String sDate = m.getString(JsonBoxAttr.date, true);
                        String sTime = m.getString(JsonBoxAttr.time, true);
                        // The first unplayed match in array order fixes the next-match date; later
                        // unplayed matches are added only if they share that exact date string.
                        if (sNextMatchDate == null)
                        {
                            lNextMatches.add(sTime + " vs " + sOpponent);
                            Date d = sdf_yyyyMMdd.parse(sDate);
                            sNextMatch = sdf_ddMM.format(d) + " " + sTime + " vs " + sOpponent;
                            sNextMatchDate = sDate;
                        }
                        else if (sDate.equals(sNextMatchDate) )
                        {
                            lNextMatches.add(sTime + " vs " + sOpponent);
                            // The first 6 characters are the "dd/MM " prefix. For example, "03/05
                            // 19:00 vs A" plus a second match at 20:00 against B becomes "03/05
                            // 19:00 vs A, 20:00 vs B".
                            sNextMatch = sNextMatch.substring(0, 6) + ListUtil.join(lNextMatches, ", ");
                        }

                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure ends the scan; the opponents and next-match data gathered so far are
            // kept.
            e.printStackTrace();
        }
        return new ArrayList<String>(lOpponents);
    }

    public List<String> getInterclubPlayers()
    {
        // Returns the same cached list object each time, so changes by a caller show up in later
        // calls.
        if ( lICPlayers != null ) { return lICPlayers; }
        // The cache is set before reading, so a missing or failing array leaves an empty or
        // partial list that is never read again.
        lICPlayers = new ArrayList<String>();
        try
        {
            JSONArray jsonArray = m_jsonObject.getJSONArray(JsonBoxAttr.interclubplayers.toString());
            for(int i=0; i<jsonArray.length(); i++)
            {
                String sPlayer = jsonArray.getString(i);
                lICPlayers.add(sPlayer);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return lICPlayers;
    }

    public List<String> getBestuursLeden()
    {
        if ( lBestuursleden != null ) { return lBestuursleden; }
        lBestuursleden = new ArrayList<String>();
        try
        {
            JSONArray jsonArray = m_jsonObject.getJSONArray(JsonBoxAttr.bestuursleden.toString());
            for(int i=0; i<jsonArray.length(); i++)
            {
                String sPerson = jsonArray.getString(i);
                lBestuursleden.add(sPerson);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return lBestuursleden;
    }

    public List<String> getTrainers()
    {
        if ( lTrainers != null ) { return lTrainers; }
        lTrainers = new ArrayList<String>();
        try
        {
            JSONArray jsonArray = m_jsonObject.getJSONArray(JsonBoxAttr.trainers.toString());
            for(int i=0; i<jsonArray.length(); i++)
            {
                String sPerson = jsonArray.getString(i);
                lTrainers.add(sPerson);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return lTrainers;
    }

    public String getNextMatch()
    {
        if (sNextMatch == null)
        {
            // getOpponents fills sNextMatch as a side effect; the result stays null when no
            // unplayed match exists.
            getOpponents();
        }
        return sNextMatch;
    }

    public String getNextIC()
    {
        // A missing nexticmatch object gives "", while a missing date gives null, so callers can
        // tell the two cases apart.
        JsonBox nexticmatch = getObject(JsonBoxAttr.nexticmatch, false);
        if (nexticmatch == null)
        {
            return "";
        }
        String sDate = nexticmatch.getString(JsonBoxAttr.date, false);
        if (StringUtil.isEmpty(sDate))
        {
            return null;
        }
        String sTime = nexticmatch.getString(JsonBoxAttr.time, true);
        String sHomeAway = nexticmatch.getString(JsonBoxAttr.homeaway, true);
        String sOpponent = nexticmatch.getString(JsonBoxAttr.opponent, true);
        try
        {
            // A date in yyyy-MM-dd form is shown as dd/MM; if it does not parse, the raw string is
            // kept.
            Date d = sdf_yyyy_MM_dd.parse(sDate);
            sDate = sdf_ddMM.format(d);
        }
        catch (ParseException e)
        {
        }
        // A homeaway value other than exactly "home", including null, is shown as "uit". A missing
        // time or opponent shows as the text "null".
        return sDate +" "+ sTime +" "+ ("home".equals(sHomeAway) ? "thuis":"uit") +" vs "+ sOpponent;
    }

    public Set<String> getPlayers()
    {
        List<String> lPlayers = new ArrayList<String>();
        JsonBox players = getObject(JsonBoxAttr.players, false);
        if (players != null)
        {
            // The player names are the keys of the players object; the TreeSet below sorts them.
            Iterator keys = players.keys();
            while (keys.hasNext())
            {
                String sPlayer = String.valueOf(keys.next());
                lPlayers.add(sPlayer);
            }
        }
        return new TreeSet<String>(lPlayers);
    }

    TreeSet<String> m_lSlots = null;
    TreeSet<String> m_lWeeks = null;
    public Set<String> getWeeks()
    {
        // getSlots fills m_lWeeks as a side effect, which is why it is called first.
        this.getSlots(); // trigger extraction
        return m_lWeeks;
    }

    public Set<String> getSlots()
    {
        // Both sets are computed once; later calls return the same cached instances.
        if (m_lSlots != null) return m_lSlots;

        List<String> lSlotNames = new ArrayList<String>();
        List<String> lWeeknrs   = new ArrayList<String>();
        JsonBox slots = getObject(JsonBoxAttr.slots, true);
        if (slots != null)
        {
            Iterator keys = slots.keys();
            while (keys.hasNext())
            {
                String sSlotName = String.valueOf(keys.next());
                lSlotNames.add(sSlotName);

                // The week is the part of a slot key before its first '-'. For example, "12-3"
                // gives "12". A key without '-' makes substring throw.
                String sWeekNr = sSlotName.substring(0, sSlotName.indexOf('-'));
                lWeeknrs.add(sWeekNr);
            }
        }
        m_lSlots = new TreeSet<String>(lSlotNames);
        m_lWeeks = new TreeSet<String>(lWeeknrs);
        return m_lSlots;
    }

    /**
     * Lists entries of allmatches that pass every non-null filter. The map key is the display text
     * "slot desc [result]" and the value is the slot key, in a TreeMap sorted by display text.
     */
    public Map<String, String> getAllMatches(String sfilter, String sfilterWeek, String filterSlot, boolean bWithoutResultOnly)
    {
        Map<String, String> mAllMatches = new TreeMap<String, String>();
        JsonBox allmatches = getObject(JsonBoxAttr.allmatches, false);
        if (allmatches == null)
        {
            return mAllMatches;
        }
        Iterator keys = allmatches.keys();
        while (keys.hasNext())
        {
            String sSlotName = String.valueOf(keys.next());
            JsonBox j = allmatches.getObject(sSlotName, true);
            String sDesc = j.getString(JsonBoxAttr.desc, true);
            // A null filter turns that check off. With sfilter set, an entry without desc is
            // skipped.
            if (sfilter != null && (sDesc == null || sDesc.contains(sfilter) == false))
            {
                continue;
            }
            if (sfilterWeek != null && sSlotName.startsWith(sfilterWeek + "-") == false)
            {
                continue;
            }
            // Parses allmatches again for each key via getSlotAndResult, which is extra work per
            // entry.
            String[] slotAndResult = getSlotAndResult(sSlotName);
            String slot     = slotAndResult[0];
            String result   = slotAndResult[1];
            if ( (bWithoutResultOnly == true) && StringUtil.isNotEmpty(result))
            {
                continue;
            }
            // filterSlot is matched against the slot field, not the key, and needs a following
            // '-'.
            if (filterSlot != null && slot.startsWith(filterSlot + "-") == false)
            {
                continue;
            }
            String sMatch = slot +" "+ sDesc;
            if (StringUtil.isNotEmpty(result))
            {
                sMatch += " "+ result;
            }
            // Two entries with the same display text keep only the slot key of the last one seen.
            mAllMatches.put(sMatch, sSlotName);
        }
        return mAllMatches;
    }

    public List<ICMatch> getAllInterclubMatches()
    {
        List<ICMatch> lICM = new ArrayList<>();
        try
        {
            // A missing array or a bad element stops reading; the matches built so far are
            // returned.
            JSONArray jsonArray = m_jsonObject.getJSONArray(JsonBoxAttr.allInterclubMatches.toString());
            for(int i=0; i<jsonArray.length(); i++)
            {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ICMatch m = new ICMatch(jsonObject);
                lICM.add( m );
            }
        }
        catch (JSONException e) { e.printStackTrace(); }
        return lICM;
    }

    /**
     * Always returns two elements, slot then result; both are null when allmatches or that key is
     * missing.
     */
    public String[] getSlotAndResult(String sSlotName)
    {
        JsonBox allmatches = getObject(JsonBoxAttr.allmatches, false);
        if (allmatches != null)
        {
            JsonBox j = allmatches.getObject(sSlotName, true);
            if (j != null)
            {
                String sSlot    = j.getString(JsonBoxAttr.slot, false);
                String sResult = j.getString(JsonBoxAttr.result, false);
                return new String[]{sSlot, sResult};
            }
        }
        return new String[]{null, null};
    }

    public List<String> getPossibleResults()
    {
        List<String> lResults = new ArrayList<>();

        try
        {
            JSONArray jsonArray = m_jsonObject.getJSONArray(JsonBoxAttr.results.toString());
            for(int i=0; i<jsonArray.length(); i++)
            {
                String jsonString = jsonArray.getString(i);
                lResults.add(jsonString);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return lResults;
    }

    public String getPlayerPhoneNr(String sPlayername)
    {
        // A missing players object is reported; an unknown player name just gives null.
        JsonBox players = getObject(JsonBoxAttr.players, true);
        if (players == null) { return null; }
        JsonBox jsonPlayer = players.getObject(sPlayername, false);
        if (jsonPlayer == null)
        {
            return null;
        }
        return jsonPlayer.getString(JsonBoxAttr.tel, true);
    }
    public String getPlayerEmail(String sPlayername)
    {
        JsonBox players = getObject(JsonBoxAttr.players, true);
        if (players == null) { return null; }
        JsonBox jsonPlayer = players.getObject(sPlayername, false);
        if (jsonPlayer == null)
        {
            return null;
        }
        return jsonPlayer.getString(JsonBoxAttr.email, true);
    }

    public Object opt(String key)
    {
        return m_jsonObject.opt(key);
    }

    /**
     * Constant names are the JSON keys themselves, read through toString or valueOf, so renaming a
     * constant changes which key is read.
     */
    public enum JsonBoxAttr
    {
        name,
        mtime,
          mtime_slots,
          mtime_results,
          mtime_unavailability,
        adminlevel,
        vsf_nr,
        tnpnl_rid_player,
        tnpnl_vsf_player,
        showintercluboptions,

        interclubplayer, interclubplayers, bestuursleden, trainers, allInterclubMatches,
          home,away,weekday, nexticmatch, homeaway,

        relatedplayer,

        session,

        box,
        matches,
          opponent,
        slot,
        result,
        location,

        players,
          tel,
          email,

        slots,
          week,
          date, time,
          court,

        NrOfPointsToWinGame,
        NrOfGamesToWinMatch,
        HandInHandOutScoring,
        results,

        playersFeedURL,
        matchesFeedURL,
        postmatchresultURL,
        squoreFeedNames,

        boxmeester,

        // slot assignment in the form of a 'flat' map
        allmatches,
          desc,

        weeknr,
        nextPlayDate,
        numberOfCourts,
        helpurl,

        menu,
    }

    /**
     * Returns null on any JSONException, so a null result cannot tell a missing key apart from an
     * unreadable value.
     */
    public String getString(JsonBoxAttr attr, boolean reportError)
    {
        String field = String.valueOf(attr);
        try
        {
            return m_jsonObject.getString(field);
        }
        catch (JSONException e)
        {
            if (reportError)
                e.printStackTrace();
            return null;
        }
    }

    private Date getDate(JsonBoxAttr attr, boolean reportError)
    {
        String field = String.valueOf(attr);
        try
        {
            // regardless of the 'mode' to report or not for attr, we get the value to be null when the attribute is not available
            String sDate = reportError ? m_jsonObject.getString(field) : m_jsonObject.optString(field);
            if (StringUtil.isEmpty(sDate))
            {
                return null;
            }
            // A value in neither form makes the second parse throw; the outer catch turns that
            // into null.
            SimpleDateFormat sdf_1 = new SimpleDateFormat(YYYYMMDD_HHMMSS);
            try
            {
                return sdf_1.parse(sDate);
            }
            catch (ParseException pe)
            {
                // check other possible format for this attribute
                SimpleDateFormat sdf_2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                return sdf_2.parse(sDate);
            }
        }
        catch (Exception e)
        {
            if (reportError)
                e.printStackTrace();
            return null;
        }
    }

    private int getInt(JsonBoxAttr attr, boolean reportError, int iDefault)
    {
        String field = String.valueOf(attr);
        try
        {
            // Missing or non-numeric values give iDefault.
            return m_jsonObject.getInt(field);
        }
        catch (JSONException e)
        {
            if (reportError)
            {
                System.err.println("Could not retrieve json attr " + attr);
                e.printStackTrace();
            }
        }
        return iDefault;
    }

    private boolean getBoolean(JsonBoxAttr attr, boolean reportError, boolean bDefault)
    {
        String field = String.valueOf(attr);
        try
        {
            return m_jsonObject.getBoolean(field);
        }
        catch (JSONException e)
        {
            if (reportError)
            {
                System.err.println("Could not retrieve json attr " + attr);
                e.printStackTrace();
            }
        }
        return bDefault;
    }

    private JsonBox getObject(Object attr, boolean reportError)
    {
        // Accepts any Object so callers can pass either a JsonBoxAttr or a raw key such as a slot
        // or player name.
        String field = String.valueOf(attr);
        try
        {
            JSONObject j = m_jsonObject.getJSONObject(field);
            // Serialising and parsing again gives a separate JsonBox over a copy of the nested
            // object.
            return new JsonBox(j.toString());
        }
        catch (JSONException e)
        {
            if (reportError)
            {
                e.printStackTrace();
            }
            return null;
        }
    }
    private JSONArray getArray(Object attr, boolean reportError)
    {
        String field = String.valueOf(attr);
        try
        {
            return m_jsonObject.getJSONArray(field);
        }
        catch (JSONException e)
        {
            if (reportError)
            {
                e.printStackTrace();
            }
            return null;
        }
    }

    private Iterator keys()
    {
        // Used to walk the keys of nested objects such as players, slots and allmatches.
        return m_jsonObject.keys();
    }

    public String toString()
    {
        return m_jsonObject.toString();
    }

    public static class ICMatch
    {
        public String date = null;
        public String time = null;
        public String weekday = null;
        public String home = null;
        public String away = null;

        /**
         * All five keys are required; if any is missing the constructor throws, and
         * getAllInterclubMatches stops there.
         */
        ICMatch(JSONObject jsonObject) throws JSONException
        {
            this.date    = jsonObject.getString(JsonBoxAttr.date.toString());
            this.time    = jsonObject.getString(JsonBoxAttr.time.toString());
            this.weekday = jsonObject.getString(JsonBoxAttr.weekday.toString());
            this.home    = jsonObject.getString(JsonBoxAttr.home.toString());
            this.away    = jsonObject.getString(JsonBoxAttr.away.toString());
        }
    }
}
