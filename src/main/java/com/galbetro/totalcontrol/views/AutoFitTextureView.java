/*
 * Keeps a TextureView at a set width-to-height ratio by shrinking one side of the space it is
 * offered until the ratio fits.
 */
package com.galbetro.totalcontrol.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class AutoFitTextureView extends TextureView {

    /**
     * Both stay zero until setAspectRatio is called, and the view then takes the full size it is
     * given.
     */
    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 设置TextureView的长宽比
     *
     * @param width  宽度比例值
     * @param height 高度比例值
     */
    public void setAspectRatio(int width, int height) {
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }
        ratioWidth = width;
        ratioHeight = height;
        //使该View的onMeasure()重新被调用
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //获取宽度尺寸
        int width = MeasureSpec.getSize(widthMeasureSpec);
        //获取高度尺寸
        int height = MeasureSpec.getSize(heightMeasureSpec);
        //只有在配置宽度和高度比率的时候才需要调整。
        if (0 == ratioWidth || 0 == ratioHeight) {
            setMeasuredDimension(width, height);
        } else {
            // Picks the limiting side. With 1080 by 1920 offered and a 4:3 ratio, 1920*4/3 = 2560
            // exceeds 1080, so the size becomes 1080 by 1080*3/4 = 810; integer division drops any
            // fraction.
            if (width < height * ratioWidth / ratioHeight) {
                setMeasuredDimension(width, width * ratioHeight / ratioWidth);
            } else {
                setMeasuredDimension(height * ratioWidth / ratioHeight, height);
            }
        }
    }
}
