/*
 * Keeps one shared screen-capture grant and hands a MediaProjection to whoever asked for one.
 * requestPermission stores a callback and tries to build a projection from the saved result
 * intent; when none can be built, it starts PermissionRequestActivity. That activity reports back
 * through setResultIntent, which retries without asking again and delivers the projection, or
 * null, to the stored callback.
 */
package com.belvonex.controlcenter.record;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Log;

public class MediaPermissionHolder {
    private static MediaPermissionHolder instance;
    private Intent resultIntent = null;
    private MediaProjection projection;
    private MediaPermissionHolder.ProjectionCallback callback;
    private String logTag = "MediaPermissionHolder";

    private MediaPermissionHolder() {
    }

    public static MediaPermissionHolder getInstance() {
        if (instance == null) {
            instance = new MediaPermissionHolder();
        }
        return instance;
    }

    public void requestPermission(Context context, MediaPermissionHolder.ProjectionCallback callback) {
        this.callback = callback;
        sendProjectionToCallback(context.getApplicationContext(), true);
    }

    public interface ProjectionCallback {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        void onProjectionReady(MediaProjection mediaProjection);
    }

    private void sendProjectionToCallback(Context context, boolean requestIfMissing) {
        // A result that arrives with no pending request is only logged and dropped.
        if (callback == null) {
            Log.e(logTag, "sendScreenRecordingPermissionToCallback: must call requestScreenRecordingPermission first to setup callback object");
            return;
        }
        MediaProjectionManager mediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Stops any earlier projection so that at most one projection from this holder is live.
        if (projection != null) {
            projection.stop();
            projection = null;
        }
        if (resultIntent != null) {
            // Builds the projection from a clone, keeping the saved intent itself for later
            // requests.
            projection = mediaProjectionManager.getMediaProjection(Activity.RESULT_OK, (Intent) resultIntent.clone());
        }
        // When requestIfMissing is false, as it is from setResultIntent, a missing projection is
        // delivered as null instead of starting the activity again.
        if (projection == null && requestIfMissing) {
            PermissionRequestActivity.start(context);
        } else {
            callback.onProjectionReady(projection);
            // The callback is cleared, so each request gets at most one answer.
            callback = null;
        }

    }

    void setResultIntent(Context context, Intent intent) {
        this.resultIntent = intent;
        sendProjectionToCallback(context.getApplicationContext(), false);
    }
}
