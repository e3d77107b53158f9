/*
 * Lists the device's videos from the MediaStore in a 7-column grid, grouped into day sections, and
 * loads them in batches of up to 50 accepted rows on one background thread. loadVideos queues
 * queryVideos, which appends rows to the current videoFiles list and posts a copy to handler;
 * handler gives that copy to the adapter and closes the loading dialog. Scrolling near the end
 * asks for the next batch. The flags loading and loadFinished and the offset field tie these calls
 * together, and onDestroyView resets them and swaps in a new list so that a query still running
 * for the old view is ignored.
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galbetro.totalcontrol.R;
import com.galbetro.totalcontrol.activitys.PlayActivity;
import com.galbetro.totalcontrol.adapters.VideoAdapter;
import com.galbetro.totalcontrol.app.App;
import com.galbetro.totalcontrol.imaging.DisplayUtils;
import com.galbetro.totalcontrol.imaging.StringUtils;
import com.galbetro.totalcontrol.imaging.FormatUtils;
import com.galbetro.totalcontrol.imaging.ToastUtils;
import com.galbetro.totalcontrol.entitys.VideoFile;
import com.galbetro.totalcontrol.entitys.VideoInfo;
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

public class VideoFragment extends Fragment {

    private Context context;
    private LoadingDialog loadingDialog;
    private RecyclerView recyclerView;
    private VideoAdapter adapter;
    // The list the current query fills; onDestroyView starts a new one.
    private volatile List<VideoFile> videoFiles = new ArrayList<>();

    /**
     * A single-thread pool, so only one queryVideos runs at a time. onDestroyView shuts it down
     * and sets it to null, and onCreateView then makes a new one.
     */
    private ExecutorService executor;

    /**
     * Stays true until the first reply reaches handler. While it is true, each loadVideos shows
     * the loading dialog, and the first reply shows a toast if no videos were found.
     */
    private boolean firstLoad = true;
    /**
     * Set when a batch ends with a count that is not a multiple of 50, which means the cursor ran
     * out. After that, loadVideos and the scroll listener do nothing.
     */
    private boolean loadFinished = false;
    /**
     * Set by loadVideos before it queues a query and cleared by queryVideos, so scrolling does not
     * queue batches that overlap.
     */
    private boolean loading = false;
    /**
     * The cursor position the next batch starts from. It counts raw MediaStore rows, including
     * filtered ones, not the items shown.
     */
    private int offset = 0;
    private LocalBroadcastManager broadcastManager;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context = getContext();

        View view = inflater.inflate(R.layout.fragment_video_audio_layout, container, false);

        initView(view);

        broadcastManager = LocalBroadcastManager.getInstance(App.getInstance());

        if (executor == null)
            executor = Executors.newScheduledThreadPool(1);
        loadVideos();
        return view;
    }

    /**
     * A Handler built without a Looper binds to the looper of the thread that constructs it, so
     * adapter updates run there and not on the executor thread. A message with what 200 carries a
     * copied list of days; any other what only closes the dialog.
     */
    public Handler handler = new Handler(message -> {
        if (message.what == 200) {
            if (adapter != null)
                adapter.setVideoFiles((List<VideoFile>) message.obj);
        }
        dismissDialog();
        if (firstLoad) {
            firstLoad = false;
            // Reads the live list, which by now holds every row the first batch accepted.
            if (videoFiles.size() == 0)
                ToastUtils.showToast(context, R.string.not_video_file);
        }
        return false;
    });

    private void dismissDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * While the first reply is still pending, the dialog is shown even if a load is running; the
     * loading and loadFinished check after it keeps a second query from being queued.
     */
    private synchronized void loadVideos() {
        if (firstLoad) {
            if (loadingDialog == null)
                loadingDialog = new LoadingDialog(getActivity());
            loadingDialog.show(true, getString(R.string.please_wait), null, true);
        }
        if (loadFinished || loading) {
            return;
        }
        loading = true;

        executor.execute(this::queryVideos);
    }

    private void queryVideos() {
        // Keeps the list this query started with. Since onDestroyView replaces videoFiles,
        // comparing against this reference later shows whether the result is stale.
        List<VideoFile> files = videoFiles;
        // Each batch runs the full query again, newest modification first, and then jumps to
        // offset instead of keeping a cursor open between batches.
        Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                null, null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");

        // moveToPosition fails when the cursor is empty or offset is at or past its end, which
        // sends control to the else branch.
        if (cursor != null && cursor.moveToPosition(offset)) {
            cursor.moveToPosition(offset);
            int index = 0;
            // getColumnIndexOrThrow throws if a column is missing, and URLEncoder.encode declares
            // UnsupportedEncodingException. Either one lands in the catch, which still posts the
            // rows collected so far.
            try {
                while (true) {

                    VideoInfo videoInfo = new VideoInfo();

                    //路径
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    long duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));

                    File file = new File(path);
                    // Rows are grouped by the file's own lastModified day, formatted with the
                    // format_date resource. The string compared below is what a zero time formats
                    // to, so files with no usable time are skipped.
                    long time = file.lastModified();
                    String date = new SimpleDateFormat(getString(R.string.format_date), Locale.CHINA)
                            .format(new Date(time));
                    if (!date.equals("1970年1月1日")) { //这个格式是系统时间为0的情况,过滤掉
                        String formatDuration = FormatUtils.formatDuration(duration);
                        if (!formatDuration.equals("00:00:00")) { //这个是无效时长的数据，过滤掉
                            String name = file.getName();

                            if (!name.endsWith(".m4r") && !name.endsWith(".wmv")) { //过滤无效视频格式
                                videoInfo.setName(name);
                                // URLEncoder also encodes the slashes, so the whole absolute path
                                // becomes one URL segment in the link built on click. The raw path
                                // is stored separately.
                                videoInfo.setPath(URLEncoder.encode(file.getAbsolutePath(), "UTF-8"));
                                videoInfo.setDuration(formatDuration);
                                videoInfo.setOriginalPath(path);
                                videoInfo.setDurationLong(duration);

                                // Looks up the day with a linear search over every section, so a
                                // row joins its day's section wherever that section sits in the
                                // list.
                                boolean isNeedAdd = true;
                                for (VideoFile videoFile : files) {
                                    if (videoFile.getDate().equals(date)) {
                                        List<VideoInfo> videoInfos = videoFile.getVideoInfos();
                                        videoInfos.add(videoInfo);
                                        isNeedAdd = false;
                                        break;
                                    }
                                }
                                //新的一天创建新的日视频列表
                                if (isNeedAdd) {
                                    VideoFile videoFile = new VideoFile();
                                    List<VideoInfo> videoInfos = new ArrayList<>();
                                    videoFile.setDate(date);
                                    videoInfos.add(videoInfo);
                                    videoFile.setVideoInfos(videoInfos);
                                    files.add(videoFile);
                                }
                                // Only accepted rows count toward the limit of 50. Because
                                // moveToNext runs before the index check, the cursor is already on
                                // the next unread row when the 50th row ends the loop.
                                ++index;
                            }
                        }
                    }

                    //分批加载，每次最多50条
                    if (!cursor.moveToNext() || index >= 50)
                        break;
                }
                // A query whose view is gone changes nothing.
                if (files != videoFiles)
                    return;
                // The cursor also passed the skipped rows, so the next batch starts where it
                // stopped.
                offset = cursor.getPosition();
                if (!cursor.isClosed())
                    cursor.close();
                loading = false;
                // Example: a batch that accepts 12 rows before moveToNext fails sets loadFinished.
                // A batch that accepts exactly 50 as the cursor runs out, or that accepts none,
                // leaves it unset, and the next call goes to the else branch.
                if (index % 50 != 0)
                    loadFinished = true;
            } catch (Exception e) {
                e.printStackTrace();
                if (files != videoFiles)
                    return;
                // The next batch starts after the row that failed.
                loading = false;
                offset = cursor.getPosition() + 1;
            } finally {
                if (!cursor.isClosed())
                    cursor.close();
            }
            // The adapter gets a copy, as the next batch is read into these lists here.
            handler.obtainMessage(200, copyOf(files)).sendToTarget();
        } else {
            if (cursor != null)
                cursor.close();
            // Only a query for the current view replies. The 400 reply just closes the dialog and,
            // on the first load, shows the empty-list toast.
            if (files == videoFiles)
                handler.sendEmptyMessage(400);
        }
    }

    /**
     * Copies the list of days and each day's video list, but the VideoInfo objects are shared with
     * the originals.
     */
    private static List<VideoFile> copyOf(List<VideoFile> videoFiles) {
        List<VideoFile> copy = new ArrayList<>();
        for (VideoFile videoFile : videoFiles) {
            VideoFile day = new VideoFile();
            day.setDate(videoFile.getDate());
            day.setVideoInfos(new ArrayList<>(videoFile.getVideoInfos()));
            copy.add(day);
        }
        return copy;
    }

    private void initView(View view) {
        // One intent is built for each view and reused; each click overwrites its link extra.
        Intent intent = new Intent("audioVideoLinkAction");

        recyclerView = view.findViewById(R.id.fragment_video_audio_rv);
        adapter = new VideoAdapter();
        // Seven columns, with SectionedSpanSizeLookup letting the adapter's items set how many of
        // them they span.
        final GridLayoutManager layoutManager = new GridLayoutManager(context, 7, GridLayoutManager.VERTICAL, false);
        layoutManager.setSpanSizeLookup(new SectionedSpanSizeLookup(adapter, layoutManager));
        recyclerView.setLayoutManager(layoutManager);
        adapter.setOnItemClickListener(item -> {
            if (item instanceof VideoInfo) {
                // Playback goes through the app's media server, so the click stops with a toast if
                // the server or the host address is missing.
                if (App.getInstance().getMediaServer() == null) {
                    ToastUtils.showToastIfNotEmpty(context, "DLNA server create fail!"); //dlna服务创建失败
                    return;
                }
                String hostAddress = DisplayUtils.getIpAddress(context);
                if (StringUtils.isEmpty(hostAddress)) {
                    ToastUtils.showToast(context, R.string.wifi_not_connect);
                    return;
                }
                VideoInfo videoInfo = (VideoInfo) item;
                String path = videoInfo.getPath();
                if (StringUtils.isEmpty(path)) {
                    return;
                }
                intent.putExtra("link", "http://" + hostAddress + ":8194" + File.separator + path);
                broadcastManager.sendBroadcast(intent);
                App.getInstance().setExtra(videoInfo);
                startActivity(new Intent(context, PlayActivity.class));
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int lastCompletelyVisibleItemPosition = layoutManager.findLastCompletelyVisibleItemPosition();
                int itemCount = layoutManager.getItemCount();
                if (loadFinished || loading)
                    return;
                // Loads more when the last fully visible position is within 21 items, three rows
                // of the grid, of the item count. For example, with 120 items, reaching position
                // 99 triggers a load.
                if (lastCompletelyVisibleItemPosition + 21 >= itemCount) { //当前显示最后项距离全部还有21
                    loadVideos();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        dismissDialog();
        firstLoad = true;
        loadFinished = false;
        loading = false;
        offset = 0;
        videoFiles = new ArrayList<>();
        if (recyclerView != null)
            recyclerView.clearOnScrollListeners();
        handler.removeCallbacksAndMessages(null);
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
