package com.garrilia.android.util;

/** Gets what a URLTask fetched: the stored file's path or the content, or the error text. */
public interface ContentReceiver
{
    enum FetchResult
    {
        OK,
        /** The content did not hold the text it is validated on */
        InvalidContent,
        /** The site answered with an http status other than 200 */
        HttpError,
        /** The site could not be reached or the content not be stored */
        IOError,
    }

    void receive(String contentOrPath, FetchResult fetchResult, long length, String baseUrl, String urlOrError);
}
