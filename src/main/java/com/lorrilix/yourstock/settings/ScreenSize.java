/*
 * Reads the default display's width and height in pixels once, when constructed, and exposes them
 * as public fields that are not updated afterwards.
 */
package com.lorrilix.yourstock.settings;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class ScreenSize {

    public float width;
    public float height;

    public ScreenSize(Context context) {

        WindowManager wm = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        height = dm.heightPixels; // 取得螢幕邏輯尺寸
        width = dm.widthPixels; // 取得螢幕邏輯尺寸

    }

}
