/*
 * Shows a video list or an audio list in one container, switched by a radio group, and runs a
 * MediaServer for as long as the activity lives. Setup waits for the storage permission: onCreate
 * only requests it, and the grant callback builds the fragments, attaches the listener, creates
 * the server and hands it to App. A refusal shows a toast and finishes, so radioGroup, fragments
 * and server stay null. onDestroy reverses the setup: it disposes the request, closes the server,
 * clears App's reference, detaches the listener and broadcasts "cancelSendAudioVideoAction"
 * locally.
 */
package com.galbetro.totalcontrol.activitys;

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
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.IOException;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class AudioVideoActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

    private Context context;
    private RadioGroup radioGroup;
    /**
     * Index 0 is the video fragment and index 1 the audio fragment, matching the positions
     * onCheckedChanged passes; the array is null until the permission is granted.
     */
    private Fragment[] fragments;

    private final String TAG = AudioVideoActivity.class.getSimpleName();

    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the permission subscription so onDestroy can stop a result from reaching a finished
     * activity.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Created once in showDefaultFragment and closed in onDestroy; it stays null if its
     * constructor throws.
     */
    private MediaServer server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_video);
        context = this;

        StatusBarUtil.setStatusBarColor(context, ContextCompat.getColor(context, R.color.colorPrimary));
        broadcastManager = LocalBroadcastManager.getInstance(context);

        requestStoragePermission();
    }

    private void requestStoragePermission() {
        // requestEachCombined folds the whole array into one Permission, and the result is
        // observed on the main thread because the callback touches views.
        Disposable disposable = new RxPermissions(this).requestEachCombined(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePermissionResult);
        disposables.add(disposable);
    }

    private void handlePermissionResult(Permission permission) throws Exception {
        if (permission.granted) { //Tai nguyen cap
            showDefaultFragment();
        } else {
            ToastUtils.showToast(context, R.string.decline_permission);
            finish();
        }
    }

    private void showDefaultFragment() {
        radioGroup = findViewById(R.id.audio_video_rg);
        radioGroup.setOnCheckedChangeListener(this);

        // Both fragments are new instances on every call, so after a recreation the fragment the
        // manager put back is not fragments[0]; the first replace swaps it for one of these.
        fragments = new Fragment[]{new VideoFragment(), new AudioFragment()};
        // After a recreation the fragment manager has already put back the fragment shown before.
        if (getSupportFragmentManager().findFragmentById(R.id.audio_video_fl) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.audio_video_fl, fragments[0]).commit();
        }
        try {
            // Keeps a repeated grant callback from opening a second server.
            if (server == null) {
                server = new MediaServer(8194);
            }

            // Skipped when the constructor throws, so App then keeps whatever media server it had
            // before.
            App.getInstance().setMediaServer(server);
        } catch (IOException e) {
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

    private void switchFragment(int position) {
        // replace removes whatever fragment the container holds, including one restored by the
        // manager; the commit runs asynchronously.
        getSupportFragmentManager().beginTransaction().replace(R.id.audio_video_fl, fragments[position]).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        disposables.dispose();
        if (server != null) {
            server.close();
            server = null;
            // Cleared together with the close, so App never keeps a server that this activity
            // closed.
            App.getInstance().setMediaServer(null);
        }

        if (radioGroup != null) {
            radioGroup.setOnCheckedChangeListener(null);
        }

        if (broadcastManager != null) {
            // Sent while broadcastManager is still set; it is nulled afterwards so the broadcast
            // goes out at most once.
            broadcastManager.sendBroadcast(new Intent("cancelSendAudioVideoAction"));
            broadcastManager = null;
        }
    }
}
