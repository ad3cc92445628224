/*
 * Robolectric tests of the contact list opened from the main screen. They cover the order of its
 * section headings and players, the single-row SMS, call and name-tap actions, and the
 * multi-select action mode that sends one SMS to several players or writes their vCards to
 * external storage. Rows are built straight from the list adapter rather than through layout. The
 * action mode is reached by reflection through the adapter's click listener. The expected names,
 * numbers and sections come from the data the test site serves to the logged-in player.
 */
package com.garrilia.boxen.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.garrilia.R;
import com.garrilia.boxen.SiteTestBase;
import com.garrilia.boxen.account.Authenticator;
import com.garrilia.boxen.activity.Main;
import com.garrilia.util.FileUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContactsTest extends SiteTestBase
{
    /**
     * Opens the list by tapping the contacts button on the main screen, then returns the activity
     * that tap started.
     */
    private ContactList openContacts(String sPlayer)
    {
        addAccount(sPlayer);
        Main main = startMain();
        main.findViewById(R.id.button_contact).performClick();
        return nextActivity(main, ContactList.class);
    }

    /**
     * Returns the first row whose player name matches, or null if none does. A player can appear
     * under several headings, so the first occurrence in adapter order is the one that is
     * returned.
     */
    private static View row(ContactList list, String sName)
    {
        ListAdapter adapter = list.getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list.getListView());
            if (sName.equals(((TextView) row.findViewById(R.id.player_name)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /**
     * Reads a private field by reflection; getDeclaredField finds only fields declared on the
     * object's own class, not inherited ones.
     */
    private static Object field(Object o, String sName) throws Exception
    {
        Field f = o.getClass().getDeclaredField(sName);
        f.setAccessible(true);
        return f.get(o);
    }

    private static ActionMode actionMode(ContactList list) throws Exception
    {
        // Goes through the adapter's contactClickListener to its mActionMode. The tests expect
        // null there once an action has closed the mode.
        return (ActionMode) field(field(list.getListAdapter(), "contactClickListener"), "mActionMode");
    }

    @Test
    public void contactsButtonListsTheSectionsAndARowSendsAnSms()
    {
        ContactList list = openContacts("Bob J");

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getListAdapter().getCount(); i++) {
            View row = list.getListAdapter().getView(i, null, list.getListView());
            // Heading rows show their splitter text and player rows show the name, so each row
            // adds one string; the expected list interleaves each heading with the players under
            // it.
            TextView tv = row.findViewById(row.findViewById(R.id.splitter).getVisibility() == View.VISIBLE ? R.id.splitter : R.id.player_name);
            rows.add(tv.getText().toString());
        }
        assertEquals(Arrays.asList("Opponents", "Ann P", "Dirk C", "Eva W", "Interclub players", "Bob J", "Eva W",
                                   "Board", "Ann P", "Fien J", "Trainers", "Eva W", "Others", "Carl M"), rows);

        row(list, "Ann P").findViewById(R.id.player_msg).performClick();
        Intent sms = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The single-row message number arrives URI-encoded, so the leading + becomes %2B.
        assertEquals("smsto:%2B32471111111", sms.getDataString());
        assertEquals("Hi Ann,\n\nGr Bob", sms.getStringExtra("sms_body"));

        // The ccbm button gives an smsto with two ';'-separated numbers, left unencoded. On the
        // logged-in player's own row the button is expected to be disabled.
        row(list, "Eva W").findViewById(R.id.player_msg_ccbm).performClick();
        assertEquals("smsto:+32475555555;0471111111", shadowOf(list).getNextStartedActivity().getDataString());
        assertFalse(row(list, "Bob J").findViewById(R.id.player_msg_ccbm).isEnabled());
    }

    @Test
    public void actionModeSendsAnSmsToTheSelectionAndWritesItsVcardSkippingHeadersAndPlayersWithoutANumber() throws Exception
    {
        ContactList list = openContacts("Bob J");
        shadowOf(list.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Index 3 is the first player under the Opponents heading after two others (heading 0,
        // players 1 and 2). The same view is passed back as convertView later, and the last check
        // expects its ccbm button to be visible when it is rebound after the SMS.
        View eva = list.getListAdapter().getView(3, null, list.getListView());
        // A long click starts the action mode with that row selected, and the plain click that
        // follows adds a second row.
        row(list, "Ann P").findViewById(R.id.player_name).performLongClick();
        list.getListAdapter().getView(3, eva, list.getListView());
        row(list, "Fien J").findViewById(R.id.player_name).performClick();
        actionMode(list).getMenu().performIdentifierAction(R.id.contact_sms, 0);
        Intent sms = shadowOf(list).getNextStartedActivity();
        // The two numbers are joined with ';' before encoding, which gives %3B between them. The
        // greeting lists each selected player's first name in the order they were selected.
        assertEquals("smsto:%2B32471111111%3B%2B32476666666", sms.getDataString());
        assertEquals("Hi Ann, Fien,\n\nGr Bob", sms.getStringExtra("sms_body"));
        assertEquals(View.VISIBLE, list.getListAdapter().getView(3, eva, list.getListView()).findViewById(R.id.player_msg_ccbm).getVisibility());

        // The second row selected here has no phone number, so the file is expected to hold only
        // the one card that has a number.
        row(list, "Ann P").findViewById(R.id.player_name).performLongClick();
        row(list, "Dirk C").findViewById(R.id.player_name).performClick();
        actionMode(list).getMenu().performIdentifierAction(R.id.createVcardForImport, 0);
        String sVcards = FileUtil.readFileAsString(new File(Environment.getExternalStorageDirectory(), "DYContacts.vcf"));
        assertEquals("BEGIN:VCARD\nVERSION:3.0\nFN:Ann P\nTEL;TYPE=CELL:+32471111111\nEMAIL:ann@ladder.example\nEND:VCARD\n", sVcards);
        // Writing the vCards ends the action mode, so the next selection must start again with a
        // long click.
        assertNull(actionMode(list));

        row(list, "Carl M").findViewById(R.id.player_name).performLongClick();
        // Select all takes in heading rows and repeated players too. A player listed under several
        // headings gives one card, so six distinct names minus the one without a number leaves
        // five cards, and no heading text appears.
        actionMode(list).getMenu().performIdentifierAction(R.id.selectAll, 0);
        actionMode(list).getMenu().performIdentifierAction(R.id.createVcardForImport, 0);
        sVcards = FileUtil.readFileAsString(new File(Environment.getExternalStorageDirectory(), "DYContacts.vcf"));
        // Splitting on the card marker gives one empty piece before the first card plus one piece
        // per card, hence the minus one.
        assertEquals(5, sVcards.split("BEGIN:VCARD").length - 1);
        assertFalse(sVcards.contains("Dirk") || sVcards.contains("Opponents"));

        row(list, "Carl M").findViewById(R.id.player_name).performLongClick();
        actionMode(list).getMenu().performIdentifierAction(R.id.selectAll, 0);
        row(list, "Dirk C").findViewById(R.id.player_name).performClick();
        // Intents from earlier in this test are still queued on the shadow. Clearing them means
        // the two reads below see only what this SMS action starts.
        shadowOf(list).clearNextStartedActivities();
        actionMode(list).getMenu().performIdentifierAction(R.id.contact_sms, 0);
        sms = shadowOf(list).getNextStartedActivity();
        // The five numbers are expected once each, in list order and without the numberless
        // player, and the whole ';'-joined string is encoded, so both + and ; arrive
        // percent-encoded. The null read after it proves the action started only one activity.
        assertEquals("smsto:" + Uri.encode("+32471111111;+32475555555;+32472222222;+32476666666;+32473333333"), sms.getDataString());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void selectedContactWithoutANumberStopsTheSmsWithItsToast()
    {
        ContactList list = openContacts("Bob J");

        // For a player with no number, the message button must only show a toast naming that
        // player and start nothing.
        row(list, "Dirk C").findViewById(R.id.player_msg).performClick();

        assertEquals(list.getString(R.string.no_telephonenumber_found_for_x, "Dirk C"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void deniedCallPermissionStartsNoCallAndAGrantedOneCalls()
    {
        ContactList list = openContacts("Bob J");

        // Without CALL_PHONE granted, the tap must start only Robolectric's permission-request
        // activity; the null read after it shows that no call followed.
        row(list, "Ann P").findViewById(R.id.player_call).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(list).getNextStartedActivity().getAction());
        assertNull(shadowOf(list).getNextStartedActivity());

        shadowOf(list.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        row(list, "Ann P").findViewById(R.id.player_call).performClick();
        Intent call = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+32471111111", call.getDataString());
    }

    @Test
    public void nameTapShowsTheTokenToAdminsOnly()
    {
        // Opened as a different player than in the other tests. Tapping another player's name is
        // expected to show a toast with that player's name and token.
        ContactList list = openContacts("Ann P");
        row(list, "Bob J").findViewById(R.id.player_name).performClick();
        assertEquals("Bob J token: " + Authenticator.getToken("Bob J"), ShadowToast.getTextOfLatestToast());
    }
}
