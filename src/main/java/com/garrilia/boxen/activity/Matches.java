/*
 * Lets the user pick a match, filtered by player or by week, change its slot or result, and send
 * that change to the server by POST. It can also ask the server to rebuild. Data comes from the
 * JsonBox singleton: onCreate fills five spinners, and each list gets an empty first entry meaning
 * no choice. Choosing a player or week refilters the match list and resets the other filter.
 * Choosing a match loads its current slot and result, and changing either one records a pending
 * action and enables Save only when the value differs. receive handles the server reply for both
 * save and rebuild and switches the buttons.
 */
package com.garrilia.boxen.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.garrilia.R;
import com.garrilia.android.util.ContentReceiver;
import com.garrilia.boxen.task.URLTask;
import com.garrilia.boxen.util.JsonBox;
import com.garrilia.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Matches extends AppCompatActivity implements AdapterView.OnItemSelectedListener, ContentReceiver {

    public static final String      BOX_REBUILD_PHP               = "rebuild.php";
    public static final String      BOX_STOREMATCHDETAILCHANGES_PHP = "storematchdetailchanges.php";

    private Spinner  spinnerPlayer   = null;
    private Spinner  spinnerWeek     = null;
    private Spinner  spinnerMatch    = null;
    private Spinner  spinnerResult   = null;
    private Spinner  spinnerSlot     = null;

    /**
     * Maps each label shown in the match spinner to the match key sent to the server.
     */
    private Map<String,String> mMatches    = null;
    private String           sMatchKey   = null;

    /**
     * Slot and result currently stored for the selected match. Save is enabled only when the
     * chosen value differs from these.
     */
    private String           sCurrentResult= null;
    private String           sCurrentSlot  = null;

    /**
     * Pending change sent by onSaveClick, either "changeslot" or "changeresultaat" with its new
     * value. Both spinners write these fields, so the last one changed wins.
     */
    private String           sSaveAction = null;
    private String           sNewValue   = null;

    private List<String>     lWeeks      = null;
    private List<String>     lResults    = null;
    private List<String>     lSlots      = null;

    private JsonBox jsonBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.matches);

        setupUI();

        this.jsonBox= JsonBox.getInstance();
        // Without JsonBox, Rebuild is disabled and the spinners stay empty. Save was already
        // disabled in setupUI.
        if (this.jsonBox == null) {
            findViewById(R.id.cmd_rebuild).setEnabled(false);
            return;
        }
        Set<String> alPlayers = jsonBox.getPlayers();
        if (alPlayers == null) {
            return;
        }

        // The empty first entry means position 0 stands for no choice. onItemSelected ignores
        // position 0 of the player and week spinners.
        this.lResults = jsonBox.getPossibleResults(); this.lResults.add(0, "");
        Set<String> slots = jsonBox.getSlots();
        lSlots = new ArrayList<>(slots);                lSlots.add(0, "");
        Set<String> weeks = jsonBox.getWeeks();
        lWeeks = new ArrayList<>(weeks);                lWeeks.add(0, "");

        List<String> lPlayers = new ArrayList<>(alPlayers);
        lPlayers.add(0, "");

        // fill spinners
        populateSpinnerViaAdapter(spinnerPlayer, lPlayers);
        // No filters, so every match is listed at first.
        populateMatches(null, null, null);
        populateSpinnerViaAdapter(spinnerResult, lResults);
        populateSpinnerViaAdapter(spinnerSlot, lSlots);
        populateSpinnerViaAdapter(spinnerWeek, lWeeks);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.closeonlymenu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;
        if (itemId == R.id.close) {
            finish();
        } else {
            handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Lists matches for the given filter, where null means no filter, and preselects the first
     * match that does not look decided. The loop skips labels ending in digit-or-w-or-f, dash,
     * digit-or-w-or-f, or ending in "-f-". It stops on the last label if all are skipped. For
     * example, ["A 3-1", "B -f-", "C -"] selects index 2.
     */
    private void populateMatches(String sPlayer, String sSlot, String sWeek) {
        mMatches = this.jsonBox.getAllMatches(sPlayer, sSlot, sWeek, false);

        List<String> lMatches = new ArrayList<String>(mMatches.keySet());
        populateSpinnerViaAdapter(spinnerMatch, lMatches);
        if (lMatches.size()==0) {
            // no matches found
        } else {
            int index = -1;
            String sMatch = null;
            do {
                index++;
                sMatch = lMatches.get(index);
            } while ( (sMatch.matches(".*[0-9wf]\\-[0-9wf]$")      // nochange / nochange
                    || sMatch.matches(".*-f-$")                  // f / ?
                     )
                      && (index <lMatches.size()-1)
            );
            // The resulting selection event loads the slot and result for that match in
            // onItemSelected.
            spinnerMatch.setSelection(index);
        }
    }

    private void setupUI()  {
        // get hooks to main components of UI
        spinnerPlayer  = findViewById(R.id.player);
        spinnerWeek    = findViewById(R.id.week);
        spinnerMatch   = findViewById(R.id.match);
        spinnerResult  = findViewById(R.id.result);
        spinnerSlot    = findViewById(R.id.slot);

        // attach event handlers
        spinnerPlayer.setOnItemSelectedListener(this);
        spinnerWeek.setOnItemSelectedListener(this);
        spinnerMatch.setOnItemSelectedListener(this);
        spinnerResult.setOnItemSelectedListener(this);
        spinnerSlot.setOnItemSelectedListener(this);

        // Save stays disabled until a slot or result differs from the selected match's current
        // value.
        findViewById(R.id.cmd_save).setEnabled(false);
    }

    private void populateSpinnerViaAdapter(Spinner spinner, List<String> elements) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(Matches.this,
                android.R.layout.simple_spinner_item, elements);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }
    private void clearSpinnerByAdapter(Spinner spinner) {
        spinner.setAdapter(null);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        String itemText = String.valueOf(parent.getItemAtPosition(pos));
        // Player and week filters are exclusive: choosing one resets the other to its empty entry.
        // Position 0 does not refilter.
        if (parent == spinnerPlayer && pos!=0) {
            String sPlayer = itemText;
            populateMatches(sPlayer, null, null);
            spinnerWeek.setSelection(0);
        }
        if (parent == spinnerWeek && pos!=0) {
            String sWeek = itemText;
            populateMatches(null, null, sWeek);
            spinnerPlayer.setSelection(0);
        }
        if (parent == spinnerMatch) {
            sMatchKey = mMatches.get(itemText);

            // The returned array holds the slot at index 0 and the result at index 1.
            String slotAndResult[] = jsonBox.getSlotAndResult(sMatchKey);
            sCurrentResult = slotAndResult[1];
            sCurrentSlot   = slotAndResult[0];

            if (StringUtil.isEmpty(itemText)) {
                findViewById(R.id.cmd_save).setEnabled(false);
            }

            if (sCurrentResult!=null) {
                int iIndex = lResults.indexOf(sCurrentResult);
                spinnerResult.setSelection( iIndex );
            }
            if (sCurrentSlot!=null) {
                int iIndex = lSlots.indexOf(sCurrentSlot);
                spinnerSlot.setSelection( iIndex );
            }
        }
        if (parent == spinnerSlot) {
            sSaveAction = "changeslot";
            sNewValue   = itemText;
            // Setting the slot spinner after a match change also lands here with the current
            // value, so Save stays off. For example, current slot "2" and chosen "2" keeps it
            // disabled.
            findViewById(R.id.cmd_save).setEnabled(!sNewValue.equals(sCurrentSlot));
        }
        if (parent == spinnerResult) {
            sSaveAction = "changeresultaat";
            sNewValue   = itemText;
            findViewById(R.id.cmd_save).setEnabled(!sNewValue.equals(sCurrentResult));
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        if (parent == spinnerPlayer) {
            populateMatches(null, null, null);
            clearSpinnerByAdapter(spinnerResult);
            clearSpinnerByAdapter(spinnerSlot);
        }
    }

    /**
     * Both buttons stay disabled while the request runs, and receive turns one of them back on.
     * The match key, session number, action and value are sent as POST parameters.
     */
    public void onSaveClick(View v) {
        // disable save
        findViewById(R.id.cmd_save).setEnabled(false);
        // disable rebuild
        findViewById(R.id.cmd_rebuild).setEnabled(false);

        URLTask task = new URLTask(this, BOX_STOREMATCHDETAILCHANGES_PHP,"POST", "Changes stored");
        task.setContentReceiver(this);
        task.execute("key"       , sMatchKey
                    ,"sessionnr" , jsonBox.getSession()
                    ,"action"    , sSaveAction
                    ,"value"     , sNewValue
        );
    }

    /**
     * Posts with no parameters. Rebuild stays disabled until receive handles the reply.
     */
    public void onBuildClick(View v) {
        URLTask task = new URLTask(this, BOX_REBUILD_PHP,"POST", "done");
        task.setContentReceiver(this);
        task.execute();

        findViewById(R.id.cmd_rebuild).setEnabled(false);
    }

    /**
     * An OK reply is shown as a toast. If it contains "failed" in any case, Save is re-enabled for
     * a retry and Rebuild stays off. Otherwise the pending change is cleared, Rebuild comes back,
     * and a reply containing "rebuild is done" clears cached json and html. Any other result is
     * shown in a dialog, and both buttons stay as they were.
     */
    @Override
    public void receive(String sContent, FetchResult fetchResult, long contentLengthInBytes, String baseUrl, String urlFromWhichContentWasFetched) {
        if (fetchResult.equals(FetchResult.OK)) {
            Toast.makeText(this, sContent, Toast.LENGTH_LONG).show();
            boolean enableSave = sContent.toLowerCase().contains("failed");
            findViewById(R.id.cmd_save).setEnabled(enableSave);
            findViewById(R.id.cmd_rebuild).setEnabled(!enableSave);
            if (! enableSave) {
                sNewValue = null;
                sSaveAction = null;
                if ( sContent.toLowerCase().contains("rebuild is done")) {
                    Main.mainActivity.clearCache(".*\\.(json|html)");
                }
            }
        } else {
            Main.dialogWithOkOnly(this, sContent);
        }
    }
}
