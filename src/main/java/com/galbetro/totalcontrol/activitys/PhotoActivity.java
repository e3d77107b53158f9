/*
 * Shows the device's JPEG and PNG images, newest first, in a seven-column grid with one section
 * per formatted taken date, and hands a selection over for sending. After storage permission is
 * granted, a two-thread pool loads pages of 50 rows from MediaStore. The same pool opens a TCP
 * socket to the stored server IP on port 18603, and the socket is published through App.
 * photoFiles, cursorPosition, loading and allLoaded are shared by the main thread and the query
 * thread, and each finished page goes back through handler as a copy of photoFiles. The send
 * button stores the chosen paths in App and broadcasts startSendPhotoAction, a local receiver
 * shows or hides the wait dialog and applies send limits, and onDestroy undoes all of this.
 */
package com.galbetro.totalcontrol.activitys;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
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
import android.widget.TextView;

import com.galbetro.totalcontrol.R;
import com.galbetro.totalcontrol.adapters.AlbumAdapter;
import com.galbetro.totalcontrol.app.App;
import com.galbetro.totalcontrol.imaging.Logger;
import com.galbetro.totalcontrol.imaging.StatusBarUtil;
import com.galbetro.totalcontrol.imaging.StringUtils;
import com.galbetro.totalcontrol.imaging.ToastUtils;
import com.galbetro.totalcontrol.entitys.PhotoFile;
import com.galbetro.totalcontrol.entitys.ServerInfo;
import com.galbetro.totalcontrol.services.TcpSocket;
import com.galbetro.totalcontrol.views.LoadingDialog;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;
import com.truizlop.sectionedrecyclerview.SectionedSpanSizeLookup;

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

/**
 * 相册界面
 */
public class PhotoActivity extends BaseActivity {

    /**
     * 上下文
     */
    private Context context;

    /**
     * 广播
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * RecyclerView控件
     */
    private RecyclerView recyclerView;

    /**
     * 适配器
     */
    private AlbumAdapter adapter;

    /** 发送照片textView */
    private TextView sendTextView;

    /** 等待框 */
    private LoadingDialog waitDialog;

    /** 防抖动 */
    private long lastClickTime;

    /** 日志标签 */
    private final String tag="PhotoActivity";

    /**
     * 所有收到的消息的处理
     */
    private Handler handler=new Handler(this::handleMessage);

    /**
     * Rxjava处理回收值
     */
    private CompositeDisposable disposables =new CompositeDisposable();

    /**
     * 相册集合数据
     */
    private List<PhotoFile> photoFiles=new ArrayList<>();

    /** 第一次加载 */
    private boolean firstLoad=true;

    /** 照片已全部加载完成 */
    private boolean allLoaded=false;

    /** 正在加载 */
    private boolean loading=false;

    /** 指针位置 */
    private int cursorPosition=0;

    /**
     * scheduler
     */
    private ExecutorService executor;

    /** SocketClient */
    private TcpSocket socketClient;

    /** 已经选择的个数 */
    private int selectedCount;

    /** 接收的限制数 */
    private int sendLimit;

    /**
     * Registered in onCreate for three actions and unregistered in onDestroy;
     * LocalBroadcastManager delivers to it on the main thread.
     */
    private BroadcastReceiver receiver=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) return;
            String action=intent.getAction();
            if(StringUtils.isEmpty(action)) return;
            switch (action){
                case "showWaitDialog":
                    // A dialog is created only when none is showing, so repeated requests do not
                    // stack dialogs; dismissWaitDialog clears the field again.
                    if(waitDialog==null){
                        waitDialog=new LoadingDialog(PhotoActivity.this);
                        waitDialog.show(true,getString(R.string.hint_waiting),null,true);
                    }
                    break;
                case "hideWaitDialog":
                    dismissWaitDialog();
                    // A missing extra reads as -1 and, like any value other than 1, counts as a
                    // failure. On success the adapter's limit drops by the photos just sent: a
                    // limit of 9 with 3 selected leaves 6.
                    int success=intent.getIntExtra("success",-1);
                    if(success==1){
                        if(adapter!=null)
                            adapter.resetWithLimit(sendLimit-selectedCount);
                        ToastUtils.showToast(PhotoActivity.this.context,R.string.send_photo_success);
                    }else {
                        ToastUtils.showToast(PhotoActivity.this.context,R.string.send_photo_fail);
                    }
                    break;
                case "sendPhotoLimitAction":
                    // Missing extras give a limit of -1 and an isAllow of true. isAllow true sets
                    // the maximum and false resets the adapter to that limit; both are skipped
                    // when there is no adapter.
                    sendLimit=intent.getIntExtra("sendPhotoLimitKey",-1);
                    boolean isAllow=intent.getBooleanExtra("isAllow",true);
                    //限制可传照片的个数
                    if(adapter!=null){
                        if(isAllow){
                            adapter.setMaxCount(sendLimit);
                        }else {
                            adapter.resetWithLimit(sendLimit);
                        }
                    }
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        context=PhotoActivity.this;
        //设置状态栏颜色
        StatusBarUtil.setStatusBarColor(context, ContextCompat.getColor(context,R.color.colorPrimary));
        //广播
        broadcastManager=LocalBroadcastManager.getInstance(context);
        //初始化视图
        initViews();
        //动态读取相册权限
        requestStoragePermission();
        //注册本地广播
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("showWaitDialog");
        intentFilter.addAction("hideWaitDialog");
        intentFilter.addAction("sendPhotoLimitAction");
        broadcastManager.registerReceiver(receiver,intentFilter);
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        //照片数
        int photoNum=getIntent().getIntExtra("photoNumKey",0);
        //发送照片TV
        sendTextView=findViewById(R.id.photo_send_txt);
        // The label starts as the send text followed by 0/photoNum. photoNum is 0 when the intent
        // lacks the extra, and the same number is passed to the adapter.
        sendTextView.setText(String.format("%s0/%s",getString(R.string.send_str),String.valueOf(photoNum)));
        //相册RV
        recyclerView= findViewById(R.id.photo_rv);
        //适配器
        adapter=new AlbumAdapter(sendTextView,photoNum);
        //Manager
        GridLayoutManager layoutManager=new GridLayoutManager(context,7,GridLayoutManager.VERTICAL,false);
        // Span sizes come from the adapter's section layout through SectionedSpanSizeLookup.
        layoutManager.setSpanSizeLookup(new SectionedSpanSizeLookup(adapter, layoutManager));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //当前item position+21==最大则加载下一个
                int currentPosition=layoutManager.findLastCompletelyVisibleItemPosition();
                int itemCount=layoutManager.getItemCount();
                // This runs on every scroll state change. When the last fully visible position
                // plus 21 reaches the item count, another page is requested, unless one is loading
                // or all are loaded. Example: 100 items with position 79 gives 100 ≥ 100, so it
                // loads.
                if(!allLoaded&&!loading)
                    if(currentPosition+21>=itemCount){
                    loadPhotos();
                }
            }
        });
    }


    /**
     * 动态读取相册权限
     */
    private void requestStoragePermission() {
        // requestEachCombined yields one combined Permission for the requested permission. The
        // subscription is kept in disposables so onDestroy can cancel it.
        Disposable d=new RxPermissions(this)
                .requestEachCombined(Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPermissionResult);
        disposables.add(d);
    }

    /**
     * 相册权限回调
     */
    private void onPermissionResult(Permission permission) throws Exception {
        if (permission.granted) {
            //允许权限，加载相册并加载界面
            if(executor==null)executor= Executors.newScheduledThreadPool(2);
            loadPhotos();
            executor.execute(this::connectServer);

        } else {
            ToastUtils.showToast(context,R.string.decline_permission);
            // Without storage access the screen closes.
            finish();
        }
    }

    /**
     * 子线程查询相册文件
     */
    synchronized private void loadPhotos(){
        //设置等待框
        if(firstLoad){
            // Only the first load shows this dialog; handleMessage dismisses it when the 200 or
            // 400 result arrives.
            if(waitDialog==null)waitDialog=new LoadingDialog(PhotoActivity.this);
            waitDialog.show(true,getString(R.string.please_wait),null,true);
        }
        // loading is set here on the main thread and cleared on the query thread after the page is
        // read. While it is true, no second query is submitted.
        if(!loading&&!allLoaded){
            loading=true;
            executor.execute(this::queryPhotos);
        }
    }

    /**
     * 查询相册
     */
    private void queryPhotos() {
        ContentResolver cr = getContentResolver();
        // The selection matches JPEG or PNG MIME types, ordered by newest modification first.
        // Every page runs the full query again and skips ahead to cursorPosition.
        String mimeTypeSelection = MediaStore.Images.ImageColumns.MIME_TYPE
                + "=? or "
                + MediaStore.Images.ImageColumns.MIME_TYPE
                + "=?";
        String[] selectionArgs = new String[]{"image/jpeg", "image/png"};
        Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null,
                mimeTypeSelection,
                selectionArgs,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            //分页
            if(!cursor.moveToPosition(cursorPosition)){
                cursor.close();
                handler.sendEmptyMessage(400);
                return;
            }
            cursor.moveToPosition(cursorPosition);
            int counter=0;
            try {
                do {
                    //获取图片路径
                    String imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    //获取拍摄时间
                    long dateTaken = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_TAKEN));
                    SimpleDateFormat sdf = new SimpleDateFormat(getString(R.string.format_date), Locale.CHINA);
                    String stringDate = sdf.format(new Date(dateTaken));
                    //循环查询，判断是否已添加到列表中，有就添加，没有就新建
                    boolean isNewDate = true;
                    // Rows are grouped by the formatted date string from the resource pattern. A
                    // row whose date matches an existing section is appended to it; otherwise a
                    // new section is added at the end. Sections therefore keep the order in which
                    // their dates first appear in the descending query.
                    for (PhotoFile photoFile : photoFiles) {
                        //比较日期
                        if (photoFile.getDate().equals(stringDate)) {
                            photoFile.getPhotoPaths().add(imagePath);
                            isNewDate = false;
                            break;
                        }
                    }
                    //是否新建
                    if (isNewDate) {
                        PhotoFile photoFile = new PhotoFile();
                        List<String> photoPaths = new ArrayList<>();
                        photoFile.setDate(stringDate);
                        photoPaths.add(imagePath);
                        photoFile.setPhotoPaths(photoPaths);
                        photoFiles.add(photoFile);
                    }
                    // Reading stops after 50 rows, leaving the cursor on the last row read. With
                    // 120 images, pages read 50, 50 and 20 rows, cursorPosition goes 50, 100, 120,
                    // and only the 20-row page sets allLoaded. With exactly 100 images, allLoaded
                    // stays false and the next call ends in the empty-offset branch.
                    if(++counter>=50)break;
                } while (cursor.moveToNext());
                cursor.close();
                loading=false;
                cursorPosition+=counter;
                if(counter%50!=0)
                    allLoaded=true;
            } catch (Exception e) {
                e.printStackTrace();
                // The next page starts after the row that failed.
                loading=false;
                // Rows read before the failure stay in photoFiles, and allLoaded is left
                // unchanged.
                cursorPosition=cursor.getPosition()+1;
            }finally {
                if(!cursor.isClosed())
                    cursor.close();
            }
            // The adapter gets a copy, as the next page is read into these lists on the executor.
            handler.obtainMessage(200, copyOf(photoFiles)).sendToTarget();
        }else{
            handler.sendEmptyMessage(400);
        }
    }

    /**
     * Builds new PhotoFile objects and new path lists; the path strings themselves are shared.
     */
    private static List<PhotoFile> copyOf(List<PhotoFile> photoFiles) {
        List<PhotoFile> copy=new ArrayList<>();
        for (PhotoFile photoFile : photoFiles) {
            PhotoFile day=new PhotoFile();
            day.setDate(photoFile.getDate());
            day.setPhotoPaths(new ArrayList<>(photoFile.getPhotoPaths()));
            copy.add(day);
        }
        return copy;
    }

    /**
     * 连接服务器
     */
    private void connectServer() {
        // This runs on the executor. With no stored server info or an empty IP it returns without
        // a socket, and an IOException from connecting is only logged. In each of these cases
        // App's file socket is not set here.
        ServerInfo serverInfo= App.getInstance().getServerInfo();
        if(serverInfo==null) return;
        String serverIp=serverInfo.getIp();
        if(StringUtils.isEmpty(serverIp)) return;
        try {
            if(socketClient==null)
                socketClient=new TcpSocket(context,serverIp,18603);
            // onDestroy may have run while this connected, and then never closes the socket.
            if(isDestroyed()&&socketClient!=null){
                socketClient.close();
                return;
            }
            // Published through App so other code can reach the connection; onDestroy sets it back
            // to null.
            App.getInstance().setFileSocket(socketClient);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 消息处理
     * @param msg
     * @return
     */
    @SuppressWarnings("unchecked")
    private boolean handleMessage(Message msg) {
        // Only 200 carries a page for the adapter, while both 200 and 400 close the wait dialog.
        // The empty-album toast is considered once, on the first result, judged by photoFiles on
        // the main thread.
        if(msg.what== 200){
            if(adapter!=null)
                adapter.setPhotoFiles((List<PhotoFile>) msg.obj);
        }
        dismissWaitDialog();
        if(firstLoad){
            firstLoad=false;
            if(photoFiles.size()==0){
                ToastUtils.showToast(context, R.string.not_photo_file);
            }
        }
        // Returning false lets the Handler go on to its own handleMessage.
        return false;
    }

    /**
     * 点击事件
     * @param v
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.photo_back_txt:
                finish();
                break;
            case R.id.photo_send_txt:
                if(adapter == null)return;
                //获得相册路径集合
                List<String> selectedPaths = adapter.getSelectedPaths();
                //获取到相片数
                selectedCount=selectedPaths.size();
                // selectedCount is kept for the receiver's hideWaitDialog branch, which subtracts
                // it from sendLimit. If shouldAllowSend passes, the paths are set in App before
                // startSendPhotoAction is broadcast.
                if (selectedCount<=0) {
                    //没有选择照片，直接弹出消息
                    ToastUtils.showColoredToast(context, R.string.select_photo_send, Color.WHITE);
                    return;
                }
                //防抖动
                if (!shouldAllowSend()) return;
                //设置传输路径
                App.getInstance().setPhotoPaths(selectedPaths);
                //开始传输
                broadcastManager.sendBroadcast(new Intent("startSendPhotoAction"));
                Logger.log(tag, "photos:" + String.valueOf(selectedPaths));
                break;
        }
    }

    /**
     * 防抖动
     * @return
     */
    private boolean shouldAllowSend() {
        // Example: a tap at 4500 ms after one at 4000 ms is refused. lastClickTime is updated even
        // on a refused tap, so steady tapping faster than once a second is refused every time.
        boolean allowed = (System.currentTimeMillis() - lastClickTime) >= 1000L;
        lastClickTime = System.currentTimeMillis();
        return allowed;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //关闭等待框
        dismissWaitDialog();
        // Clears the paths that onClick handed to App.
        App.getInstance().setPhotoPaths(null);
        //取消所有请求
        disposables.dispose();
        //清除集合
        photoFiles.clear();
        //移除滚动监听
        if(recyclerView!=null){
            recyclerView.clearOnScrollListeners();
            recyclerView=null;
        }
        //注销socketClient
        if(socketClient!=null){
            socketClient.close();
            socketClient=null;
        }
        //注销全局TcpSocket对象
        App.getInstance().setFileSocket(null);
        //退出发送
        if(broadcastManager!=null){
            // exitSendPhotoAction is sent before the receiver is unregistered and the manager
            // field is nulled.
            broadcastManager.sendBroadcast(new Intent("exitSendPhotoAction"));
            //退出广播
            broadcastManager.unregisterReceiver(receiver);
            broadcastManager=null;
        }
        //移除handler信息
        handler.removeCallbacksAndMessages(null);
        //关闭线程池
        if(executor!=null&&!executor.isShutdown()){
            // shutdownNow interrupts running tasks and drops queued ones; the field is then
            // nulled.
            executor.shutdownNow();
            executor=null;
        }
    }

    /**
     * 隐藏等待框
     */
    private void dismissWaitDialog(){
        // Nulling the field lets showWaitDialog and the first load create a fresh dialog.
        if (waitDialog != null) {
            waitDialog.dismiss();
            waitDialog = null;
        }
    }
}
