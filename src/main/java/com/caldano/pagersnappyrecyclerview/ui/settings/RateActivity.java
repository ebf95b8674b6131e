package com.caldano.pagersnappyrecyclerview.ui.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.caldano.pagersnappyrecyclerview.ui.settings.feedback.FeedbackActivity;
import com.caldano.pagersnappyrecyclerview.util.AppPreferences;
import com.nspace.launcher.os12.R;

/**
 * Activity for rating application after using application
 */
public class RateActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Standard activity on create
     *
     * @param savedInstanceState saved instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rate);

        setupClickListeners();
    }

    /**
     * Set up on click listeners on buttons
     */
    private void setupClickListeners() {
        findViewById(R.id.activity_rate_rate_button).setOnClickListener(this);
        findViewById(R.id.activity_rate_feedback_button).setOnClickListener(this);
        findViewById(R.id.activity_rate_later).setOnClickListener(this);
    }

    /**
     * Handling onclick events.
     *
     * @param v view
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //open google play to rate application
            case R.id.activity_rate_rate_button:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + getApplicationContext().getPackageName())));
                AppPreferences.setAppRated(getApplicationContext(), true);
                finish();
                break;

            //open activity to set feedback
            case R.id.activity_rate_feedback_button:
                startActivity(new Intent(this, FeedbackActivity.class));
                break;

            //back out of the activity
            case R.id.activity_rate_later:
                finish();
                break;
        }
    }
}
