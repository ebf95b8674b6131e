/*
 * Shows the app picker screen as a vertical RecyclerView backed by AppListAdapter, whose
 * constructor reads the saved selection and the installed apps while onCreate runs.
 */
package com.belvonex.controlcenter.otherapps;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.belvonex.controlcenter.R;

public class SelectAppsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_apps);
        RecyclerView appsList = findViewById(R.id.apps_recyclerView);
        appsList.setAdapter(new AppListAdapter(this));
        appsList.setLayoutManager(new LinearLayoutManager(this));
    }
}
