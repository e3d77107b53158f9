/*
 * Builds a focusable pop-up holding a group of pen colour radio buttons. It preselects the button
 * for the current pen type and passes later picks to the caller's listener. The activity window is
 * dimmed as soon as the pop-up is constructed.
 */
package com.galbetro.totalcontrol.views;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.galbetro.totalcontrol.R;

/**
 * 画笔颜色选择弹窗
 */
public class PenColorPopupWindow extends PopupWindow {

    private final View contentView;

    private Activity activity;

    private RadioGroup.OnCheckedChangeListener listener;

    /**
     * The content is inflated first because checkPenColor and setupWindow both use it.
     */
    public PenColorPopupWindow(Activity activity, RadioGroup.OnCheckedChangeListener listener, int penType) {
        super(activity);
        contentView = ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.color_selector_window, null);
        this.activity = activity;
        this.listener = listener;
        checkPenColor(penType);
        setupWindow();
    }

    /**
     * 检查当前被选择的颜色
     *
     * @param penType 画笔类型
     */
    private void checkPenColor(int penType) {
        RadioGroup colorRg = contentView.findViewById(R.id.pen_rg);
        // Pen types 1 to 5 map to white, red, purple, blue and yellow; any other value leaves no
        // button checked.
        switch (penType) {
            case 1:
                RadioButton whiteBtn = colorRg.findViewById(R.id.pen_white);
                whiteBtn.setChecked(true);
                break;
            case 2:
                RadioButton redBtn = colorRg.findViewById(R.id.pen_red);
                redBtn.setChecked(true);
                break;
            case 3:
                RadioButton purpleBtn = colorRg.findViewById(R.id.pen_purple);
                purpleBtn.setChecked(true);
                break;
            case 4:
                RadioButton blueBtn = colorRg.findViewById(R.id.pen_blue);
                blueBtn.setChecked(true);
                break;
            case 5:
                RadioButton yellowBtn = colorRg.findViewById(R.id.pen_yellow);
                yellowBtn.setChecked(true);
                break;
            default:
                break;
        }
        // Attached after the preselection, so the initial check does not call the caller's
        // listener.
        colorRg.setOnCheckedChangeListener(listener);
    }

    private void setupWindow() {
        setContentView(contentView);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        // Being focusable and outside-touchable with a background drawable set, the pop-up closes
        // on a touch outside it or the back key.
        setFocusable(true);
        setOutsideTouchable(true);
        setAnimationStyle(R.style.PenSelectAnimStyle);
        setBackgroundDrawable(new ColorDrawable());
        dimBackground(activity, 0.5f);
    }

    /**
     * Sets the window alpha of the given activity and enables dimming behind it
     *
     * @param activity activity whose window is changed
     * @param ratio    alpha applied to the activity window
     */
    public void dimBackground(Activity activity, float ratio) {
        // Changes the activity's own window, not the pop-up: alpha 0.5 from setupWindow makes it
        // half transparent, and FLAG_DIM_BEHIND dims whatever lies behind it.
        WindowManager.LayoutParams localLayoutParams = activity.getWindow().getAttributes();
        localLayoutParams.alpha = ratio;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(localLayoutParams);
    }
}
