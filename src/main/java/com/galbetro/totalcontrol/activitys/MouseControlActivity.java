/*
 * Turns finger movement on a SurfaceView into absolute mouse packets and passes them on as local
 * broadcasts. surfaceCreated records the view size, and onTouch scales each touch point to the
 * range 0..65536. On a move, onTouch builds a JSON-framed packet and puts it on packetQueue, which
 * a single background thread started in onCreate drains while running is true. The button handlers
 * build packets from the last touch point and broadcast them at once, and onDestroy stops the loop
 * and announces the exit.
 */
package com.galbetro.totalcontrol.activitys;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.galbetro.totalcontrol.R;
import com.galbetro.totalcontrol.imaging.ByteUtils;
import com.galbetro.totalcontrol.imaging.Logger;
import com.galbetro.totalcontrol.imaging.StatusBarUtil;
import com.galbetro.totalcontrol.entitys.Input;
import com.galbetro.totalcontrol.entitys.InputType;
import com.galbetro.totalcontrol.entitys.MouseInput;
import com.google.gson.Gson;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;

/**
 * 触控板界面
 */
public class MouseControlActivity extends BaseActivity implements SurfaceHolder.Callback2,View.OnTouchListener {

    /**
     * 上下文
     */
    private Context context;

    /**
     * 广播
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * 鼠标X轴的索引
     */
    private int mouseX;

    /**
     * 鼠标Y轴的索引
     */
    private int mouseY;

    /**
     * 布局宽度
     */
    private int viewWidth;

    /**
     * 布局的高度
     */
    private int viewHeight;

    /**
     * 运行状态
     */
    private volatile boolean running=false;

    /**
     * 包对象
     */
    static class Packet{
        byte[] data;

        Packet(byte[] data) {
            this.data = data;
        }
    }

    /**
     * 包队列
     */
    private LinkedBlockingQueue<Packet> packetQueue = new LinkedBlockingQueue<Packet>();

    /**
     * 触控区域
     */
    private SurfaceView surfaceView;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mouse_control);
        context=MouseControlActivity.this;
        //修改状态栏颜色
        StatusBarUtil.setStatusBarColor(context, ContextCompat.getColor(context,R.color.colorPrimary));
        //广播
        broadcastManager=LocalBroadcastManager.getInstance(context);
        //界面初始化
        surfaceView= findViewById(R.id.mouse_view);
        //注册触摸事件
        surfaceView.setOnTouchListener(this);
        surfaceView.getHolder().addCallback(this);
        // Set before the loop is submitted; if it were still false, the loop would exit at its
        // first check and nothing queued would be sent.
        running=true;
        //启动无限循环，发送数据包
        final Intent intent=new Intent("signClickAction");
        // One background thread drains the queue and rebroadcasts each packet as "signClickAction"
        // with the bytes under "signClickKey", until onDestroy clears running; then its pool ends.
        ScheduledExecutorService service= Executors.newScheduledThreadPool(1);
        service.execute(new Runnable() {
            @Override
            public void run() {
                while (running){
                    try {
                        Packet packet=pollPacket();
                        // poll does not wait, so with an empty queue the loop comes straight back
                        // to the running check.
                        if(packet == null) continue;
                        // A copy for each packet: the manager keeps the intent until the main
                        // thread delivers it.
                        broadcastManager.sendBroadcast(new Intent(intent)
                                .putExtra("signClickKey", packet.data));
                    }catch (Exception e){
                        // A packet whose broadcast throws is logged and dropped, and the loop
                        // carries on with the next one.
                        e.printStackTrace();
                    }
                }
                service.shutdown();
            }
        });
    }

    /**
     * 点击事件
     * @param v
     */
    public void onClick(View v) {
        Intent intent;
        byte[] message;
        // The left and right cases differ only in the flags value. Both reuse mouseX and mouseY
        // from the latest touch and broadcast directly from the main thread, skipping packetQueue,
        // so a click can go out ahead of moves still waiting there.
        switch (v.getId()){
            case R.id.mouse_back_txt:
                finish();
                break;
            case R.id.mouse_left_txt:
                message=buildMouseInputPacket(InputType.Mouse,mouseX,mouseY, 12,0x8006);
                intent=new Intent("signClickAction");
                intent.putExtra("signClickKey", message);
                broadcastManager.sendBroadcast(intent);
                break;
            case R.id.mouse_right_txt:
                message=buildMouseInputPacket(InputType.Mouse,mouseX,mouseY, 12,0x8018);
                intent=new Intent("signClickAction");
                intent.putExtra("signClickKey", message);
                broadcastManager.sendBroadcast(intent);
                break;
        }
    }

    /**
     * 构建鼠标数据包(XY)
     */
    private byte[] buildMouseInputPacket(InputType inputType, int axisX, int axisY, int packetType, int flags){
        //构建mouseInput实体对象
        Input input=new Input();
        // The frame is the bytes of packetType, then the bytes of json.length() (a character count
        // of the JSON string), then the JSON bytes. Only dx, dy and dwFlags vary between calls;
        // mouseData and time are always 0.
        input.setInputType(inputType);
        MouseInput mouseInput=new MouseInput();
        mouseInput.setDx(axisX);
        mouseInput.setDy(axisY);
        mouseInput.setMouseData(0);
        mouseInput.setDwFlags(flags);
        mouseInput.setTime(0);
        input.setMi(mouseInput);

        //数据转换
        String json=new Gson().toJson(input);
        byte[] data=json.getBytes();
        //配置协议
        byte[] typeBytes=ByteUtils.intToBytes(packetType);
        byte[] lengthBytes=ByteUtils.intToBytes(json.length());
        //发包
        return ByteUtils.concat(typeBytes,lengthBytes,data);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // viewWidth and viewHeight stay 0 until surfaceCreated. Until then touches are consumed
        // without sending anything, which also keeps the divisions below from dividing by zero.
        if(viewWidth<=0||viewHeight<=0)return true;
        //移动X轴,Y轴
        float axisX=event.getX();
        float axisY=event.getY();
        //将坐标映射到0~65536的范围
        mouseX=Math.round((axisX*65536)/viewWidth);
        mouseY=Math.round((axisY*65536)/viewHeight);
        // Only ACTION_MOVE queues a packet; down and up just update mouseX and mouseY for the
        // button handlers.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                break;
            case MotionEvent.ACTION_MOVE:
                Logger.log("MouseControlActivity","移动X轴:"+mouseX+",Y轴:"+mouseY);
                //给服务器发送数据包
                byte[] message=buildMouseInputPacket(InputType.Mouse,mouseX,mouseY, 12,0x8001);
                enqueuePacket(message);
                break;
        }
        // Returning true consumes the touch, so this view keeps receiving the rest of the gesture.
        return true;
    }

    /**
     * 入列包
     * @param data 包数据
     */
    private void enqueuePacket(byte[] data){
        // The queue has no capacity bound here, so offer always succeeds; the main thread adds and
        // the loop thread removes.
        packetQueue.offer(new Packet(data));
    }

    /**
     * 出列包
     */
    private Packet pollPacket(){
        return packetQueue.poll();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The size is read once here; the other surface callbacks leave it as it is.
        viewWidth=surfaceView.getWidth();
        viewHeight=surfaceView.getHeight();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder holder) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        //停止发送循环
        running=false;
        //退出鼠标控制
        broadcastManager.sendBroadcast(new Intent("exitMouseControlAction"));
    }
}
