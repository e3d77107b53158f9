/*
 * Lists device audio from MediaStore in pages of up to 50 kept rows, grouped by each file's
 * last-modified date. loadAudio hands queryAudioFiles to a one-thread executor; the worker adds to
 * audioFiles and posts a copy as what 200, or what 400 when no row exists at offset, and onMessage
 * passes it to the adapter and closes the dialog. Scrolling near the end calls loadAudio again,
 * with offset, loading and allLoaded carrying paging state between runs, and onDestroyView resets
 * that state. Tapping an entry broadcasts a link on port 8194 and opens PlayActivity.
 */
package com.galbetro.totalcontrol.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galbetro.totalcontrol.R;
import com.galbetro.totalcontrol.activitys.PlayActivity;
import com.galbetro.totalcontrol.adapters.AudioAdapter;
import com.galbetro.totalcontrol.app.App;
import com.galbetro.totalcontrol.imaging.DisplayUtils;
import com.galbetro.totalcontrol.imaging.FormatUtils;
import com.galbetro.totalcontrol.imaging.StringUtils;
import com.galbetro.totalcontrol.imaging.ToastUtils;
import com.galbetro.totalcontrol.entitys.AudioFile;
import com.galbetro.totalcontrol.entitys.AudioInfo;
import com.galbetro.totalcontrol.views.LoadingDialog;
import com.truizlop.sectionedrecyclerview.SectionedSpanSizeLookup;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 音频碎片
 */

public class AudioFragment extends Fragment {

    private RecyclerView recyclerView;

    private Context context;

    private LocalBroadcastManager broadcastManager;

    private AudioAdapter audioAdapter;

    private LoadingDialog loadingDialog;

    // The list the current query fills; onDestroyView starts a new one.
    private volatile List<AudioFile> audioFiles = new ArrayList<>();

    // 线程池
    private ExecutorService executor;

    // 首次加载数据
    private boolean firstLoad = true;

    /**
     * Set once a page keeps fewer than 50 files; after that neither scrolling nor loadAudio starts
     * another query until onDestroyView clears it.
     */
    private boolean allLoaded = false;

    private boolean loading = false;

    // 当前游标
    private int offset = 0;

    private Handler handler;

    public AudioFragment() {
        handler = new Handler(this::onMessage);
    }

    /**
     * what 200 carries the copied list from queryAudioFiles; what 400 only closes the dialog.
     * Returning false lets Handler.handleMessage run afterwards, which the plain Handler leaves
     * empty.
     */
    @SuppressWarnings("unchecked")
    private boolean onMessage(Message message) {
        if (message.what == 200 && audioAdapter != null) {
            audioAdapter.setAudioFiles((List<AudioFile>) message.obj);
        }
        dismissDialog();
        if (firstLoad) {
            firstLoad = !firstLoad;
            // size counts date groups, so the toast appears only when the first result holds no
            // files at all.
            if (audioFiles.size() == 0) {
                ToastUtils.showToast(context, R.string.not_audio_file);
            }
        }
        return false;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        View view = inflater.inflate(R.layout.fragment_video_audio_layout, container, false);
        initViews(view);
        broadcastManager = LocalBroadcastManager.getInstance(context);
        // onDestroyView shuts the pool down and clears it, so a recreated view gets a fresh
        // single-thread pool and queries never run in parallel.
        if (executor == null) {
            executor = Executors.newScheduledThreadPool(1);
        }
        loadAudio();
        return view;
    }

    private void initViews(View view) {
        Intent intent = new Intent("audioVideoLinkAction");
        final GridLayoutManager layoutManager;

        recyclerView = view.findViewById(R.id.fragment_video_audio_rv);

        audioAdapter = new AudioAdapter();

        // Span count 1 with vertical orientation gives a single-column list.
        layoutManager = new GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false);

        layoutManager.setSpanSizeLookup(new SectionedSpanSizeLookup(audioAdapter, layoutManager));

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // 跳转播放页面
        audioAdapter.setOnItemClickListener(item -> onAudioClicked(intent, item));
        recyclerView.setAdapter(audioAdapter);
        // 滑动触底监听
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //可见区域最后一个视图item position
                int lastVisibleItem = layoutManager.findLastCompletelyVisibleItemPosition();
                //总的item数量
                int totalItemCount = layoutManager.getItemCount();
                if (!allLoaded) {
                    if (!loading) {
                        // Loads when the last fully visible position is within 10 of the item
                        // count: with 60 items and position 50 visible, 50 + 10 >= 60 triggers.
                        // With nothing fully visible the position is -1, so a list of 9 or fewer
                        // items also triggers.
                        if ((lastVisibleItem + 10) >= totalItemCount) {
                            //加载更多
                            loadAudio();
                        }
                    }
                }
            }
        });
    }

    /**
     * Acts only on AudioInfo entries and needs a media server, a non-empty device IP and a
     * non-empty path; an empty path returns with no message.
     */
    private void onAudioClicked(Intent intent, Object item) {
        if (item instanceof AudioInfo) {
            if (App.getInstance().getMediaServer() != null) {
                String ip = DisplayUtils.getIpAddress(context);
                if (!StringUtils.isEmpty(ip)) {
                    AudioInfo audioInfo = (AudioInfo) item;
                    String path = audioInfo.getPath();
                    if (!StringUtils.isEmpty(path)) {
                        // The stored path is already URL-encoded, slashes included, so the link
                        // ends in a single encoded segment after port 8194.
                        String link = "http://" + ip + ":8194" + File.separator + path;
                        intent.putExtra("link", link);
                        // 本地广播播放链接
                        broadcastManager.sendBroadcast(intent);
                        // 传递音频信息到播放界面
                        App.getInstance().setExtra(audioInfo);
                        Intent play = new Intent(context, PlayActivity.class);
                        startActivity(play);
                    }
                } else {
                    ToastUtils.showToast(context, R.string.wifi_not_connect);
                }
            } else {
                ToastUtils.showToastIfNotEmpty(context, "DLNA server create fail!");
            }
        }
    }

    /**
     * synchronized serializes calls into this method, and the loading flag stops a second submit
     * while one query is in progress.
     */
    private synchronized void loadAudio() {
        if (firstLoad) {
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(getActivity());
            }
            // Shown only while firstLoad is true; onMessage clears the flag after the first
            // result, so later pages load without the dialog.
            loadingDialog.show(true, getString(R.string.please_wait), null, true);
        }
        if (!allLoaded) {
            if (!loading) {
                loading = true;
                executor.execute(this::queryAudioFiles);
            }
        }
    }

    /**
     * 分页查询音频文件
     */
    private void queryAudioFiles() {
        // Every later identity check against audioFiles uses this reference to detect a reset made
        // during the query.
        List<AudioFile> files = audioFiles;
        // Sorted by _id descending, and each page re-runs the full query and then jumps to offset.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, "_id DESC");
        // 满足分页加载
        if (cursor == null || !cursor.moveToPosition(offset)) {
            if (cursor != null) {
                cursor.close();
            }
            // A query whose view is gone reports nothing.
            if (files == audioFiles) {
                handler.sendEmptyMessage(400);
            }
            return;
        }
        int page = 0;
        cursor.moveToPosition(offset);
        try {
            // continue inside this do-while jumps to the condition, so skipped rows still advance
            // the cursor but do not add to page.
            do {
                AudioInfo audioInfo = new AudioInfo();
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                String time = FormatUtils.formatDuration(duration);
                File f = new File(path);

                long longDate = f.lastModified();
                SimpleDateFormat dateFormat = new SimpleDateFormat(getString(R.string.format_date), Locale.CHINA);
                String date = dateFormat.format(new Date(longDate));
                // 过滤无效日期
                if(date.equals("1970年1月1日")){
                    // File.lastModified is 0 for a file it cannot read, which formats as the epoch
                    // date; the check relies on the pattern rendering it as this exact text in the
                    // device time zone.
                    continue;
                }
                // 大小
                String size = FormatUtils.formatSize(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE)));
                // 名称
                String name = f.getName();
                // 去除amr和ape格式
                if (name.endsWith(".amr") || name.endsWith(".ape")) {
                    continue;
                }
                audioInfo.setName(name);
                audioInfo.setPath(URLEncoder.encode(f.getAbsolutePath(), "UTF-8"));
                audioInfo.setDate(date);
                audioInfo.setSize(size);
                audioInfo.setTime(time);
                audioInfo.setDuration(duration);
                // 日期集合封装
                boolean isNewDate = true;

                // Linear search over existing groups; since rows arrive in _id order, not date
                // order, one date can gain files from later pages, and groups keep first-seen
                // order.
                for (AudioFile af : files) {
                    if (af.getDate().equals(date)) {
                        af.getAudioInfos().add(audioInfo);
                        isNewDate = false;
                        break;
                    }
                }
                if (isNewDate) {
                    AudioFile audioFile = new AudioFile();
                    List<AudioInfo> audioInfos = new ArrayList<>();
                    audioFile.setDate(date);
                    audioInfos.add(audioInfo);
                    audioFile.setAudioInfos(audioInfos);
                    files.add(audioFile);
                }
                // Counts kept rows only; the condition calls moveToNext before testing page, so
                // when page reaches 50 the cursor has already stepped to the first unread row.
                page++;
            } while (cursor.moveToNext() && page < 50);
            // A query whose view is gone changes nothing.
            if (files != audioFiles) {
                return;
            }
            loading = false;
            // The cursor also passed the skipped rows, so the next page starts where it stopped.
            offset = cursor.getPosition();
            // Example with 120 rows and none skipped: pages end at positions 50 and 100; the third
            // keeps 20 rows, moveToNext fails at 119 leaving position 120, and 20 % 50 != 0 sets
            // allLoaded.
            if (page % 50 != 0) {
                allLoaded = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (files != audioFiles) {
                return;
            }
            // The next page starts after the row that failed.
            loading = false;
            offset = cursor.getPosition() + 1;
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        // Sent after an exception too, so the adapter shows whatever was collected. The adapter
        // gets a copy, as the next page is read into these lists here.
        handler.obtainMessage(200, copyOf(files)).sendToTarget();
    }

    /**
     * Copies the group list and each inner list, but the AudioInfo objects themselves stay shared
     * with audioFiles.
     */
    private static List<AudioFile> copyOf(List<AudioFile> audioFiles) {
        List<AudioFile> copy = new ArrayList<>();
        for (AudioFile audioFile : audioFiles) {
            AudioFile day = new AudioFile();
            day.setDate(audioFile.getDate());
            day.setAudioInfos(new ArrayList<>(audioFile.getAudioInfos()));
            copy.add(day);
        }
        return copy;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissDialog();
        firstLoad = true;
        allLoaded = false;
        loading = false;
        offset = 0;
        audioFiles = new ArrayList<>();
        if (recyclerView != null) {
            recyclerView.clearOnScrollListeners();
        }
        // Drops results already posted but not yet handled, so they never reach the adapter of the
        // destroyed view.
        handler.removeCallbacksAndMessages(null);
        if (executor != null && !executor.isShutdown()) {
            // shutdownNow interrupts the worker, but the cursor loop does not check for
            // interruption, so a running query may finish; the list identity checks then discard
            // its results.
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Nulling the field makes loadAudio build a new dialog the next time one is needed.
     */
    private void dismissDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

}
