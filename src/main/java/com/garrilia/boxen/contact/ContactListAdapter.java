/*
 * Adapts the contact list for a ListView: the constructor builds one flat list of names with group
 * headers, and getView draws each entry either as a header or as a contact row with call and
 * message buttons. Headers are names prefixed with "-", and the same list is the MultiSelectList
 * shared with ContactClickListener, which receives every click on the rows. Row buttons are hidden
 * while the listener reports action mode, and they are disabled on the user's own row.
 */
package com.garrilia.boxen.contact;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrilia.R;
import com.garrilia.boxen.util.JsonBox;
import com.garrilia.util.MultiSelectList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ContactListAdapter extends BaseAdapter
{
    private static final String TAG      = "DYB.ContactListAdapter";
    private LayoutInflater inflater = null;

    /**
     * Level 2 or higher makes the name field clickable, and ContactClickListener shows the token
     * on such clicks.
     */
    private int iAdminLevel = 0;

    private MultiSelectList<String> contacts = null;
    private ContactClickListener    contactClickListener = null;
    private String              sBoxMeester = null;
    private String              sFrom       = null;
    /**
     * True when the user's name differs from sBoxMeester; it decides whether the cc button appears
     * at all.
     */
    private boolean             bImNotBm    = true;

    ContactListAdapter(ContactList ctx, JsonBox jsonBox)
    {
        sBoxMeester = jsonBox.getBoxmeester();
        sFrom       = jsonBox.getName();
        bImNotBm    = sFrom.equals(sBoxMeester)==false;

        iAdminLevel = jsonBox.getAdminLevel();
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // List order: opponents, interclub players (only when the user is an interclub player),
        // bestuursleden, trainers, sBoxMeester if not listed yet and not the user, and then all
        // remaining players under the others header. The opponents header is added only when there
        // are opponents; the other headers are added even for empty groups.
        contacts = new MultiSelectList<String>(jsonBox.getOpponents());
        if (contacts.size() > 0) {
            contacts.add(0, "-" + ctx.getResources().getString(R.string.lbl_opponents));
        }

        List<String> interclubPlayers = null;
        if (jsonBox.isInterclubPlayer())
        {
            interclubPlayers = new ArrayList(jsonBox.getInterclubPlayers());
            interclubPlayers.add(0, "-" + ctx.getResources().getString(R.string.lbl_interclubplayers));
            contacts.addAll(interclubPlayers);
        }

        List<String> others = new ArrayList(jsonBox.getBestuursLeden());
        others.add(0, "-" + ctx.getResources().getString(R.string.lbl_bestuursleden));
        contacts.addAll(others);

        others = new ArrayList(jsonBox.getTrainers());
        others.add(0, "-" + ctx.getResources().getString(R.string.lbl_trainers));
        contacts.addAll(others);

        boolean contains = contacts.contains(sBoxMeester);
        if (contains == false && sFrom.equals(sBoxMeester)==false) {
            others = new ArrayList<String>();
            others.add(sBoxMeester);
            others.add(0, "-" + ctx.getResources().getString(R.string.lbl_boxmaster));
            contacts.addAll(others);
        }

        others = new ArrayList<String>();
        others.add("-" + ctx.getResources().getString(R.string.lbl_others));
        contacts.addAll(others);
        // Remaining players are those not yet in the list, with interclub players removed again;
        // they are appended in the Set's iteration order.
        Set<String> players = jsonBox.getPlayers();
        players.removeAll(contacts);
        if (jsonBox.isInterclubPlayer()) {
            players.removeAll(interclubPlayers);
        }
        contacts.addAll(players);

        // The listener is created last, once the list is complete, and shares that same list.
        contactClickListener = new ContactClickListener(ctx, this, contacts, jsonBox);
    }

    public int getCount() {
        return contacts.size();
    }

    /**
     * Returns the position, not the name; getView reads names from contacts directly.
     */
    public Object getItem(int position) {
        return position;
    }
    public long getItemId(int position) {
        return position;
    }

    private static class ViewHolder
    {
        TextView        splitter;
        TextView player;
        ImageButton     call;
        ImageButton msg;
        ImageButton msg_cc;
        LinearLayout contact_container;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View vi = convertView;
        ViewHolder holder;
        // View-holder reuse: the child views are looked up once per inflated row and cached in its
        // tag.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.contact_item, null);
            holder = new ViewHolder();

            holder.player = vi.findViewById(R.id.player_name);
            holder.call = vi.findViewById(R.id.player_call);
            holder.msg = vi.findViewById(R.id.player_msg);
            holder.msg_cc = vi.findViewById(R.id.player_msg_ccbm);

            holder.splitter = vi.findViewById(R.id.splitter);
            holder.contact_container = vi.findViewById(R.id.contact_container);

            vi.setTag(holder);
        } else {
            holder=(ViewHolder) vi.getTag();
        }
        String sPlayer = contacts.get(position);

        boolean bNotFromPlayer       = sPlayer.equals(sFrom)==false;
        boolean bNotBmPlayer         = sPlayer.equals(sBoxMeester)==false;

        boolean bInActionMode        = contactClickListener.isInActionMode();

        int     iVisibleInActionMode = (bInActionMode ? View.GONE : View.VISIBLE);
        boolean bGroup = false;

        // entries starting with '-' are group headers
        if (sPlayer.startsWith("-")) {
            bGroup = true;
        }
        holder.splitter          .setVisibility( (bGroup)        ? View.VISIBLE : View.GONE );
        holder.contact_container .setVisibility( (bGroup == false) ? View.VISIBLE : View.GONE );

        if (bGroup) {
            // Removes every "-", not only the prefix, so a hyphen inside a label is removed as
            // well.
            holder.splitter.setText(sPlayer.replaceAll("-", ""));
        } else {
            holder.call.setVisibility(iVisibleInActionMode);
            holder.msg.setVisibility(iVisibleInActionMode);
            // The cc-to-boxmaster button is only shown when the current user is not the boxmaster.
            holder.msg_cc.setVisibility(bImNotBm ? iVisibleInActionMode : View.GONE);

            // Enabled states are refreshed only outside action mode, when the buttons are visible.
            // On the user's own row, call and message are disabled; cc is also disabled on the
            // sBoxMeester row.
            if (bInActionMode == false) {
                holder.call.setEnabled(bNotFromPlayer);
                holder.msg.setEnabled(bNotFromPlayer);
                holder.msg_cc.setEnabled(bNotFromPlayer && bNotBmPlayer);
            }

            holder.player.setText(sPlayer);
            holder.player.setClickable(iAdminLevel >=2);
            if (holder.player instanceof CheckedTextView) {
                CheckedTextView ctv = (CheckedTextView) holder.player;
                // Recycled rows take their tick from the shared selection, so a row scrolled back
                // into view shows its current state.
                ctv.setChecked(contacts.isSelected(sPlayer));
            }
            // One listener instance serves every row; it finds the row's name through the clicked
            // view's parent.
            holder.player .setOnLongClickListener(contactClickListener);
            holder.player .setOnClickListener(contactClickListener);
            holder.call   .setOnClickListener(contactClickListener);
            holder.msg    .setOnClickListener(contactClickListener);
            holder.msg_cc .setOnClickListener(contactClickListener);
        }
        return vi;
    }
}
