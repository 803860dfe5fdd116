/*
 * Fetches the HTTP status code of a URL on a background thread with HttpURLConnection and delivers
 * it to a ValueCallback on the UI thread.
 */
package de.weldetia.stashcat.tasks;

import android.os.AsyncTask;


import de.weldetia.stashcat.interfaces.ValueCallback;

import java.net.HttpURLConnection;
import java.net.URL;

public class UrlPingTask extends AsyncTask<Void, Void, Integer> {
    private ValueCallback callback;
    private String url;

    public UrlPingTask(String url, ValueCallback callback) {
        this.url = url;
        this.callback = callback;
    }

    /**
     * Any exception, such as a malformed URL or a connection failure, yields 0. getResponseCode
     * itself returns -1 when the reply is not valid HTTP.
     */
    protected Integer fetchResponseCode(Void... params) {
        int responseCode = 0;
        try {
            URL url = new URL(this.url);
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();

            responseCode = urlConn.getResponseCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseCode;
    }

    protected void notifyResult(Integer responseCode) {
        super.onPostExecute(responseCode);
        callback.accept(responseCode);
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        return fetchResponseCode(voids);
    }

    @Override
    protected void onPostExecute(Integer result) {
        notifyResult(result);
    }
}
