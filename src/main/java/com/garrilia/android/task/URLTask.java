/*
 * Runs one HTTP fetch on a background thread and hands the outcome to a ContentReceiver on the UI
 * thread. doInBackground pairs the execute() strings into ordered parameters and calls
 * downloadAndStore, which reuses a fresh cached file or else runs the downloadHelperFiles hook,
 * sends the request, validates the raw text, rewrites it and stores or returns it.
 * downloadAndStore leaves sAccountName, sFullUrl and lLength in fields, and onPostExecute reads
 * them, so it depends on that call having run first. Subclasses decide, through the abstract
 * hooks, the base url, account, validation, rewriting, cache age and timeout.
 */
package com.garrilia.android.task;

import android.content.Context;
import android.os.AsyncTask;

import com.garrilia.android.util.ContentReceiver;
import com.garrilia.android.util.ContentReceiver.FetchResult;
import com.garrilia.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fetches a url (relative ones against getBaseUrl) and stores it as targetFile in the cache
 * directory. The name/value pairs given to execute() are sent as form fields. A target of "POST"
 * posts them and stores nothing; no target file stores nothing either.
 */
public abstract class URLTask extends AsyncTask<String, Void, Map.Entry<FetchResult, String>>
{
    /**
     * Serves twice: as the target-file value that means "post, store nothing" and as the HTTP
     * method name.
     */
    private static final String POST = "POST";

    /**
     * Used for the cache directory and passed to every hook that takes a Context.
     */
    private final Context         context;
    /**
     * May be relative; kept unchanged and passed to the hooks, while sFullUrl holds the resolved
     * form.
     */
    private final String          sUrl;
    /**
     * Null or "POST" means no file is written; any other value is a file name inside the cache
     * directory.
     */
    private final String          sTargetFile;
    /**
     * Not used here except to pass on to validateContent.
     */
    private final String          sValidateOnText;
    /**
     * Null means onPostExecute does nothing with the result.
     */
    private       ContentReceiver contentReceiver = null;
    /**
     * Set only by forceFetch and never reset, so one forced run of a task stays forced.
     */
    private       boolean         bForceFetch     = false;
    /**
     * Set in downloadAndStore and later passed to addParametersToReturnUrl on success.
     */
    private       String          sFullUrl        = null;
    private       String          sAccountName    = null;
    /**
     * File length in bytes on a cache hit, or the fetched text's length in chars, before
     * find-replace; it stays at its last value on an error.
     */
    private       long            lLength         = 0;

    protected URLTask(Context context, String url, String targetFile, String validateOnText)
    {
        this.context         = context;
        this.sUrl            = url;
        this.sTargetFile     = targetFile;
        this.sValidateOnText = validateOnText;
    }

    /**
     * Prefixed as is to a relative url, so "ranking.php" only resolves correctly when the base
     * already ends with the path separator.
     */
    public abstract String getBaseUrl(Context context);
    /** When not null it is sent as parameter 'player' */
    public abstract String getAccountName(Context context);
    /** Called before the request, may add parameters; a non-null result ends the task with it */
    public abstract Map.Entry<FetchResult, String> downloadHelperFiles(Context context, String url, Map<String, String> parameters);
    /**
     * A false result ends the fetch as InvalidContent, with the raw content as the value, before
     * rewriting or storing.
     */
    public abstract boolean validateContent(String url, String content, String validateOnText);
    /** Applied to the content before it is stored */
    public abstract String doFindReplaceOnContent(String content);
    /** A stored target file younger than this is reused unless forced */
    public abstract int getMaximumReuseCacheTimeMS(String url);
    /** True: the receiver gets the content itself rather than the stored file's path */
    public abstract boolean returnContent(String url);
    /**
     * Milliseconds given to setReadTimeout; 0 means the read waits without limit, and the connect
     * timeout is left unchanged.
     */
    public abstract int getReadTimeout();
    /** Gives the url handed to the receiver */
    public abstract String addParametersToReturnUrl(Context context, String url, String accountName, String returnUrl);

    /** Keeps the site's session cookies across requests */
    public void setSessionNeedsToBeMaintained(boolean bMaintain)
    {
        // Installs a process-wide cookie manager only when none exists, so every HttpURLConnection
        // in the app then shares cookies; passing false never removes one.
        if (bMaintain && CookieHandler.getDefault() == null) {
            CookieHandler.setDefault(new CookieManager());
        }
    }

    public void setContentReceiver(ContentReceiver receiver)
    {
        this.contentReceiver = receiver;
    }

    /**
     * Must be called before execute or downloadAndStore to take effect, because it is read only in
     * the cache check.
     */
    public void forceFetch()
    {
        this.bForceFetch = true;
    }

    /**
     * Even entries are names and odd entries are values: ("a","1","b") gives {a=1}, so a trailing
     * name without a value is dropped, and a repeated name keeps its last value. The LinkedHashMap
     * keeps the given order in the query string.
     */
    @Override
    protected Map.Entry<FetchResult, String> doInBackground(String... nameValuePairs)
    {
        Map<String, String> parameters = new LinkedHashMap<>();
        for (int i = 0; i + 1 < nameValuePairs.length; i += 2) {
            parameters.put(nameValuePairs[i], nameValuePairs[i + 1]);
        }
        return downloadAndStore(parameters);
    }

    /**
     * On OK the receiver's last argument comes from addParametersToReturnUrl using the resolved
     * url; on any failure it is the error text, which then also arrives as the first argument.
     */
    @Override
    protected void onPostExecute(Map.Entry<FetchResult, String> result)
    {
        if (contentReceiver == null) {
            return;
        }
        String sReturnUrl = result.getKey().equals(FetchResult.OK)
                          ? addParametersToReturnUrl(context, sUrl, sAccountName, sFullUrl)
                          : result.getValue();
        contentReceiver.receive(result.getValue(), result.getKey(), lLength, getBaseUrl(context), sReturnUrl);
    }

    /** Fetches synchronously; gives the stored file's path or the content, or the error text. */
    public Map.Entry<FetchResult, String> downloadAndStore(Map<String, String> parameters)
    {
        // A map passed in is changed in place: "player" and anything added by downloadHelperFiles
        // end up in the caller's map.
        Map<String, String> params = (parameters == null) ? new LinkedHashMap<>() : parameters;
        sAccountName = getAccountName(context);
        if (sAccountName != null) {
            // Overrides any "player" pair the caller passed.
            params.put("player", sAccountName);
        }
        // The check is case sensitive, so only urls starting with lowercase "http:" or "https:"
        // are used as is; everything else, even "HTTP:...", gets the base url in front.
        sFullUrl = sUrl.matches("^https?:.*") ? sUrl : getBaseUrl(context) + sUrl;

        boolean bPost   = POST.equals(sTargetFile);
        File    fTarget = (sTargetFile == null || bPost) ? null : new File(context.getCacheDir(), sTargetFile);
        // The cache is reused when the file exists, the fetch is not forced and its age is under
        // the limit: with a limit of 60000 and a file written 30 s ago it is reused, and a limit
        // of 0 or less never reuses. The helper hook and the request are then skipped.
        if (fTarget != null && bForceFetch == false && fTarget.exists()
                && System.currentTimeMillis() - fTarget.lastModified() < getMaximumReuseCacheTimeMS(sUrl)) {
            lLength = fTarget.length();
            // readQuietly gives null when the file cannot be read, so a cache hit can report OK
            // with a null value.
            return result(FetchResult.OK, returnContent(sUrl) ? readQuietly(fTarget) : fTarget.getPath());
        }

        // Runs only when the network path is taken and before the query is encoded, so any
        // parameters it adds are sent.
        Map.Entry<FetchResult, String> helperResult = downloadHelperFiles(context, sUrl, params);
        if (helperResult != null) {
            return helperResult;
        }

        try {
            String sQuery = encode(params);
            // For a GET the query is appended with "&" when the url already has a "?", so
            // "a.php?x=1" with {player=p} becomes "a.php?x=1&player=p"; for a POST the url stays
            // bare and the query goes into the body.
            String sRequestUrl = (bPost || sQuery.isEmpty()) ? sFullUrl : sFullUrl + (sFullUrl.contains("?") ? "&" : "?") + sQuery;
            HttpURLConnection conn = (HttpURLConnection) new URL(sRequestUrl).openConnection();
            conn.setReadTimeout(getReadTimeout());
            if (bPost) {
                // setDoOutput must come before getOutputStream, and the body must be written
                // before getResponseCode, which sends the request.
                conn.setDoOutput(true);
                conn.setRequestMethod(POST);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(sQuery.getBytes(StandardCharsets.UTF_8));
                }
            }
            int iStatus = conn.getResponseCode();
            // Any code other than 200 is an error, including other 2xx codes such as 204. The
            // message names the resolved url without the query.
            if (iStatus != HttpURLConnection.HTTP_OK) {
                return result(FetchResult.HttpError, "HTTP " + iStatus + " for " + sFullUrl);
            }
            String sContent;
            try (InputStream is = conn.getInputStream()) {
                sContent = FileUtil.readAsString(is);
            }
            // Measured before find-replace, in UTF-16 chars rather than bytes.
            lLength = sContent.length();
            // Validation sees the raw text; doFindReplaceOnContent runs only on content that
            // passed.
            if (validateContent(sUrl, sContent, sValidateOnText) == false) {
                return result(FetchResult.InvalidContent, sContent);
            }
            sContent = doFindReplaceOnContent(sContent);
            // When returnContent is true the rewritten text is returned and no file is written,
            // even when a target exists.
            if (fTarget == null || returnContent(sUrl)) {
                return result(FetchResult.OK, sContent);
            }
            // Overwrites the cached file; a write failure falls into the IOException branch as
            // IOError.
            FileUtil.writeTo(fTarget, sContent);
            return result(FetchResult.OK, fTarget.getPath());
        } catch (IOException e) {
            // Also covers a malformed url, since MalformedURLException is an IOException; runtime
            // exceptions are not caught here.
            return result(FetchResult.IOError, e.toString() + " (" + sFullUrl + ")");
        }
    }

    private static Map.Entry<FetchResult, String> result(FetchResult fetchResult, String sValue)
    {
        return new AbstractMap.SimpleEntry<>(fetchResult, sValue);
    }

    /**
     * Builds form encoding in UTF-8, where spaces become "+": {a="x y", player="p"} gives
     * "a=x+y&player=p". String.valueOf turns a null value into the text "null".
     */
    private static String encode(Map<String, String> params) throws IOException
    {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (sb.length() != 0) {
                sb.append('&');
            }
            sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        return sb.toString();
    }

    /**
     * Used only for cache hits; a read failure gives null instead of an error result.
     */
    private static String readQuietly(File f)
    {
        try {
            return FileUtil.readFileAsString(f);
        } catch (IOException e) {
            return null;
        }
    }
}
