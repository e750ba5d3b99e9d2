/*
 * Sends one GET request to a given URL on a background thread and logs a warning when it does not
 * succeed. doInBackground stores any exception and the response code in fields, and onPostExecute
 * reads them afterwards on the main thread. The response body is never read, and nothing is
 * returned to the caller.
 */
package com.lanletra.tofa;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

class ImpressionPost extends AsyncTask<Void, Void, Void> {

    private static final String ERROR_MESSAGE = "Impression not posted due to connection problem.";

    private static final String LOGTAG = ImpressionPost.class.getSimpleName();

    private String mUrl;
    /**
     * Stays 0 when no response arrives, which onPostExecute also counts as a failure.
     */
    private int mResponseCode = 0;
    private String mResponseMsg;
    private Exception mException = null;

    /**
     * Milliseconds: 15 s to connect and 30 s to read.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    ImpressionPost(String url) {
        this.mUrl = url;
    }

    private URL buildUrl() throws MalformedURLException {
        return new URL(mUrl);
    }

    /** {@inheritDoc} */
    @Override
    protected Void doInBackground(Void... args) {
        URL url;

        try {
            url = buildUrl();
        } catch (MalformedURLException e) {
            mException = e;
            // Returning early leaves mException set, so onPostExecute still logs the warning.
            return null;
        }

        HttpURLConnection httpURLConnection;

        try {
            httpURLConnection = (HttpURLConnection) url.openConnection();
            // Redirects are followed, so the status checked is that of the final response.
            httpURLConnection.setInstanceFollowRedirects(true);
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setConnectTimeout(CONNECT_TIMEOUT);
            httpURLConnection.setReadTimeout(READ_TIMEOUT);
        } catch (ProtocolException e) {
            mException = e;
            return null;
        } catch (IOException e) {
            mException = e;
            return null;
        }

        try {
            httpURLConnection.connect();
            mResponseCode = httpURLConnection.getResponseCode();
            mResponseMsg = httpURLConnection.getResponseMessage();
        } catch (SocketTimeoutException ste) {
            mException = ste;
        } catch (IOException e) {
            mException = e;
        } finally {
            // Releases the connection's socket whatever the outcome.
            httpURLConnection.disconnect();
        }

        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected void onPostExecute(Void v) {
        // Only 200 and 204 count as success; any exception or any other code, including 0, logs
        // the same warning with no detail.
        if (mException != null ||
                (mResponseCode != HttpURLConnection.HTTP_OK
                        && mResponseCode != HttpURLConnection.HTTP_NO_CONTENT)) {
            WalmartLogger.w(LOGTAG, ERROR_MESSAGE);
        }
    }

}
