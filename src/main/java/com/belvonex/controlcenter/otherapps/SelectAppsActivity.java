package com.belvonex.controlcenter.otherapps;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.belvonex.controlcenter.AppResources;

public class SelectAppsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layout.activity_select_apps);
        RecyclerView appsList = findViewById(AppResources.Id.apps_recyclerView);
        appsList.setAdapter(new AppListAdapter(this));
        appsList.setLayoutManager(new LinearLayoutManager(this));
    }
}
