/*
 * Handles taps and long presses on contact rows and drives a contextual action mode for picking
 * several contacts, then turns the picked contacts into an SMS, a phone call or a vCard file.
 * Clicks on the name field update the shared MultiSelectList, which the adapter also reads when it
 * redraws rows, so each selection change is followed by notifyDataSetChanged. A button tap outside
 * action mode clears the selection, selects only that row's contact and goes through
 * startCallOrSms(int), which looks up phone numbers in the JsonBox and launches an intent. The
 * adapter checks whether mActionMode is set to decide whether to hide the row buttons.
 */
package com.garrilia.boxen.contact;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garrilia.R;
import com.garrilia.android.view.ViewUtil;
import com.garrilia.boxen.account.Authenticator;
import com.garrilia.boxen.activity.Main;
import com.garrilia.boxen.pref.PreferenceValues;
import com.garrilia.boxen.util.JsonBox;
import com.garrilia.prefs.RWValues;
import com.garrilia.util.FileUtil;
import com.garrilia.util.MapUtil;
import com.garrilia.util.MultiSelectList;
import com.garrilia.util.StringUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactClickListener implements View.OnLongClickListener, View.OnClickListener
{
    private static final String TAG = "DYB.ContactListAdapter";

    /**
     * Non-null exactly while the contextual action bar is open; onLongClick sets it and
     * onDestroyActionMode clears it.
     */
    private                ActionMode  mActionMode          = null;
    private                ContactList contactList          = null;
    private                BaseAdapter contactListAdapter   = null;
    /**
     * Read from the JsonBox once, in the constructor; sBmNr is added as an extra recipient for the
     * cc message and sFrom gives the name used to sign messages.
     */
    private                String      sBoxMeester          = null;
    private                String      sBmNr                = null;
    private                String      sFrom                = null;
    private                JsonBox jsonBox;
    /**
     * Selection state shared with ContactListAdapter, which built the list; entries starting with
     * "-" are group headers, not contacts.
     */
    private MultiSelectList<String> contacts = null;

    public ContactClickListener(ContactList contactList, ContactListAdapter adapter, MultiSelectList<String> contacts, JsonBox jsonBox)
    {
        this.jsonBox         = jsonBox;
        this.sBoxMeester     = jsonBox.getBoxmeester();
        this.sBmNr           = jsonBox.getPlayerPhoneNr(sBoxMeester);
        this.sFrom           = jsonBox.getName();
        this.contactList = contactList;
        this.contactListAdapter = adapter;
        this.contacts = contacts;
    }

    public boolean isInActionMode()
    {
        return mActionMode != null;
    }

    // for long clicks
    @Override
    public boolean onLongClick(View v)
    {
        if (mActionMode != null)
        {
            // Race condition; do not restart the action mode if already active
            return false;
        }

        // Start the CAB using the ActionMode.Callback defined below
        mActionMode = contactList.startActionMode(mActionModeCallback);

        // A long press starts a fresh selection: everything is cleared and the pressed row is
        // selected, and passing false means a row that is already selected stays selected instead
        // of toggling off.
        contacts.deselectAll();
        selectPlayer(v, false);

        // Redraw so that getView hides the call and message buttons now that isInActionMode
        // returns true.
        contactListAdapter.notifyDataSetChanged();

        return true;
    }

    // for normal clicks
    @Override
    public void onClick(View v)
    {
        // Outside action mode a name tap only shows the token (for admin level 2 or higher);
        // inside action mode it toggles that row's selection.
        if (v instanceof CheckedTextView) {
            if (mActionMode == null) {
                showMd5(v);
            } else {
                selectPlayer(v, true);
            }
        } else
        if (v instanceof ImageButton) {
            // A button acts on its own row only, so any earlier selection is dropped before the
            // row's name is selected.
            contacts.deselectAll();
            startCallOrSms( (ImageButton) v );
        }
    }

    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback()
    {
        // Called when the action mode is created; startActionMode() was called
        @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // Inflate a menu resource providing context menu items
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.contactpopup, menu);
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int id = item.getItemId();
            if (id == R.id.contact_cancel) {
                mode.finish();
                return true;
            }
            if (id == R.id.contact_sms) {
                // Texts every selected contact through the plain message path, with no cc
                // recipient and no permission check.
                startCallOrSms(R.id.player_msg);
                mode.finish();
                return true;
            }
            if (id == R.id.selectAll) {
                ListView listView = contactList.getListView();
                // Ticks the checkbox in each row view the ListView returns; selectPlayer ignores a
                // null view or an empty name, and contacts.selectAll then marks the whole list in
                // the shared selection.
                for(int iCh=0; iCh<listView.getCount();iCh++) {
                    View       view          = listView.getChildAt(iCh);
                    CheckedTextView ctv = ViewUtil.getFirstView(view, CheckedTextView.class);
                    selectPlayer(ctv, false);
                }
                contacts.selectAll();
                // The mode stays open after select all, so the user can still send or export.
                return true;
            }
            if (id == R.id.createVcardForImport) {
                createVcardForImport();
                mode.finish();
                return true;
            }
            return false;
        }

        // Called when the user exits the action mode
        @Override public void onDestroyActionMode(ActionMode mode)
        {
            // Leaving the mode clears the selection, and the redraw brings back the per-row
            // buttons that getView hides while mActionMode is set.
            contacts.deselectAll();
            mActionMode = null;
            contactListAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Syncs the contact behind v in the shared selection and in its checkbox: an unselected row
     * becomes selected, and a selected row is deselected only when bTapOnPlayerNameField is true.
     * So a long press on a row that is already ticked leaves it ticked.
     */
    private void selectPlayer(View v, boolean bTapOnPlayerNameField)
    {
        if (v == null) { return; }
        String sName = getPlayerName(v);
        if (StringUtil.isEmpty(sName)) { return; }

        if ( contacts.isSelected(sName) == false ) {
            modifyView(v, true);
            contacts.setSelected(sName, true);
        } else if (bTapOnPlayerNameField) {
            modifyView(v, false);
            contacts.setSelected(sName, false);
        } else {
            // not de-selecting (because the long press selects first)
            modifyView(v, true);
        }
    }

    private void startCallOrSms(ImageButton ib)
    {
        String sName = getPlayerName(ib);
        // Combined with the deselectAll in onClick, this leaves this row as the only selected
        // contact.
        contacts.setSelected(sName);
        startCallOrSms( ib.getId() );
    }

    /**
     * Writes one vCard per usable selected contact, formatted from the vcardTemplate string
     * resource, to DYContacts.vcf at the external storage root. It then reports the path in a
     * dialog and offers the file to a viewer app. Returns false when write permission is missing
     * or writing fails; having no viewer app still returns true.
     */
    private boolean createVcardForImport()
    {
        RWValues.Permission permission = PreferenceValues.doesUserHavePermissionToWriteExternalStorage(contactList, true);
        if (permission.equals(RWValues.Permission.Granted) == false) {
            Log.e(TAG, "Not create vcf file. No permission");
            return false;
        }

        StringBuilder sbVCards = new StringBuilder(256);
        List<String>  players  = contacts.getSelectedItems();
        final String vcardTemplate = contactList.getString(R.string.vcardTemplate);
        for(String player: players) {
            // Skips group headers and purely numeric entries; contacts without a phone number are
            // skipped below.
            if (player.startsWith("-") || player.matches("^\\d+$")) {
                continue;
            }
            String sEmail = jsonBox.getPlayerEmail(player);
            String sPhone = jsonBox.getPlayerPhoneNr(player);
            if (StringUtil.isEmpty(sPhone)) {
                continue;
            }
            // Format arguments are 0 the name, 1 the phone and 2 the email. A leading 0 followed
            // by a non-zero digit becomes +32, so 0471123456 becomes +32471123456, while numbers
            // starting with + or 00 are left as they are.
            String vcard = MessageFormat.format(vcardTemplate, player, sPhone.replaceFirst("^0([1-9])","+32$1"), sEmail);
            sbVCards.append(vcard);
        }

        // An empty selection still writes an empty file.
        File outputDir   = Environment.getExternalStorageDirectory();
        File fOutputFile = new File(outputDir, "DYContacts.vcf");
        try {
            FileUtil.writeTo(fOutputFile, sbVCards.toString());
            Main.dialogWithOkOnly(contactList, "Contacts", String.format("created %s", fOutputFile.getAbsolutePath()), false);
        } catch (Exception e) {
            e.printStackTrace();
            Main.dialogWithOkOnly(contactList, "Contacts", String.format("Unable to create %s (%s)", fOutputFile.getAbsolutePath(), e.toString()), true);
            return false;
        }

        try {
            String    ext       = "vcf";
            String    mimeType  = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            Intent    intent    = new Intent(Intent.ACTION_VIEW);
            Uri       uri       = Uri.fromFile(fOutputFile);
            intent.setDataAndType(uri, mimeType);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try
            {
                contactList.startActivity(intent);
            } catch (ActivityNotFoundException e)
            {
                // no app available to open the vcf file
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Builds the recipient list from the current selection and starts the intent for the button
     * id: player_call dials, player_msg_ccbm texts the selection plus sBmNr, and player_msg texts
     * the selection only. Any other id still starts the SENDTO intent, with no body. Only the call
     * path checks permission. Returns false if a selected contact has no number or if starting the
     * activity throws.
     */
    private boolean startCallOrSms(int id)
    {
        RWValues.Permission permission = null;
        if (id == R.id.player_call) {
            permission = PreferenceValues.doesUserHavePermissionToCall(contactList, true);
        }
        if (permission != null && permission.equals(RWValues.Permission.Granted) == false) {
            Log.e(TAG, "Starting sms or call failed. No permission");
            return false;
        }

        // Counts how many selected names share a short form, which is the name with each
        // space-plus-capital removed, so the greeting can use full names when short forms clash.
        // Example: "Jan P" and "Jan V" both shorten to "Jan", which gives a count of 2.
        Map<String,Integer> playerCounts = new HashMap<String, Integer>();
        List<String> players = contacts.getSelectedItems();
        for(String player:players) {
            MapUtil.increaseCounter(playerCounts, player.replaceAll(" [A-Z]",""));
        }

        // Separator between numbers in the smsto and tel URIs: a comma when Build.MANUFACTURER
        // equals samsung in any case, otherwise a semicolon.
        String sSeparator = ";";
        {
            String sManufacturer = Build.MANUFACTURER;
            if (sManufacturer != null && sManufacturer.equalsIgnoreCase("samsung"))
                sSeparator = ",";
        }

        StringBuilder sbNames  = new StringBuilder();
        StringBuilder sbCellNrs = new StringBuilder();
        for(String player:players) {
            // Group headers ("-" prefix) are skipped, as in createVcardForImport.
            if (player.startsWith("-")) {
                continue;
            }
            String sCellNr = jsonBox.getPlayerPhoneNr(player);
            // A single missing number stops the whole send with a toast naming that contact, so
            // none of the others are contacted either.
            if (StringUtil.isEmpty(sCellNr)) {
                String sMsg  = contactList.getString(R.string.no_telephonenumber_found_for_x, player);
                Toast toast  = Toast.makeText(contactList, sMsg, Toast.LENGTH_LONG);
                toast.show();
                return false;
            }
            String sShortName = player.replaceAll(" [A-Z]", "");

            if (sbNames.length() != 0) {
                sbNames.append(", ");
            }
            if (sbCellNrs.length() != 0) {
                sbCellNrs.append(sSeparator);
            }

            // use the full name if the short name is ambiguous
            if ( MapUtil.getInt(playerCounts, sShortName, 0)>1 ) {
                sbNames.append(player);
            } else {
                sbNames.append(sShortName);
            }

            // Numbers without + or 00 get a +32 prefix after a leading 0 before a non-zero digit
            // is dropped: 0471123456 becomes +32471123456, and 471123456 just gets the prefix.
            if (sCellNr.startsWith("+") == false && sCellNr.startsWith("00") == false) {
                sCellNr = "+32" + sCellNr.replaceFirst("^0([1-9])", "$1");
            }
            sbCellNrs.append(sCellNr);
        }
        Intent    intent             = new Intent(Intent.ACTION_SENDTO);
        String type            = "vnd.android-dir/mms-sms";
        // The plain message URI carries the number list URI-encoded; toNumberCCBm is not encoded
        // and appends sBmNr after one more separator.
        String numberSms="smsto:" + Uri.encode( sbCellNrs.toString());
        String    toNumberCCBm = "smsto:"    + sbCellNrs.toString() + sSeparator + sBmNr;
        intent.setType(type);
        intent.setData(Uri.parse(numberSms));

        if (id == R.id.player_call)
        {
            // A call replaces the SMS intent entirely; with several contacts selected, the tel URI
            // holds all the numbers joined by the separator.
            intent = new Intent(Intent.ACTION_CALL);
            intent.setData( Uri.parse( "tel:" + sbCellNrs.toString() ) );
        }
        else if (id == R.id.player_msg_ccbm)
        {
            intent.setData(Uri.parse(toNumberCCBm));
            // The greeting lists the short or full names joined by ", " and is signed with sFrom,
            // shortened the same way.
            intent.putExtra("sms_body", "Hi " + sbNames.toString() + ",\n\nGr " + sFrom.replaceAll(" [A-Z]",""));
        }
        else
        if (id == R.id.player_msg)
        {
            intent.putExtra("sms_body", "Hi " + sbNames.toString() + ",\n\nGr " + sFrom.replaceAll(" [A-Z]",""));
        }
        try
        {
            contactList.startActivity(intent);
            return true;
        } catch (Exception e)
        {
            Log.e(TAG, "Starting sms or call failed");
        }
        return false;
    }

    /**
     * Only at admin level 2 or higher: shows a short toast with the token Authenticator returns
     * for the tapped contact's name; any exception is printed and otherwise ignored.
     */
    private void showMd5(View v) {
        if (jsonBox !=null) {
            int iAdminLevel = jsonBox.getAdminLevel();
            if (iAdminLevel >= 2) {
                try {
                    String sPlayer = getPlayerName(v);
                    String md5 = Authenticator.getToken(sPlayer);
                    Toast.makeText(contactList, sPlayer + " token: " + md5, Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }
    }

    /**
     * Reads the name from the player_name TextView in the clicked view's parent, so it works the
     * same for the name field and for each row button.
     */
    private String getPlayerName(View view)
    {
        if (view == null) { return null; }
        TextView tv = ((View)view.getParent()).findViewById(R.id.player_name);
        return tv.getText().toString();
    }

    /**
     * Only a CheckedTextView is changed; the caller keeps the selection itself in contacts.
     */
    private void modifyView(View view, boolean checked) {
        if (view instanceof CheckedTextView) {
            CheckedTextView ctv = (CheckedTextView) view;
            ctv.setChecked(checked);
        }
    }
}
