/*
 * Adds each activity that extends this class to App's tracking in onCreate and removes it in
 * onDestroy, each time after the framework callback has run.
 */
package com.galbetro.totalcontrol.activitys;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.galbetro.totalcontrol.app.App;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        App.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        App.getInstance().removeActivity(this);
    }
}
