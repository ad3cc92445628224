package com.garrilia.boxen.activity;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

/**
 * Keeps a Context so showToast can show toasts with it.
 */
public class WebViewJavascript {

    Context mContext;

    /** Instantiate the interface and set the context */
    WebViewJavascript(Context c) {
        mContext = c;
    }

    /** Show a short toast */
    @JavascriptInterface
    public void showToast(String toast) {
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
    }
}
