/*
 * Specializes the shared URL download task for this app. It decides which downloaded content
 * counts as valid, how long cached copies may be reused, which responses are returned, and which
 * account and base URL apply. For page requests made from WebViewActivity, it adds
 * highlight-player parameters and first downloads the CSS and JavaScript helper files listed in
 * string resources. Each helper file is fetched by a nested URLTask and stored under a name taken
 * from its URL. Both CSS file names and fetched content are rewritten so that '.css.php' becomes
 * '.css'.
 */
package com.garrilia.boxen.task;

import android.content.Context;

import com.garrilia.R;
import com.garrilia.android.util.ContentReceiver;
import com.garrilia.boxen.account.Authenticator;
import com.garrilia.boxen.activity.DYPreferences;
import com.garrilia.boxen.activity.WebViewActivity;

import java.util.AbstractMap;
import java.util.Map;

public class URLTask extends com.garrilia.android.task.URLTask
{
    public URLTask(Context context, String url, String targetFile, String validateOnText)
    {
        super(context, url, targetFile, validateOnText);
    }

    @Override
    public boolean validateContent(String url, String content, String validateOnText)
    {
        // With no expected text, every download is accepted. A blank .js file is also accepted,
        // because it would otherwise fail the contains check.
        if (validateOnText == null) {
            return true;
        }
        if (url.contains(".js") && (content.trim().length() == 0)) {
            return true;
        }
        return content.contains(validateOnText);
    }

    @Override
    public String getAccountName(Context context) {
        // Gives null when the context is the Authenticator itself; otherwise it gives the account
        // name configured in preferences.
        if (context instanceof Authenticator) {
            return null;
        }
        return DYPreferences.getConfiguredAccountName(context);
    }

    @Override
    public int getMaximumReuseCacheTimeMS(String url) {
        // A day is 86,400,000 ms. URLs containing json or html get 3,600,000 ms (one hour), and
        // all others, including a null URL, get the full day.
        int day = 24 * 60 * 60 * 1000;
        if (url != null)
        {
            if ( url.contains("json") || url.contains("html") ) {
                return day / 24; // once every hour
            }
        }
        return day;
    }

    @Override
    public Map.Entry<ContentReceiver.FetchResult, String> downloadHelperFiles(Context context, String url, Map<String, String> postParameters)
    {
        // Only requests made from WebViewActivity do this step; null is returned both here and
        // after successful helper downloads.
        if ( (context instanceof WebViewActivity) == false) {
            // not running inside WebViewActivity
            return null;
        }
        // Stylesheet, script and json.php URLs skip this step, so only other page URLs add
        // highlight players and fetch helper files.
        if ( (url.contains(".js") == false) && (url.contains(".css") == false) && (url.contains("json.php") == false) ) {
            // add highlight players
            WebViewActivity        webViewActivity = (WebViewActivity) context;
                                   webViewActivity.addHighlightPlayers(url, postParameters);

            Map.Entry<ContentReceiver.FetchResult, String> result = downloadHelperFiles(context, context.getString(R.string.css_urls), context.getString(R.string.javascript_urls));
            // The first failing helper download is returned at once.
            if ( result.getKey().equals(ContentReceiver.FetchResult.OK) == false) {
                return result;
            }
        }
        return null;
    }

    /**
     * Downloads each comma-separated CSS URL, then each JS URL, and stops at the first non-OK
     * result. For example, 'style.css.php?v=3' has its query stripped and is then rewritten, so it
     * is stored as 'style.css'. JS names only lose the query.
     */
    private Map.Entry<ContentReceiver.FetchResult, String> downloadHelperFiles(Context context, String cssUrls, String jsUrls)
    {
        String[] cssUrlArr = cssUrls.split(",");
        for(String cssUrl: cssUrlArr)
        {
            String sFileName = cssUrl.replaceAll("\\?.*", "");
                   sFileName = makeCssPathValid(sFileName);
            URLTask webservicesTask = new URLTask(context, cssUrl, sFileName, "font"); // content must contain "font" to be valid
                    Map.Entry<ContentReceiver.FetchResult, String> result = webservicesTask.downloadAndStore(null);
                    if ( result.getKey().equals(ContentReceiver.FetchResult.OK) == false) {
                        return result;
                    }
        }

        String[] jsUrlArr = jsUrls.split(",");
        for(String jsUrl: jsUrlArr)
        {
            String sFileName = jsUrl.replaceAll("\\?.*", "");
            URLTask webservicesTask = new URLTask(context, jsUrl, sFileName, ");"); // content must contain ");" to be valid
                    Map.Entry<ContentReceiver.FetchResult, String> result = webservicesTask.downloadAndStore(null);
                    if ( result.getKey().equals(ContentReceiver.FetchResult.OK) == false) {
                        return result;
                    }
        }
        // Reaching here means every listed URL succeeded, so the count is simply the number of
        // entries.
        return new AbstractMap.SimpleEntry<ContentReceiver.FetchResult, String>(ContentReceiver.FetchResult.OK, (cssUrlArr.length + jsUrlArr.length) + " helper files retrieved");
    }

    /** replaces '.css.php' by '.css' */
    public static String makeCssPathValid(String path) {
        // The \b needs a word boundary after 'php', so 'a.css.php' and 'a.css.php?x' change, but
        // 'a.css.phpx' stays as it is.
        return path.replaceAll("\\.css(\\.php)\\b", ".css");
    }

    @Override
    public String doFindReplaceOnContent(String responseString)
    {
        // Rewrites references inside fetched content the same way, so they point at the '.css'
        // names used when storing.
        return makeCssPathValid(responseString);
    }

    @Override
    public String addParametersToReturnUrl(Context context, String url, String accountName, String returnUrl)
    {
        if ( (context instanceof WebViewActivity) == false) {
            // not running inside WebViewActivity
            return returnUrl;
        }
        // Stylesheet and script URLs keep the return URL unchanged; any other URL gets
        // highlight-player parameters for the account.
        if ( url.contains(".css") || url.contains(".js")) {
            // return url as is (without parameters)
        } else {
            WebViewActivity webViewActivity = (WebViewActivity) context;
                            returnUrl = webViewActivity.addHighlightPlayers(returnUrl, accountName);
        }
        return returnUrl;
    }

    @Override
    public String getBaseUrl(Context context)
    {
        return DYPreferences.getBaseUrl(context);
    }

    @Override
    public boolean returnContent(String url)
    {
        // Uses substring matching, so any URL containing one of these three markers returns true.
        if (url.contains("storematchdetailchanges.php")) {
            return true;
        }
        if (url.contains("rebuild.php")) {
            return true;
        }
        if ( url.contains("method=login") ) {
            return true;
        }
        return false;
    }

    @Override
    public int getReadTimeout() {
        return 15000;
    }

}
