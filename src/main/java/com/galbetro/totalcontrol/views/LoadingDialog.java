package com.galbetro.totalcontrol.views;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.galbetro.totalcontrol.R;

/**
 * 等待框：转圈、提示文字，以及可选的取消按钮
 */
public class LoadingDialog {

    private final Dialog dialog;
    private final TextView messageText;
    private final TextView cancelText;

    public LoadingDialog(Context context) {
        dialog = new Dialog(context, R.style.ThemeHintDialog);
        dialog.setContentView(R.layout.loading_dialog);
        messageText = dialog.findViewById(R.id.loading_msg_txt);
        cancelText = dialog.findViewById(R.id.loading_cancel_txt);
    }

    /**
     * @param cancelable           the back key closes it
     * @param message              the text under the spinner
     * @param cancelListener       shows a cancel button that calls it; null for none
     * @param cancelOnTouchOutside a touch outside closes it
     */
    public void show(boolean cancelable, String message, View.OnClickListener cancelListener, boolean cancelOnTouchOutside) {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        messageText.setText(message);
        cancelText.setVisibility(cancelListener == null ? View.GONE : View.VISIBLE);
        cancelText.setOnClickListener(cancelListener);
        dialog.show();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
