package com.galbetro.totalcontrol.imaging;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;
import android.widget.Toast;

public class ToastUtils {

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToastIfNotEmpty(Context context, String text) {
        if (!StringUtils.isEmpty(text)) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the text in textColor on a dark back, e.g. Color.WHITE.
     */
    public static void showColoredToast(Context context, int resId, int textColor) {
        Toast toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
        TextView textView = new TextView(context);
        textView.setText(resId);
        textView.setTextColor(textColor);
        textView.setBackgroundColor(Color.DKGRAY);
        int padding = (int) FormatUtils.dpToPx(context, 12);
        textView.setPadding(padding, padding, padding, padding);
        toast.setView(textView);
        toast.show();
    }
}
