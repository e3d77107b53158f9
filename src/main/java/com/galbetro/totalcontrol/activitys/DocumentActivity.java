/*
 * Lists Word, Excel, PowerPoint and text files from MediaStore, grouped by formatted modification
 * date in a sectioned list, and lets a tap request sending a file. After the storage permission is
 * granted, a two-thread executor runs the first page query and a connection to the file server
 * whose address App holds. Each query reads up to 50 non-empty files from a cursor offset, appends
 * them to documents and posts a copy to the main-thread handler, which feeds the adapter and
 * closes the wait dialog. Scrolling near the end loads the next page, guarded by loading,
 * endReached and offset. Sending is done elsewhere: taps broadcast "startSendFileAction", and the
 * receiver shows or hides a wait dialog on "showWaitDialog" and "hideWaitDialog".
 */
package com.galbetro.totalcontrol.activitys;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galbetro.totalcontrol.R;
import com.galbetro.totalcontrol.adapters.DocumentAdapter;
import com.galbetro.totalcontrol.app.App;
import com.galbetro.totalcontrol.entitys.Document;
import com.galbetro.totalcontrol.entitys.FileInfo;
import com.galbetro.totalcontrol.entitys.ServerInfo;
import com.galbetro.totalcontrol.imaging.FormatUtils;
import com.galbetro.totalcontrol.imaging.Logger;
import com.galbetro.totalcontrol.imaging.StatusBarUtil;
import com.galbetro.totalcontrol.imaging.StringUtils;
import com.galbetro.totalcontrol.imaging.ToastUtils;
import com.galbetro.totalcontrol.services.TcpSocket;
import com.galbetro.totalcontrol.views.LoadingDialog;
import com.truizlop.sectionedrecyclerview.SectionedSpanSizeLookup;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class DocumentActivity extends BaseActivity {

    private Context context;

    private final String TAG = DocumentActivity.class.getSimpleName();

    private LocalBroadcastManager broadcastManager;
    private CompositeDisposable disposables = new CompositeDisposable();

    private DocumentAdapter adapter;
    private RecyclerView recyclerView;

    /**
     * One Document per date string, each holding that day's files; only queryDocuments on the
     * executor adds to it, and the adapter only ever sees copies.
     */
    private List<Document> documents = new ArrayList<>();

    /**
     * While true, every loadMore call shows the wait dialog; the first handled message sets it to
     * false.
     */
    private boolean firstLoad = true; //Lan dau tien tai
    /**
     * Set when a page returns fewer than 50 files, after which the scroll listener stops loading.
     */
    private boolean endReached = false;
    private boolean loading = false;
    /**
     * Cursor row where the next page begins; it counts skipped rows as well, so it is a row index
     * and not a file count.
     */
    private int offset = 0;

    /**
     * The field is created while the activity is constructed on the main thread, so the Handler
     * binds to the main looper and handleMessage runs there.
     */
    private Handler handler = new Handler(this::handleMessage);
    /**
     * Two threads, so a page query and the server connection can run at the same time.
     */
    private ExecutorService executor;

    private LoadingDialog waitDialog;

    private TcpSocket fileSender;

    /**
     * Time of the last FileInfo tap, whether or not that tap was allowed.
     */
    private long lastClickTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document);
        context = this;

        StatusBarUtil.setStatusBarColor(context, ContextCompat.getColor(context, R.color.colorPrimary));
        broadcastManager = LocalBroadcastManager.getInstance(context);

        setupRecyclerView();
        requestStoragePermission();

        IntentFilter filter = new IntentFilter();
        filter.addAction("showWaitDialog");
        filter.addAction("hideWaitDialog");
        broadcastManager.registerReceiver(receiver, filter);
    }

    private void requestStoragePermission() {
        Disposable disposable = new RxPermissions(this).requestEachCombined(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE})
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handlePermissionResult);
        disposables.add(disposable);
    }

    private void handlePermissionResult(Permission permission) throws Exception {
        if (permission.granted) { //Tai nguyen cap
            if (executor == null) {
                // The null check keeps a second grant callback from creating another pool.
                executor = Executors.newScheduledThreadPool(2);
            }
            loadMore();

            // Submitted after loadMore, so with two threads the connection does not wait for the
            // query to finish.
            executor.execute(this::connectFileServer);
        } else {
            ToastUtils.showToast(context, R.string.decline_permission);
            finish();
        }
    }

    private void setupRecyclerView() {
        recyclerView = findViewById(R.id.document_rv);
        adapter = new DocumentAdapter();

        // A single column turns the grid into a list, with the lookup assigning spans to section
        // headers and items.
        final GridLayoutManager layoutManager = new GridLayoutManager(context, 1, GridLayoutManager.VERTICAL, false);
        SectionedSpanSizeLookup lookup = new SectionedSpanSizeLookup(adapter, layoutManager);
        layoutManager.setSpanSizeLookup(lookup);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setLayoutManager(layoutManager);

        adapter.setOnItemClickListener(this::onItemClick);

        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int lastItem = layoutManager.findLastCompletelyVisibleItemPosition();
                int totalItems = layoutManager.getItemCount();

                // Loads when the last fully visible position is within 10 of the adapter's count,
                // which includes section headers; with 60 positions, reaching position 50 triggers
                // it, because 50 + 10 >= 60.
                if (!endReached && !loading && (lastItem + 10) >= totalItems) {
                    loadMore();
                }
            }
        });
    }

    private void onItemClick(Object data) {
        // isClickAllowed runs only for FileInfo data, so taps on anything else leave the click
        // timer untouched.
        if (data instanceof FileInfo && isClickAllowed()) {
            FileInfo info = (FileInfo) data;

            Intent intent = new Intent("startSendFileAction");
            intent.putExtra("requestSendFileKey", info);
            broadcastManager.sendBroadcast(intent);

            Logger.log(TAG, "file info:" + info.getFileName());
        }
    }

    private boolean isClickAllowed() {
        // The timer is reset even on a refused tap: taps at 0 ms, 600 ms and 1400 ms give allowed,
        // refused, refused, since each is under 1000 ms after the one before.
        boolean allow = System.currentTimeMillis() - lastClickTime >= 1000;
        lastClickTime = System.currentTimeMillis();
        return allow;
    }

    private synchronized void loadMore() {
        // The dialog is shown before the early return, so a first-load call that is refused still
        // shows it; the null check avoids a second dialog.
        if (firstLoad) {
            if (waitDialog == null) {
                waitDialog = new LoadingDialog(this);
            }

            waitDialog.show(true, getString(R.string.please_wait), null, true);
        }

        if (endReached || loading) {
            return;
        }

        // Set before submitting, so scroll events cannot queue a second query. A read page or a
        // thrown exception resets it; a 400 leaves it true.
        loading = true;
        executor.execute(this::queryDocuments);
    }

    @SuppressWarnings("unchecked")
    private boolean handleMessage(Message message) {
        // A 400 message leaves the adapter as it was, yet still closes the dialog and ends the
        // first-load state below.
        if (message.what == 200 && adapter != null) {
            adapter.setDocuments((List<Document>) message.obj);
        }

        dismissWaitDialog();

        if (firstLoad) {
            // Sets it to false; this is the only place it changes.
            firstLoad = !firstLoad;

            if (documents.size() == 0) {
                ToastUtils.showToast(context, R.string.not_matching_file);
            }
        }

        // Returning false lets the Handler's own handleMessage run after this callback.
        return false;
    }

    /**
     * Truy van cac file word/excel/powerpoint/txt
     * Gui ve Message Handler
     */
    private void queryDocuments() {
        // Every page reruns the full query, newest modification first, and pages by moving the
        // cursor to offset rather than by limiting the query.
        Cursor cursor = getContentResolver().query(MediaStore.Files.getContentUri("external"),
                null,
                "(_data LIKE '%.doc' " + //Word
                        "or _data LIKE '%.docx' " + //Word new version
                        "or _data LIKE '%.xls' " + //Excel
                        "or _data LIKE '%.xlsx' " + //Excel new version
                        "or _data LIKE '%.ppt' " + //PowerPoint
                        "or _data LIKE '%.pptx' " + //PowerPoint new version
                        "or _data LIKE '%.txt')", //text
                null,
                MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC");

        // moveToPosition fails when offset is at or past the row count; with 120 rows and offset
        // 120 the result is a 400 message, and endReached is not set here.
        if (cursor == null || !cursor.moveToPosition(offset)) {
            if (cursor != null) {
                cursor.close();
            }
            handler.sendEmptyMessage(400);
            return;
        }

        cursor.moveToPosition(offset);
        int count = 0;

        // Used only to build the prefix for skipping files under this app's own "log" folder; the
        // cache path stands in for it when external storage is unavailable.
        File externalDir = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        if (externalDir == null) {
            externalDir = new File(getCacheDir().getAbsolutePath() + File.separator + Environment.DIRECTORY_DOCUMENTS);
        }

        try {
            do {
                FileInfo info = new FileInfo();
                String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));

                // Inside do-while, continue jumps to the loop condition, so the cursor still
                // advances and the skipped row is not counted.
                if (filePath.startsWith(externalDir.getAbsolutePath() + File.separator + "log"))
                    continue;

                //Lay ten file
                String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                //Lay loai file
                String fileType = filePath.substring(filePath.lastIndexOf(".") + 1);

                //Dung luong file
                long fileSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE));
                String formatSize = FormatUtils.formatSize(fileSize);

                //Ngay sua
                String format = getString(R.string.format_date);
                // The date comes from File.lastModified and not from the MediaStore column, and a
                // missing file reports 0, which formats as the epoch date.
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.CHINA);
                File file = new File(filePath);
                String date = sdf.format(new Date(file.lastModified()));

                // Zero-byte rows are read but neither shown nor counted toward the 50.
                if (fileSize > 0) {
                    info.setFilePath(filePath);
                    info.setFileName(fileName);
                    info.setFileType(fileType);
                    info.setFileSize(formatSize);
                    info.setModifyDate(date);

                    boolean add = true;
                    // Kiem tra neu da ton tai ngay trong list
                    for (Document document : documents) {
                        // Groups match on the formatted string, so the R.string.format_date
                        // pattern sets how finely files are grouped.
                        if (document.getDate().equals(date)) {
                            document.getFileInfos().add(info);
                            add = false;
                            break;
                        }
                    }

                    // Van chua tim dc ngay thi tao moi
                    if (add) {
                        Document document = new Document();
                        document.setDate(date);
                        List<FileInfo> fileInfos = new ArrayList<>();
                        fileInfos.add(info);
                        document.setFileInfos(fileInfos);
                        documents.add(document);
                    }

                    count++;
                }
            } while (cursor.moveToNext() && count < 50);

            loading = false;

            // The cursor also passed the skipped log and empty files, so the next page starts
            // where it stopped.
            offset = cursor.getPosition();

            // Since count is at most 50, this means fewer than 50 files; a page in which every row
            // was skipped has count 0, which does not set endReached.
            if (count % 50 != 0) {
                endReached = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The next page starts after the row that failed.
            loading = false;
            offset = cursor.getPosition() + 1;
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }

        // Also sent after a caught exception, so the wait dialog still closes. The adapter gets a
        // copy, as the next page is read into these lists on the executor.
        handler.obtainMessage(200, copyOf(documents)).sendToTarget();
    }

    /**
     * Copies each Document and its list, but the FileInfo objects are shared with the originals.
     */
    private static List<Document> copyOf(List<Document> documents) {
        List<Document> copy = new ArrayList<>();
        for (Document document : documents) {
            Document day = new Document();
            day.setDate(document.getDate());
            day.setFileInfos(new ArrayList<>(document.getFileInfos()));
            copy.add(day);
        }
        return copy;
    }

    /**
     * Ket noi den server truyen file
     */
    private void connectFileServer() {
        // Runs on an executor thread, so constructing the socket never blocks the UI.
        ServerInfo info = App.getInstance().getServerInfo();
        // Without a known server address, no sender is created, and App's fileSocket is left
        // unchanged.
        if (info == null) { //Neu khong ghi nhan duoc dia chi ip
            return;
        }

        String ip = info.getIp();

        if (StringUtils.isEmpty(ip)) { //Neu chuoi dia chi IP rong
            return;
        }

        try {
            if (fileSender == null) {
                fileSender = new TcpSocket(context, ip, 18603);
            }
            // onDestroy may have run while this connected, and then never closes the sender.
            if (isDestroyed() && fileSender != null) {
                fileSender.close();
                return;
            }

            // App holds this sender until onDestroy sets App's fileSocket back to null.
            App.getInstance().setFileSocket(fileSender);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Nulling the field lets the next showWaitDialog broadcast or first-load call create a new
     * dialog.
     */
    private void dismissWaitDialog() {
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }

    public void onClick(View view) {
        if (view.getId() == R.id.document_back_txt) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes the dialog while the window still exists.
        dismissWaitDialog();

        disposables.dispose();

        documents.clear();

        if (recyclerView != null) {
            recyclerView.clearOnScrollListeners();
        }

        if (fileSender != null) {
            fileSender.close();
            fileSender = null;
        }

        // Cleared even when no sender was created, so App keeps no socket from this screen.
        App.getInstance().setFileSocket(null);

        if (broadcastManager != null) {
            // Broadcast before unregistering, so this receiver is still registered when it goes
            // out.
            broadcastManager.sendBroadcast(new Intent("exitSendFileAction"));
            broadcastManager.unregisterReceiver(receiver);
            broadcastManager = null;
        }

        // Drops any queued 200 or 400 message so handleMessage cannot run on the destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);

        if (executor != null && !executor.isShutdown()) {
            // shutdownNow interrupts a running query or connection and discards queued ones.
            executor.shutdownNow();
            executor = null;
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy; LocalBroadcastManager delivers on the
     * main thread, so the dialog can be touched directly.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (StringUtils.isEmpty(action)) {
                return;
            }
            switch (action) {
                case "showWaitDialog": //Bat dau gui file
                    // When a dialog is already up, for example the first-load one, it stays as it
                    // is and no new message is shown.
                    if (waitDialog == null) {
                        waitDialog = new LoadingDialog(DocumentActivity.this);
                        waitDialog.show(true, getString(R.string.hint_waiting), null, true);
                    }
                    break;
                case "hideWaitDialog": //Gui file xong
                    dismissWaitDialog();

                    // A missing extra reads as -1 and shows the failure toast, as does any value
                    // other than 1.
                    int result = intent.getIntExtra("success", -1);

                    if (result == 1) { //Truyen file thanh cong
                        ToastUtils.showToast(DocumentActivity.this.context, R.string.file_upload_success);
                    } else {
                        ToastUtils.showToast(DocumentActivity.this.context, R.string.file_upload_fail);
                    }
                    break;
            }
        }
    };
}
