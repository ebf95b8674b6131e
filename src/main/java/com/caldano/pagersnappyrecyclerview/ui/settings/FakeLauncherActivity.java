package com.caldano.pagersnappyrecyclerview.ui.settings;

import android.app.Activity;

/**
 * Fake activity that is used to enable/disable android launcher
 */
public class FakeLauncherActivity extends Activity {
    //just fake class
}
