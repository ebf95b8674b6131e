/*
 * A minimal activity that only shows the activity_dummy layout.
 */
package com.caldano.pagersnappyrecyclerview;

import android.app.Activity;
import android.os.Bundle;

import com.nspace.launcher.os12.R;

public class Dummy extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dummy);
    }
}
