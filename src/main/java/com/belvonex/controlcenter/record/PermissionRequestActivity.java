/*
 * Runs the user-facing steps that come before screen capture and reports the outcome to
 * MediaPermissionHolder. On first creation it checks the storage permission, plus the microphone
 * when mic recording is enabled, and asks for whatever is missing; once those are settled, it
 * opens the system screen-capture consent. A granted consent is passed to setResultIntent as a
 * copy and any other outcome as null, and then the activity finishes. A storage refusal that the
 * system will not ask about again leads to a dialog toward the app settings, and returning from
 * there rechecks storage. Local broadcasts mark when a runtime permission request starts and ends.
 */
package com.belvonex.controlcenter.record;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.util.PermissionUtils;
import com.belvonex.controlcenter.util.RecordingSettings;

/**
 * Internal activity for requesting permissions
 */
public class PermissionRequestActivity extends AppCompatActivity {
    /**
     * Separate request codes keep three result paths apart: the capture consent, the runtime
     * permissions and the app settings screen.
     */
    private static final int REQUEST_CODE = 1000;
    /**
     * A custom result code above RESULT_FIRST_USER, so it cannot collide with RESULT_OK or
     * RESULT_CANCELED; requestScreenCapture uses it to report its own failure.
     */
    private final int failedResultCode = RESULT_FIRST_USER + 2;
    private static final int RC_MISSING_PERMISSION = 2143;
    private static final int RC_APP_SETTINGS = 444;

    static void start(Context context) {
        Intent intent = new Intent(context, PermissionRequestActivity.class);
        // NEW_TASK is needed because the holder starts this activity from an application context
        // rather than an activity. EXCLUDE_FROM_RECENTS keeps it out of the recent-apps list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns off the opening animation.
        overridePendingTransition(0, 0);

        // Verify runtime permission
        if (savedInstanceState == null) {
            // The check runs only on a fresh start, so on recreation the permission or capture
            // request is not issued a second time.
            boolean hasPermission = ensurePermissions();
            if (hasPermission) {
                requestScreenCapture();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            if (RESULT_OK == resultCode) {
                // hand a copy of the granted result over
                MediaPermissionHolder.getInstance().setResultIntent(this, (Intent) data.clone());
            } else if (resultCode == RESULT_CANCELED) {
                Toast.makeText(this, getString(R.string.app_name) + ": Recording denied.", Toast.LENGTH_SHORT).show();
                // delete old intent clone on cancel
                MediaPermissionHolder.getInstance().setResultIntent(this, null);
            } else if (failedResultCode == resultCode) {
                Toast.makeText(this, getString(R.string.app_name) + ": Can't obtain recording permission.", Toast.LENGTH_LONG).show();
                // delete old intent clone on error
                MediaPermissionHolder.getInstance().setResultIntent(this, null);
            }
            // Every result from the capture consent ends the activity here.
            finish();
        } else if (requestCode == RC_APP_SETTINGS) {
            // Returning from the app settings rechecks storage only; the microphone is not asked
            // for again at this point.
            if (PermissionUtils.hasStoragePermission(this)) {
                requestScreenCapture();
            } else {
                Toast.makeText(this, getString(R.string.app_name) + ": Permission denied.", Toast.LENGTH_SHORT).show();
                MediaPermissionHolder.getInstance().setResultIntent(this, null);
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean showAppSettings = false;
        boolean missingAudio = false;
        if (RC_MISSING_PERMISSION == requestCode) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            // Signals that the runtime permission request is over, matching the start broadcast
            // sent by ensurePermissions.
            localBroadcastManager.sendBroadcast(new Intent("SlideOutService.BROADCAST_ACTION_REQUESTING_PERMISSION_END"));

            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                // A denied microphone is tolerated: it is only logged later, and capture still
                // goes ahead.
                if (permission.equals(Manifest.permission.RECORD_AUDIO)) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        missingAudio = true;
                    }
                } else if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    // True means a plain denial the system could ask about again, so the request
                    // ends here. False usually means the user chose not to be asked again, so only
                    // the settings route remains.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i])) {
                        Toast.makeText(this, getString(R.string.app_name) + ": Permission denied.", Toast.LENGTH_SHORT).show();
                        Log.e("PermReqActivity", "onRequestPermissionsResult: denied " + permissions[i]);
                        MediaPermissionHolder.getInstance().setResultIntent(this, null);
                        finish();
                        // Returns at the first such denial, skipping any remaining permissions.
                        return;
                    } else {
                        Log.e("PermReqActivity", "onRequestPermissionsResult: denied (no dialog) :" + permissions[i]);
                        showAppSettings = true;
                    }

                }
            }
            if (showAppSettings) {
                AlertDialog dialog = PermissionUtils.PermissionDialogs.buildPermissionDialog(this, RC_APP_SETTINGS);
                // OK opens the app settings and onActivityResult goes on with their result; cancel ends the request
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        MediaPermissionHolder.getInstance().setResultIntent(PermissionRequestActivity.this, null);
                        finish();
                    }
                });
                // The cancel button cancels the dialog, which runs the listener above, so both
                // ways out clear the result and finish.
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                dialog.show();
            } else {
                if (missingAudio) Log.d("PermReqActivity", "onRequestPermissionsResult: microphone permission is denied.");

                requestScreenCapture();
            }

        }
    }


    private boolean ensurePermissions() {
        String[] permissions;

        if (RecordingSettings.isMicRecordingEnabled(this)) {
            permissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        String[] missingPermissions = PermissionUtils.getMissingPermissions(this, permissions);

        // Returns false while a request is pending; onRequestPermissionsResult then decides
        // whether capture goes ahead.
        if (missingPermissions.length > 0) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            // Marks the start of the permission request for anyone listening to this local
            // broadcast.
            localBroadcastManager.sendBroadcast(new Intent("SlideOutService.BROADCAST_ACTION_REQUESTING_PERMISSION_TIMED"));
            ActivityCompat.requestPermissions(this, missingPermissions, RC_MISSING_PERMISSION);
            return false;
        } else {
            return true;
        }
    }

    private void requestScreenCapture() {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        try {
            startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_CODE);
            // The system consent screen also opens without an animation.
            overridePendingTransition(0, 0);

        } catch (RuntimeException e) {
            // If the capture intent cannot be started, the error is logged to Crashlytics and
            // routed through onActivityResult with failedResultCode and no data. It then takes the
            // same path as a failed consent.
            Crashlytics.logException(e);
            onActivityResult(REQUEST_CODE, failedResultCode, null);
        }
    }


}
