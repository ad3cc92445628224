package com.garrilia.boxen.contact;

import android.app.ListActivity;
import android.os.Bundle;

import com.garrilia.boxen.util.JsonBox;

/** Lists the contacts of the loaded box data. */
public class ContactList extends ListActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setListAdapter(new ContactListAdapter(this, JsonBox.getInstance()));
    }
}
