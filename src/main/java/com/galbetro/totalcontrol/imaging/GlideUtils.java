package com.galbetro.totalcontrol.imaging;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

public class GlideUtils {

    private static final GlideUtils instance = new GlideUtils();

    public static GlideUtils getInstance() {
        return instance;
    }

    /**
     * Shows a thumbnail at sizeMultiplier of the picture first, then the picture.
     */
    public void loadThumbnail(String path, float sizeMultiplier, ImageView imageView) {
        Glide.with(imageView).load(path).thumbnail(sizeMultiplier).into(imageView);
    }

    /**
     * Shows a still of the file, e.g. a video's first frame.
     */
    public void loadBitmap(String path, ImageView imageView) {
        Glide.with(imageView).asBitmap().load(path).into(imageView);
    }
}
