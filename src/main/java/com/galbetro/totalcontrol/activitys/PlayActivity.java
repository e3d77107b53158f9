/*
 * Remote playback control screen: it shows the name, duration and position of the audio or video
 * item held in App's extra slot, and mirrors play, pause, full/small screen, volume and seek
 * between its buttons and local broadcasts. onCreate reads the extra, fills the views through
 * bindInfo, then registers receiver for the server-side actions; onDestroy clears the extra and
 * unregisters. Clicks and seek-bar releases send outgoing actions, while received actions only
 * update icons, flags and the bar, so incoming state is not echoed back. isPlaying, isMaxScreen
 * and volume are written by both the receiver and onClick and decide which action the next click
 * sends.
 */
package com.galbetro.totalcontrol.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galbetro.totalcontrol.R;
import com.galbetro.totalcontrol.app.App;
import com.galbetro.totalcontrol.entitys.AudioInfo;
import com.galbetro.totalcontrol.entitys.VideoInfo;
import com.galbetro.totalcontrol.imaging.FormatUtils;
import com.galbetro.totalcontrol.imaging.Logger;
import com.galbetro.totalcontrol.imaging.StatusBarUtil;
import com.galbetro.totalcontrol.imaging.StringUtils;
import com.galbetro.totalcontrol.imaging.ToastUtils;

import java.io.Serializable;

public class PlayActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {

    private Context context;

    private LocalBroadcastManager localBroadcastManager;

    private TextView currentTimeText;
    private SeekBar progressBar;
    private ImageView pauseImage;
    private ImageView fullSmallImage;

    /**
     * Local copies of the remote player's state. Playback is assumed running and volume at its top
     * of 100 until a broadcast says otherwise.
     */
    private boolean isMaxScreen;
    private boolean isPlaying = true;
    private int volume = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        context = this;
        StatusBarUtil.setStatusBarColor(context, ContextCompat.getColor(context, R.color.colorPrimary));
        localBroadcastManager = LocalBroadcastManager.getInstance(context);
        // The item to show comes through App's shared extra rather than the Intent; onDestroy
        // resets it to null.
        Serializable extraData = App.getInstance().getExtra();
        if (extraData != null) {
            bindInfo(extraData);
        } else {
            ToastUtils.showToast(context, R.string.data_exception);
            // finish() does not end onCreate, so the receiver is still registered below and
            // onDestroy still unregisters it.
            finish();
        }
        // Only server-side actions are listened for; every action this screen sends has a
        // different name, so its own broadcasts are not delivered back to it.
        IntentFilter intentFilter = new IntentFilter("serverExitSendAudioVideoAction");
        intentFilter.addAction("audioVideoProgressAction");
        intentFilter.addAction("serverAudioVideoPlayAction");
        intentFilter.addAction("serverAudioVideoPauseAction");
        intentFilter.addAction("serverAudioVideoMaxScreenAction");
        intentFilter.addAction("serverAudioVideoMinScreenAction");
        intentFilter.addAction("serverAudioVideoVolumeAction");
        localBroadcastManager.registerReceiver(receiver, intentFilter);
    }

    /**
     * Fills the name, total time and seek-bar range from a VideoInfo or an AudioInfo. Any other
     * type leaves the labels at their layout text and the bar's max unchanged, but the bar is
     * still reset to 0 and given this listener.
     */
    private void bindInfo(Serializable extraData) {
        TextView nameText = findViewById(R.id.play_name_txt);

        currentTimeText = findViewById(R.id.play_current_time_txt);
        TextView totalTimeText = findViewById(R.id.play_total_time_txt);

        pauseImage = findViewById(R.id.play_pause_img);
        fullSmallImage = findViewById(R.id.play_full_small_img);

        progressBar = findViewById(R.id.play_progress_sb);
        if (extraData instanceof VideoInfo) {
            VideoInfo videoInfo = (VideoInfo) extraData;
            String name = videoInfo.getName();
            String time = videoInfo.getDuration();
            long duration = videoInfo.getDurationLong();
            if (!StringUtils.isEmpty(name)) {
                nameText.setText(name);
            }
            if (!StringUtils.isEmpty(time)) {
                // A total time of length 8, such as "01:02:03", has an hour field, so the
                // current-time label starts with the hh_mm_ss placeholder; a shorter one such as
                // "02:03" gets mm_ss.
                if (time.length() == 8) {
                    currentTimeText.setText(R.string.hh_mm_ss);
                } else {
                    currentTimeText.setText(R.string.mm_ss);
                }
                totalTimeText.setText(time);
            }
            // The max is the duration passed through FormatUtils.toSeconds, and positions are
            // later shown with FormatUtils.formatSeconds, so one bar step is treated as one
            // second.
            progressBar.setMax(FormatUtils.toSeconds(duration));
        } else if (extraData instanceof AudioInfo) {
            AudioInfo audioInfo = (AudioInfo) extraData;
            String name = audioInfo.getName();
            String time = audioInfo.getTime();
            long duration = audioInfo.getDuration();
            if (!StringUtils.isEmpty(name)) {
                nameText.setText(name);
            }
            if (!StringUtils.isEmpty(time)) {
                if (time.length() == 8) {
                    currentTimeText.setText(R.string.hh_mm_ss);
                } else {
                    currentTimeText.setText(R.string.mm_ss);
                }
                totalTimeText.setText(time);
            }
            progressBar.setMax(FormatUtils.toSeconds(duration));
        }
        progressBar.setProgress(0);
        progressBar.setOnSeekBarChangeListener(this);
    }

    /**
     * Applies server-side state to the views and sends nothing, so each change here is one-way.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent data) {
            if (data == null) return;
            String action = data.getAction();
            if (StringUtils.isEmpty(action)) return;
            switch (action) {
                case "serverExitSendAudioVideoAction":
                    finish();
                    break;
                case "audioVideoProgressAction":
                    String progressStr = data.getStringExtra("progress");
                    if (StringUtils.isEmpty(progressStr)) return;
                    // The position arrives as a string and is parsed to an int; a missing or empty
                    // value leaves the bar where it is.
                    int progress = Integer.parseInt(progressStr);
                    // This also fires onProgressChanged with fromUser false, which updates the
                    // label; onStopTrackingTouch is not reached, so the position is not sent back.
                    progressBar.setProgress(progress);
                    String progressTime = FormatUtils.formatSeconds(progress);
                    if (!StringUtils.isEmpty(progressTime)) {
                        currentTimeText.setText(progressTime);
                    }
                    break;
                case "serverAudioVideoPlayAction":
                    pauseImage.setImageResource(R.drawable.icon_av_pause);
                    isPlaying = true;
                    break;
                case "serverAudioVideoPauseAction":
                    pauseImage.setImageResource(R.drawable.icon_av_play);
                    isPlaying = false;
                    break;
                case "serverAudioVideoMaxScreenAction":
                    fullSmallImage.setImageResource(R.drawable.icon_av_simall);
                    isMaxScreen = true;
                    break;
                case "serverAudioVideoMinScreenAction":
                    fullSmallImage.setImageResource(R.drawable.icon_av_full);
                    isMaxScreen = false;
                    break;
                case "serverAudioVideoVolumeAction":
                    // -1 is the default for a missing extra, and any negative value is ignored,
                    // keeping the last known volume.
                    int newVolume = data.getIntExtra("volume", -1);
                    if (newVolume >= 0) {
                        volume = newVolume;
                    }
                    break;
            }
        }
    };

    /**
     * Bound from the layout. Each branch updates the icon and flag first, then the one
     * sendBroadcast at the end sends the chosen action; the back button and a volume button at its
     * limit set no action, so their Intent goes out without one.
     */
    public void onClick(View v) {
        Intent data = new Intent();
        switch (v.getId()) {
            case R.id.play_back_txt:
                finish();
                break;
            case R.id.play_pause_img:
                if (isPlaying) {
                    pauseImage.setImageResource(R.drawable.icon_av_play);
                    isPlaying = false;
                    data.setAction("audioVideoPauseAction");
                } else {
                    pauseImage.setImageResource(R.drawable.icon_av_pause);
                    isPlaying = true;
                    data.setAction("audioVideoPlayAction");
                }
                break;
            case R.id.play_volume_add_img:
                if (volume == 100) {
                    ToastUtils.showToast(context, R.string.max_volume);
                } else {
                    data.setAction("audioVideoVolumeAction");
                    // Steps of 5 clamped to 0..100: from 97 this gives 102, clamped to 100, and
                    // the next press only shows the max_volume toast.
                    volume += 5;
                    if (volume > 100) volume = 100;
                    data.putExtra("volume", volume);
                    Logger.log("PlayActivity", "volume add:" + volume);
                }
                break;
            case R.id.play_volume_subtract_img:
                if (volume == 0) {
                    ToastUtils.showToast(context, R.string.min_volume);
                } else {
                    data.setAction("audioVideoVolumeAction");
                    // From 3 this gives -2, clamped to 0.
                    volume -= 5;
                    if (volume < 0) volume = 0;
                    data.putExtra("volume", volume);
                    Logger.log("PlayActivity", "volume subtract:" + volume);
                }
                break;
            case R.id.play_full_small_img:
                if (isMaxScreen) {
                    fullSmallImage.setImageResource(R.drawable.icon_av_full);
                    isMaxScreen = false;
                    data.setAction("audioVideoMinScreenAction");
                } else {
                    fullSmallImage.setImageResource(R.drawable.icon_av_simall);
                    isMaxScreen = true;
                    data.setAction("audioVideoMaxScreenAction");
                }
                break;
        }
        localBroadcastManager.sendBroadcast(data);
    }

    /**
     * Runs for user drags and for setProgress calls from the receiver alike, so the label follows
     * the bar either way; nothing is sent from here.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        String progressTime = FormatUtils.formatSeconds(progress);
        if (!StringUtils.isEmpty(progressTime)) {
            currentTimeText.setText(progressTime);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Only the release of a drag sends a seek, carrying the final position as an int extra, so
     * intermediate drag positions are not broadcast.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Intent sendProgress = new Intent("sendAudioVideoProgressAction");
        int progress = seekBar.getProgress();
        sendProgress.putExtra("progress", progress);
        localBroadcastManager.sendBroadcast(sendProgress);
        Logger.log("PlayActivity", "stop tracking touch:" + progress);
    }

    /**
     * With the extra cleared, a later PlayActivity opened without a new extra shows the
     * data_exception toast and finishes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.getInstance().setExtra(null);
        if (localBroadcastManager != null) {
            localBroadcastManager.unregisterReceiver(receiver);
            localBroadcastManager = null;
        }
    }
}
