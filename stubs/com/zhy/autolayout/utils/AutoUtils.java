// Stand-in for the autolayout library's AutoUtils (not served by any registry), written from the
// app's calls: autoSize scales one view's sizes, margins, padding and text size by the screen's
// width against the app's 1080 x 1920 px design, i.e. 360 dp wide. The layouts are written in dp,
// so a 360 dp wide screen leaves them as they are.
package com.zhy.autolayout.utils;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class AutoUtils {
    private static final float DESIGN_WIDTH_DP = 360f;

    public static void autoSize(View view) {
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        float ratio = dm.widthPixels / dm.density / DESIGN_WIDTH_DP;
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            if (lp.width > 0) {
                lp.width = Math.round(lp.width * ratio);
            }
            if (lp.height > 0) {
                lp.height = Math.round(lp.height * ratio);
            }
            if (lp instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams mp = (ViewGroup.MarginLayoutParams) lp;
                mp.setMargins(Math.round(mp.leftMargin * ratio), Math.round(mp.topMargin * ratio),
                        Math.round(mp.rightMargin * ratio), Math.round(mp.bottomMargin * ratio));
            }
            view.setLayoutParams(lp);
        }
        view.setPadding(Math.round(view.getPaddingLeft() * ratio), Math.round(view.getPaddingTop() * ratio),
                Math.round(view.getPaddingRight() * ratio), Math.round(view.getPaddingBottom() * ratio));
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, tv.getTextSize() * ratio);
        }
    }
}
