/*
 * Shows app pages or URLs in a web view. It adds a JavaScript bridge named "Android" and picks the
 * page from the launch bundle, using Schedule when there is none. show runs a Page's own URLTask,
 * or for a string either passes an http URL straight to receive or fetches it with the app's
 * URLTask. Results come back through receive. The menu offers close, refresh and a login item that
 * appears only if an account was resolved at creation. Two helpers add highlighted players either
 * to a substitution map or as numbered query parameters.
 */
package com.garrilia.boxen.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.garrilia.R;
import com.garrilia.android.task.URLTask;
import com.garrilia.android.util.ContentReceiver;
import com.garrilia.android.util.ContentUtil;
import com.garrilia.boxen.Page;
import com.garrilia.boxen.util.JsonBox;
import com.garrilia.boxen.util.MenuHandler;

import java.io.File;
import java.io.Serializable;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WebViewActivity extends com.garrilia.view.WebViewActivity
{
    /**
     * Resolved once in onCreate and read when the menu is built.
     */
    private String configuredAccountName  = null;

    // ======================================
    // Activity
    // ======================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWebView().addJavascriptInterface(new WebViewJavascript(this), "Android");

        Serializable defaultViewable = getViewableFromBundle();
        setViewable(defaultViewable==null?Page.Schedule : defaultViewable);

        // Because the caller is a WebViewActivity, this lookup may show a toast but never opens
        // the add-account screen.
        this.configuredAccountName = DYPreferences.getConfiguredAccountName(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webviewmenu, menu);

        if (this.configuredAccountName ==null) {
            // The login item is hidden when no single or selected account could be resolved.
            menu.removeItem(R.id.login_to_boxen_site);
        }

        boolean enabledInterclub = getViewable().equals(Page.Interclub);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = handleMenuItem(item.getItemId());
        return processed || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean handleMenuItem(final int itemId, Object... extra) {
        if (itemId == R.id.close) {
            this.finish();
            return true;
        }
        if (itemId == R.id.refresh) {
            // Shows a placeholder, deletes cached html, js, css and php files, then sets the same
            // viewable again so the page reloads without those files.
            getWebView().loadData("<p>Refreshing...</p>", "text/html", null);
            String sRegExpr = ".*\\.(html|js|css|php)";
            File cacheDir = getCacheDir();
            List<File> files = ContentUtil.getFilesRecursive(cacheDir, sRegExpr, null, null);
            ContentUtil.deleteFiles(files, null);
            setViewable( getViewable() );
            return true;
        }
        if (itemId == R.id.login_to_boxen_site) {
            return MenuHandler.login2boxenSite(this, JsonBox.getInstance(), DYPreferences.getBaseUrl(this));
        }
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return false;
    }

    @Override
    public void show(final Object oUrlOrViewable) {
        if (oUrlOrViewable instanceof Page) {
            Page pageToShow = (Page) oUrlOrViewable;
            setTitle( getResources().getString(pageToShow.getTitleResourceId()) );

            URLTask urlTask = pageToShow.getTask(this);
            urlTask.setContentReceiver(this);
            urlTask.execute();
        } else {
            final String sUrl = (String) oUrlOrViewable;

            // Strings starting with "http" go straight to receive as an OK result, with the URL as
            // content and a length of 1.
            if (sUrl.startsWith("http")) {
                this.receive(sUrl, ContentReceiver.FetchResult.OK, 1, null, sUrl);
            } else {
                URLTask urlTask = new com.garrilia.boxen.task.URLTask(this, sUrl, null, "<html");
                urlTask.setContentReceiver(this);
                urlTask.execute();
            }
        }
    }

    /**
     * Adds each highlight player other than the one under "player" as player1, player2 and so on,
     * numbered by position in the set's iteration order. Numbers can therefore skip: with order
     * Ann, Bob and "player" set to Ann, only player2=Bob is added.
     */
    public void addHighlightPlayers(String sKey, Map<String, String> sSubs) {
        if (sSubs==null) {
            return;
        }
        String playerToHighlight = sSubs.get("player");     // can be NULL
        int iNrAddedSchedParams = 0;
        Set<String> playersToHighlight = DYPreferences.getPlayersToHighlight(playerToHighlight, WebViewActivity.this);
        for(String p: playersToHighlight) {
            iNrAddedSchedParams ++;
            if (p.equals(sSubs.get("player")) == false) {
                sSubs.put("player" + iNrAddedSchedParams, p);
            }
        }
    }

    /**
     * Appends every highlight player, including sPlayer, as a URL-encoded playerN parameter. For
     * example, "s.php" with {Ann} gives "s.php?player1=Ann". An encoding exception is printed, and
     * the URL is returned with the parameters added so far.
     */
    public String addHighlightPlayers(String sUrl, String sPlayer) {
        if (sUrl==null) {
            return null;
        }
        try {
            int iNrAddedSchedParams = 0;
            Set<String> playersToHighlight = DYPreferences.getPlayersToHighlight(sPlayer, this);
            for(String p: playersToHighlight) {
                iNrAddedSchedParams ++;
                // The first parameter uses "?" only when the URL has none yet. "a.php?x=1" with
                // two players becomes "a.php?x=1&player1=…&player2=…".
                if (sUrl.indexOf('?')==-1) {
                    sUrl += "?";    // ? not yet appended
                } else {
                    sUrl += "&";    // separator between parameters
                }
                sUrl += "player" + iNrAddedSchedParams + "=" + URLEncoder.encode(p, "UTF-8");       // &player1=playername
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return sUrl;
    }
}
