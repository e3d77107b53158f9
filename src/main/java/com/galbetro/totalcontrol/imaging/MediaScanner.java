package com.galbetro.totalcontrol.imaging;

import android.content.Context;
import android.media.MediaScannerConnection;

public class MediaScanner {

    /**
     * Adds a new file to the media store, so galleries list it.
     */
    public static void scanFile(Context context, String path) {
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
