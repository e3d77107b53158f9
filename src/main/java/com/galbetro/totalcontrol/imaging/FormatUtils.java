package com.galbetro.totalcontrol.imaging;

import android.content.Context;
import android.util.TypedValue;

import java.util.Locale;

public class FormatUtils {

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    public static int toSeconds(long millis) {
        return (int) (millis / 1000);
    }

    /**
     * @return always hh:mm:ss, e.g. 3725 gives "01:02:05"
     */
    public static String formatSeconds(int seconds) {
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String formatDuration(long millis) {
        return formatSeconds(toSeconds(millis));
    }

    /**
     * @return e.g. "512 B", "1.5 KB", "2.0 MB"
     */
    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }
}
