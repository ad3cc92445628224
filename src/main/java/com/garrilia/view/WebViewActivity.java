/*
 * Base activity that shows a WebView as its whole content and takes fetched results through
 * receive; subclasses supply show and handleMenuItem. webView stays null until onCreate runs, so
 * receive and getWebView are only useful after it. setViewable stores the viewable and hands it
 * straight to show, while getViewableFromBundle reads the one the starting intent carries.
 */
package com.garrilia.view;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.garrilia.android.util.ContentReceiver;

import java.io.File;
import java.io.Serializable;

/**
 * Shows a viewable (given as extra VIEWABLE_ID) in a WebView: what the fetch hands over is loaded
 * as an http url, a stored file, or content; a failure's text is shown instead.
 */
public abstract class WebViewActivity extends AppCompatActivity implements ContentReceiver
{
    public static final String VIEWABLE_ID = "VIEWABLE_ID";

    private WebView      webView  = null;
    private Serializable viewable = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        setContentView(webView);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public abstract void show(Object oUrlOrViewable);

    public abstract boolean handleMenuItem(int itemId, Object... extra);

    protected Serializable getViewableFromBundle()
    {
        Bundle extras = getIntent().getExtras();
        // Null when the intent has no extras or no VIEWABLE_ID among them.
        return (extras == null) ? null : extras.getSerializable(VIEWABLE_ID);
    }

    public void setViewable(Serializable viewable)
    {
        this.viewable = viewable;
        show(viewable);
    }

    public Serializable getViewable()
    {
        return viewable;
    }

    public WebView getWebView()
    {
        return webView;
    }

    @Override
    public void receive(String contentOrPath, FetchResult fetchResult, long length, String baseUrl, String urlOrError)
    {
        // The order matters: failure first, then any url starting with http (so https too), then
        // an existing file, and whatever is left is loaded as HTML content.
        if (fetchResult.equals(FetchResult.OK) == false) {
            webView.loadDataWithBaseURL(baseUrl, "<p>" + contentOrPath + "</p>", "text/html", "UTF-8", null);
        } else if (contentOrPath.startsWith("http")) {
            webView.loadUrl(contentOrPath);
        } else if (new File(contentOrPath).isFile()) {
            webView.loadUrl("file://" + contentOrPath);
        } else {
            webView.loadDataWithBaseURL(baseUrl, contentOrPath, "text/html", "UTF-8", null);
        }
    }
}
