package com.galbetro.totalcontrol.activitys;

import a.a.b.a_2;
import a.a.b.b_2;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RadioGroup;

import com.galbetro.totalcontrol.R;
import com.galbetro.totalcontrol.app.App;
import com.galbetro.totalcontrol.fragments.AudioFragment;
import com.galbetro.totalcontrol.fragments.VideoFragment;
import com.galbetro.totalcontrol.imaging.StatusBarUtil;
import com.galbetro.totalcontrol.imaging.ToastUtils;
import com.galbetro.totalcontrol.media.MediaServer;

import java.io.IOException;

public class AudioVideoActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    private Context context;
    private RadioGroup radioGroup;
    private Fragment[] fragments;

    private final String TAG = AudioVideoActivity.class.getSimpleName();

    private LocalBroadcastManager broadcastManager;
    private a_2 disposables = new a_2();

    private MediaServer server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_video);
        context = this;

        StatusBarUtil.setStatusBarColor(context, ContextCompat.getColor(context, R.color.colorPrimary));
        broadcastManager = LocalBroadcastManager.getInstance(context);

        // The fragments and the media server are set up only after storage permission is granted.
        requestStoragePermission();
    }

    private void requestStoragePermission() {
        b_2 disposable = new com.tbruyelle.rxpermissions2.b_2(this).b(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                .subscribeOn(a.a.i.a_2.b())
                .observeOn(a.a.a.b.a_2.a())
                .subscribe(this::handlePermissionResult);
        disposables.a(disposable);
    }

    private void handlePermissionResult(com.tbruyelle.rxpermissions2.a_2 permission) throws Exception {
        if (permission.b) { //Tai nguyen cap
            showDefaultFragment();
        } else {
            // On refusal the activity closes, so no fragment or server is ever created.
            ToastUtils.showToast(context, R.string.decline_permission);
            finish();
        }
    }

    private void showDefaultFragment() {
        radioGroup = findViewById(R.id.audio_video_rg);
        radioGroup.setOnCheckedChangeListener(this);

        // Index 0 is video and index 1 is audio. onCheckedChanged relies on this order.
        fragments = new Fragment[]{new VideoFragment(), new AudioFragment()};
        getSupportFragmentManager().beginTransaction().add(R.id.audio_video_fl, fragments[0]).commit();
        try {
            // Keeps an existing server, so a repeated permission result does not open port 8194
            // twice.
            if (server == null) {
                server = new MediaServer(8194);
            }

            // App holds this server until onDestroy sets App's server back to null.
            App.getInstance().setSettings(server);
        } catch (IOException e) {
            // If the server fails to start, the fragments still show, but App is given no server.
            e.printStackTrace();
        }
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.audio_video_back_txt:
                finish();
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.audio_rb:
                switchFragment(1);
                break;
            case R.id.video_rb:
                switchFragment(0);
                break;
        }
    }

    /**
     * Only reachable after showDefaultFragment, because the listener and the fragments array are
     * set there together.
     */
    private void switchFragment(int position) {
        getSupportFragmentManager().beginTransaction().replace(R.id.audio_video_fl, fragments[position]).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.a();
        if (server != null) {
            // The server is closed, and both this field and App's reference are cleared, so no
            // holder keeps a closed server.
            server.close();
            server = null;
            App.getInstance().setSettings(null);
        }

        if (radioGroup != null) {
            radioGroup.setOnCheckedChangeListener(null);
        }

        if (broadcastManager != null) {
            // Sent only once, because the manager is cleared right after.
            broadcastManager.sendBroadcast(new Intent("cancelSendAudioVideoAction"));
            broadcastManager = null;
        }
    }
}
