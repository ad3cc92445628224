package com.garrilia.boxen;

import android.content.Context;

import com.garrilia.R;
import com.garrilia.boxen.task.URLTask;

/** The pages of the site that are shown in WebViewActivity; each is stored as <page>.html. */
public enum Page
{
    Schedule (R.string.page_schedule),
    Ranking  (R.string.page_ranking),
    Interclub(R.string.page_interclub),
    ;

    private final int iTitleResourceId;

    Page(int iTitleResourceId)
    {
        this.iTitleResourceId = iTitleResourceId;
    }

    public int getTitleResourceId()
    {
        return iTitleResourceId;
    }

    public URLTask getTask(Context context)
    {
        String sPage = name().toLowerCase();
        return new URLTask(context, sPage + ".php", sPage + ".html", "<html");
    }
}
