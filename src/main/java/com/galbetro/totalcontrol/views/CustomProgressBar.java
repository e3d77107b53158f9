/*
 * Draws a horizontal progress bar with a status label on top whose look follows one of four state
 * codes. setState and setProgressValues store the state and the numbers. Each onDraw calls
 * drawState, which first reapplies that state's progress, drawable and text colour through
 * applyState and then draws the text from getStateText. While the state is downloading or paused,
 * the part of the label over the filled portion is recoloured white through an off-screen mask.
 */
package com.galbetro.totalcontrol.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.galbetro.totalcontrol.R;
import com.galbetro.totalcontrol.imaging.FormatUtils;

/**
 * 自定义的下载进度
 */
public class CustomProgressBar extends ProgressBar {

    /**
     * State codes for setState; any other value is drawn like DOWNLOAD_NOW.
     */
    public static final int DOWNLOAD_NOW = 101;
    public static final int DOWNLOADING = 102;
    public static final int DOWNLOAD_AGAIN = 103;
    public static final int DOWNLOAD_COMPLETED = 104;

    private Context context;
    private Paint paint;
    private PorterDuffXfermode xfermode;

    /**
     * Copies of the progress and max, used only to size the white part of the label mask.
     */
    private float progressValue;
    private int state;

    private int max;

    public CustomProgressBar(Context context) {
        // A bar created in code gets the horizontal style; the inflating constructor takes its
        // style from the attributes.
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        this.context = context;
        initPaint();
    }

    public CustomProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initPaint();
    }

    /**
     * postInvalidate lets a worker thread change the state, and the next draw applies it.
     */
    public synchronized void setState(int state) {
        this.state = state;
        postInvalidate();
    }

    /**
     * Sets progress before max, then keeps both for the mask; the download thread calls this for
     * every chunk.
     */
    public synchronized void setProgressValues(Long progress, Long max) {
        super.setProgress(progress.intValue());
        setMax(max.intValue());
        progressValue = progress.floatValue();
        this.max = max.intValue();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (state) {
            case DOWNLOAD_NOW:
                drawState(canvas, DOWNLOAD_NOW, false);
                break;
            case DOWNLOAD_AGAIN:
                drawState(canvas, DOWNLOAD_AGAIN, false);
                break;
            case DOWNLOADING:
                drawState(canvas, DOWNLOADING, false);
                break;
            case DOWNLOAD_COMPLETED:
                drawState(canvas, DOWNLOAD_COMPLETED, true);
                break;
            default:
                drawState(canvas, DOWNLOAD_NOW, false);
                break;
        }
    }

    private void initPaint() {
        setIndeterminate(false);
        setIndeterminateDrawable(ContextCompat.getDrawable(context, android.R.drawable.progress_indeterminate_horizontal));
        setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.uploading_progress));
        paint = new Paint();
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setTextSize(FormatUtils.spToPx(context, 24));
        paint.setTypeface(Typeface.MONOSPACE);
        xfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
    }

    /**
     * 设置下载进度状态
     *
     * @param state action
     */
    private void applyState(int state) {
        // Runs on every draw, so each frame reapplies these values. DOWNLOAD_NOW forces progress 0
        // and DOWNLOAD_COMPLETED forces the stored max, while the other states keep what
        // setProgressValues set.
        switch (state) {
            case DOWNLOAD_NOW:
                setProgress(0);
                setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.uploading_progress));
                paint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
                break;
            case DOWNLOADING:
                paint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
                setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.uploading_progress));
                break;
            case DOWNLOAD_AGAIN:
                paint.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
                break;
            case DOWNLOAD_COMPLETED:
                setProgress(max);
                paint.setColor(Color.WHITE);
                break;
            default:
                setProgress(max);
                paint.setColor(Color.WHITE);
                break;
        }
    }

    /**
     * 绘制文字
     *
     * @param canvas      画布
     * @param state       当前进度状态
     * @param completeSet 下载完成时这个值设置为true
     */
    private void drawState(Canvas canvas, int state, boolean completeSet) {
        applyState(state);
        String text = getStateText(state);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        if (completeSet) {
            canvas.drawText(text,
                    getWidth() / 2 - bounds.centerX(),
                    getHeight() / 2 - bounds.centerY(),
                    paint);
        } else {
            // Starts the text at W/2 - c - g/2 + 5, where W is the view width, c the text bounds'
            // centre x and g is 5 dp in pixels, rather than at the plain centre W/2 - c.
            float x = getWidth() / 2 - measureTextOffset(0, bounds.centerX(), 5, true);
            float y = getHeight() / 2 - bounds.centerY();
            canvas.drawText(text, x, y, paint);
            // A label that has not started has no fill to overlap, so it needs no mask.
            if (state == DOWNLOAD_NOW) {
                return;
            }
            // The label is drawn again into a view-sized bitmap. With SRC_IN, the white rectangle
            // only paints where text pixels exist. At 50 of 100 on a 400 px view, the text over
            // the left 200 px turns white, and the bitmap is laid over the coloured text.
            Bitmap mask = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas maskCanvas = new Canvas(mask);
            maskCanvas.drawText(text, x, y, paint);
            paint.setXfermode(xfermode);
            paint.setColor(Color.WHITE);
            maskCanvas.drawRect(new RectF(0, 0, getWidth() * progressValue / max, getHeight()), paint);
            canvas.drawBitmap(mask, 0, 0, null);
            // Clearing the xfermode lets the next draw paint normally, and the bitmap is freed
            // because a new one is made each frame.
            paint.setXfermode(null);
            if (!mask.isRecycled()) {
                mask.recycle();
            }
        }
    }

    /**
     * 根据当前状态获取显示的文字
     *
     * @param state 状态
     * @return 文字
     */
    private String getStateText(int state) {
        String text;
        switch (state) {
            case DOWNLOAD_NOW:
                text = getResources().getString(R.string.download_now);
                break;
            case DOWNLOADING:
                text = getResources().getString(R.string.downloading_str);
                break;
            case DOWNLOAD_AGAIN:
                text = getResources().getString(R.string.continue_download);
                break;
            case DOWNLOAD_COMPLETED:
                text = getResources().getString(R.string.open_str);
                break;
            default:
                text = getResources().getString(R.string.download_now);
                break;
        }
        return text;
    }

    /**
     * 测量文字的偏移位置
     *
     * @param paddingLeft  左边距
     * @param width        文字宽度
     * @param paddingRight 右边距
     * @param center       是否居中
     * @return 偏移的宽度
     */
    private float measureTextOffset(float paddingLeft, float width, float paddingRight, boolean center) {
        // result = (paddingLeft + g + 2*width) / 2, with g the paddingRight converted from dp to
        // px; the centred form then subtracts paddingLeft and the unconverted paddingRight.
        float gap = FormatUtils.dpToPx(context, paddingRight);
        float result = (paddingLeft + gap + (width * 2)) / 2;
        if (center) {
            result = result - paddingLeft - paddingRight;
        } else {
            result -= paddingLeft;
        }
        return result;
    }
}
