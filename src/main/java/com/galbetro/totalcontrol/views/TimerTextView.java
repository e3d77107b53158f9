/*
 * Shows elapsed whole seconds as a clock that counts up while started. A timer thread adds one
 * each tick, and a Handler created with the view renders the new count. stop pauses without losing
 * the count, and reset pauses and sets it to zero.
 */
package com.galbetro.totalcontrol.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import java.util.Formatter;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 显示计时时间的文本控件
 */
public class TimerTextView extends AppCompatTextView {

    private boolean running = false;
    /**
     * Kept across stop and start; only reset clears it.
     */
    private int seconds;
    private Timer timer;

    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 111) {
                setTimerText(formatTime(seconds));
            }
            return false;
        }
    });

    public TimerTextView(Context context) {
        this(context, null);
    }

    public TimerTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimerTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        // A running timer already has its task; a second one would count each second twice.
        if (running) {
            return;
        }
        //如果计时器为空，创建一个计时器（守护模式），不会影响主进程的结束
        if (timer == null) {
            timer = new Timer(true);
        }
        //开始调度，延迟0.5s执行任务，每隔1s执行一次任务
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                seconds++;
                // Uptime 0 is already past, so the message runs as soon as the Handler's thread
                // can take it, and the text is changed there rather than on the timer thread.
                handler.sendEmptyMessageAtTime(111, 0);
            }
        }, 500, 1000);

        running = true;
    }

    public void stop() {
        running = false;
        if (timer != null) {
            //取消计时器，终止此计时器，丢弃所有当前已安排的任务
            timer.cancel();
            //从计时器任务队列中删除所有取消了的任务。调用该方法可能有助于垃圾回收。返回从任务队列中移除的任务数。
            timer.purge();
            // A cancelled Timer cannot schedule again, so the field is cleared and the next start
            // makes a new one.
            timer = null;
        }
    }

    public void reset() {
        stop();
        seconds = 0;
    }

    /**
     * 设置显示的计时时间
     *
     * @param text 格式化后的时间
     */
    public void setTimerText(String text) {
        setText(text);
    }

    /**
     * 格式化时间
     *
     * @param secondsTime 总秒数
     * @return h:00:00
     */
    private String formatTime(int secondsTime) {
        //称取秒数
        int secs = secondsTime % 60;
        //称取分钟数
        int minutes = (secondsTime / 60) % 60;
        //称取小时数
        int hours = secondsTime / 3600;
        StringBuilder stringBuilder = new StringBuilder();
        //获取本地格式的格式化对象
        Formatter formatter = new Formatter(stringBuilder, Locale.getDefault());
        // Hours appear only from 3600 seconds on: 3725 gives "1:02:05", while 125 gives
        // "00:02:05".
        if (hours > 0) {
            return formatter.format("%d:%02d:%02d", hours, minutes, secs).toString();
        } else {
            return formatter.format("00:%02d:%02d", minutes, secs).toString();
        }
    }
}
