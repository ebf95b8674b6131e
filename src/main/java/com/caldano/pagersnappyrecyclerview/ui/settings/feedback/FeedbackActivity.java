/*
 * Feedback form that collects an email, a description and a category choice, saves them as a
 * draft, then posts them through a FeedbackSender and reacts to its callbacks. onCreate builds the
 * snackbars, the sender and the submit handler, then refills the form from any saved draft.
 * Clicking submit checks the email, saves the draft and starts a new sender. onFeedbackSent then
 * handles the outcome: on success it clears the draft and returns to the settings screen; on
 * failure it shows an error snackbar and dialog and leaves the draft stored.
 */
package com.caldano.pagersnappyrecyclerview.ui.settings.feedback;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.caldano.pagersnappyrecyclerview.ui.settings.SettingsActivity;
import com.caldano.pagersnappyrecyclerview.util.AppPreferences;
import com.nspace.launcher.os12.R;

public class FeedbackActivity extends AppCompatActivity implements FeedbackSender.SendResultListener {

    /**
     * An AsyncTask instance can be executed only once, so the click handler builds a new sender
     * for each submit.
     */
    private FeedbackSender sendTask;

    /**
     * Created on the main thread, so the delayed return to settings runs on the UI thread.
     */
    Handler handler = new Handler();

    private Snackbar messageSentSnackbar;
    private Snackbar sendingSnackbar;
    private Snackbar wrongEmailSnackbar;
    private Snackbar sendErrorSnackbar;

    /**
     * Marks a send in progress; onSendStarted sets it and onFeedbackSent clears it.
     */
    boolean sending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        Toolbar myToolbar = (Toolbar) findViewById(R.id.feedback_toolbar);
        setSupportActionBar(myToolbar);

        createSnackbars();

        sendTask = new FeedbackSender(this);
        setupSubmitButton();

        loadSavedFeedback();
    }

    /**
     * Refills the form from the stored draft; a null or empty record leaves the form untouched.
     */
    private void loadSavedFeedback() {
        FeedbackRecord record = AppPreferences.loadFeedback(getApplicationContext());
        if (record != null) {
            if (!record.isEmpty()) {
                EditText emailEditText = (EditText) findViewById(R.id.email_edittext);
                EditText descriptionEditText = (EditText) findViewById(R.id.description_edittext);
                emailEditText.setText(record.getEmail());
                descriptionEditText.setText(record.getDescription());
                String category = record.getCategory();
                // Categories are stored as "index: N" by getSelectedCategory. "index: 0" selects
                // the first radio button, and any other value, such as "index: 1" or "index: -1",
                // selects the second.
                int pos = category.equals("index: 0") ? 0 : 1;
                RadioGroup radioGroup = (RadioGroup) findViewById(R.id.feedback_fragment_radio_group);
                RadioButton rb = (RadioButton) radioGroup.getChildAt(pos);
                rb.setChecked(true);
            }
        }
    }

    /**
     * Built once and anchored to the toolbar, then shown or dismissed later by the click handler
     * and by onFeedbackSent.
     */
    private void createSnackbars() {
        messageSentSnackbar = Snackbar.make(findViewById(R.id.feedback_toolbar), "Message send", Snackbar.LENGTH_SHORT);

        sendingSnackbar = Snackbar.make(findViewById(R.id.feedback_toolbar), "Sending...", Snackbar.LENGTH_LONG);

        wrongEmailSnackbar = Snackbar.make(findViewById(R.id.feedback_toolbar), "Wrong email", Snackbar.LENGTH_SHORT);

        sendErrorSnackbar = Snackbar.make(findViewById(R.id.feedback_toolbar), "Sending error", Snackbar.LENGTH_SHORT);
    }
    private void showSendErrorDialog() {
        new MaterialDialog.Builder(this)
                .title("Sending error")
                .content("Please try send it again later. Message was Saved")
                .cancelable(true)
                .positiveText("OK")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void setupSubmitButton() {
        Button submitButton = (Button) findViewById(R.id.fab);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendTask = new FeedbackSender(FeedbackActivity.this);

                EditText emailView = (EditText) findViewById(R.id.email_edittext);
                EditText descriptionView = (EditText) findViewById(R.id.description_edittext);
                String email = emailView.getText().toString();
                String description = descriptionView.getText().toString();

                if (isValidEmail(email)) {
                    // The draft is saved before the send starts so it is still stored if the send
                    // fails. The category is read once for the draft and again for the task.
                    saveFeedback(getSelectedCategory(), description, email);
                    sendingSnackbar.show();
                    // execute runs doInBackground off the main thread with the strings in the
                    // order category, description, email, which FeedbackSender reads by position.
                    sendTask.execute(getSelectedCategory(), description, email);
                } else {
                    wrongEmailSnackbar.show();
                }
            }
        });
    }

    public void saveFeedback(String category, String description, String email) {
        FeedbackRecord record = new FeedbackRecord(category, description, email, false);
        AppPreferences.saveFeedback(getApplicationContext(), record);
    }

    /**
     * Returns "index: N", where N is the checked button's position in the group. With nothing
     * checked, getCheckedRadioButtonId gives -1, findViewById(-1) gives null and
     * indexOfChild(null) gives -1, so the result is "index: -1".
     */
    public String getSelectedCategory() {
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.feedback_fragment_radio_group);
        int id = radioGroup.getCheckedRadioButtonId();
        int idx = radioGroup.indexOfChild(findViewById(id));
        return "index: " + idx;
    }

    /**
     * Uses the platform email pattern; an empty field fails it and shows the wrong-email snackbar
     * instead of sending.
     */
    boolean isValidEmail(CharSequence target) {
        return Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    @Override
    public void onFeedbackSent(boolean result) {
        sending = false;
        if (sendingSnackbar.isShown())
            sendingSnackbar.dismiss();

        if (result) {
            messageSentSnackbar.show();
            // The draft is cleared only on success, so after a failure loadSavedFeedback restores
            // the form next time.
            AppPreferences.clearFeedback(getApplicationContext());
            // After 800 ms, starts settings as the root of a new task, clearing the current task,
            // and finishes this screen.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(FeedbackActivity.this, SettingsActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    FeedbackActivity.this.finish();
                }
            },800L);

        } else {
            sendErrorSnackbar.show();
            showSendErrorDialog();
        }
    }

    @Override
    public void onSendStarted() {
        sending = true;
    }
}
