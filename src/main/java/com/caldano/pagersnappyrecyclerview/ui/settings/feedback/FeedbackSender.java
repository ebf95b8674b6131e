/*
 * Background task that posts one feedback entry as a URL-encoded form and reports the outcome to
 * the Context that created it. The constructor casts that Context to SendResultListener,
 * onPreExecute signals the start, doInBackground builds and sends the request, and onPostExecute
 * passes the boolean result back on the main thread.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.feedback;

import android.content.Context;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.nspace.launcher.os12.R;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class FeedbackSender extends AsyncTask<String, Void, Boolean> {


    public static final MediaType FORM_MEDIA_TYPE = MediaType.parse("application/x-www-form-urlencoded; charset=utf-8");

    /**
     * Held weakly; doInBackground reads it to look up the form URL.
     */
    private WeakReference<Context> contextRef;

    SendResultListener listener;



    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        listener.onSendStarted();
    }

    public FeedbackSender(Context context) {
        // Throws ClassCastException if the context does not implement SendResultListener.
        listener = (SendResultListener) context;
        contextRef = new WeakReference<>(context);
    }

    public interface SendResultListener {
        void onFeedbackSent(boolean success);
        void onSendStarted();
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Expects exactly three parameters in the order category, description, email; passing
        // fewer throws ArrayIndexOutOfBoundsException.
        String category = params[0];
        String description = params[1];
        String email = params[2];

        boolean isSend = true;
        Context context = contextRef.get();
        // The base comes from the feedback_form_url key in the default shared preferences, falling
        // back to the string resource. "formResponse" is appended with no separator added.
        String url = PreferenceManager.getDefaultSharedPreferences(context).getString("feedback_form_url", context.getString(R.string.feedback_form_url)) + "formResponse";
        String data = "";
        try {
            // Each value is percent-encoded as UTF-8, and the key=value pairs are joined with "&".
            data = "entry.1032188428=" + URLEncoder.encode(category, "UTF-8") + "&" +
                    "entry.1810005637=" + URLEncoder.encode(description, "UTF-8") + "&" +
                    "entry.362780299=" + URLEncoder.encode(email, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            isSend = false;
        }

        // This step runs even when encoding failed; in that case the body is empty and the result
        // stays false.
        try {
            OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(FORM_MEDIA_TYPE, data);
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Response response = client.newCall(request).execute();
            response.close();
            // Any non-2xx status, or an IOException from the call, makes the result false.
            if (!response.isSuccessful()) isSend = false;
        } catch (IOException e) {
            isSend = false;
        }

        return isSend;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyResult(result);
    }

    /**
     * Forwards the result to the listener captured in the constructor.
     */
    protected void notifyResult(Boolean result) {
        listener.onFeedbackSent(result);
    }
}
