/*
 * Static helpers for the updater's UI classes: formatting a remaining-time message, resolving a
 * font from the ViewWithFont styled attribute, and building the layout parameters for overlay
 * dialogs added directly to the WindowManager.
 */
package com.norletor.kappsystemupdater.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.WindowManager;

import com.norletor.commonframework.FontUtils;
import com.norletor.kappsystemupdater.R;

abstract class Utils {

    static String getProcessMessage(Context context, long processTimeMillisec) {
        // Truncates to whole seconds, then splits into minutes and remaining seconds. For example,
        // 125,900 ms gives 125 s, which becomes 2 minutes and 5 seconds.
        int time = (int) (processTimeMillisec / 1000);
        int processTimeMin = time / 60;
        int processTimeSec = time - processTimeMin * 60;

        return String.format(context.getString(R.string.update_ready_process_msg),
                processTimeMin, processTimeSec);
    }

    @Nullable
    static Typeface getViewWithFontTypeface(Context context, AttributeSet attrs, int defStyle) {
        // Falls back to DefaultViewFont when neither attrs nor defStyle sets fontName, and returns
        // null if it is still unset. The finally block recycles the TypedArray on every path,
        // including the early null return.
        TypedArray values = context.obtainStyledAttributes(attrs,
                R.styleable.ViewWithFont, defStyle,
                R.style.DefaultViewFont);
        try {
            String fontAssetName = values.getString(R.styleable.ViewWithFont_fontName);
            if (fontAssetName == null) {
                return null;
            }

            return FontUtils.getTypeface(fontAssetName);
        } finally {
            values.recycle();
        }
   }

    static WindowManager.LayoutParams buildDialogLayoutParams(Context context) {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();

        // Выравнивание по центру
        lp.gravity = Gravity.CENTER;

        // Uses the same window layer type as DropdownSpinner.
        lp.type = DropdownSpinner.PRIORITY_WINDOW_LAYER_TYPE;

        // Окно на весь экран
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        lp.alpha = 1.0f;
        lp.packageName = context.getPackageName();
        lp.buttonBrightness = 1f;
        lp.windowAnimations = android.R.style.Animation_Dialog;

        // No flag such as FLAG_NOT_FOCUSABLE or FLAG_NOT_TOUCHABLE is set, so the full-screen
        // window receives key and touch input.
        lp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;

        return lp;
    }
}
