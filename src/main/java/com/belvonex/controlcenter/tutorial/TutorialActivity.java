/*
 * Shows the tutorial layout and, on each press of its next button, opens the first missing step.
 * The order is the overlay permission dialog, then the notification listener dialog, then the
 * app's settings screen. The activity closes itself once notification access is granted.
 */
package com.belvonex.controlcenter.tutorial;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.belvonex.controlcenter.R;
import com.belvonex.controlcenter.mediaController.MusicNotificationService;
import com.belvonex.controlcenter.util.PermissionUtils;

/**
 * Walks the user through the permissions the control center still misses, one settings screen at a time.
 */
public class TutorialActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);
        findViewById(R.id.tutorial_next_button).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on each resume, so the tutorial closes as soon as the user comes back from
        // settings with access granted.
        if (PermissionUtils.hasNotificationAccess(this)) finish();
    }

    @Override
    public void onClick(View v) {
        // Overlay comes first and the listener second, so one press handles one permission.
        if (!PermissionUtils.canDrawOverlays(this)) {
            PermissionUtils.PermissionDialogs.buildPermissionDialog(this, 441).show();
        } else if (!PermissionUtils.isNotificationListenerEnabled(this, MusicNotificationService.class)) {
            PermissionUtils.PermissionDialogs.buildPermissionDialog(this, 446).show();
        } else {
            startActivity(PermissionUtils.appSettingsIntent(this));
        }
    }
}
