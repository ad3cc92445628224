/*
 * Checks that a cached main.json lacking most fields still gives the next interclub line and the
 * player's match list, and that a match without a description is left out of that list.
 */
package com.garrilia.boxen.util;

import static org.junit.Assert.assertEquals;

import com.garrilia.boxen.SiteTestBase;
import com.garrilia.util.FileUtil;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class JsonBoxTest extends SiteTestBase
{
    @Test
    public void fieldsMissingFromTheBoxDataLeaveTheNextInterclubAndTheFilteredMatchesWhole() throws Exception
    {
        File json = new File(context.getCacheDir(), "main.json");
        FileUtil.writeTo(json, "{ \"nexticmatch\": { \"date\": \"2030-01-05\", \"time\": \"14:00\", \"opponent\": \"Riverside 2\" },"
                             + "  \"allmatches\": { \"1-m1\": { \"slot\": \"1-19:00-1\", \"desc\": \"Ann P vs Bob J\", \"result\": \"\" },"
                             + "                    \"1-m2\": { \"slot\": \"1-19:00-2\", \"result\": \"\" } } }");
        JsonBox jsonBox = JsonBox.getInstance(json);

        // The date 2030-01-05 becomes day/month 05/01 followed by the time. With no homeaway field
        // given, the expected text uses "uit", then the opponent.
        assertEquals("05/01 14:00 uit vs Riverside 2", jsonBox.getNextIC());
        // Only the first match has a desc, so only its key, the slot plus the description, is
        // expected. The second match, which has no desc, must be skipped rather than break the
        // listing.
        assertEquals(Arrays.asList("1-19:00-1 Ann P vs Bob J"), new ArrayList<>(jsonBox.getAllMatches("Bob J", null, null, false).keySet()));
    }
}
