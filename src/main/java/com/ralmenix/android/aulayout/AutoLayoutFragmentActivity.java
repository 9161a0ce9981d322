/*
 * Same inflation swap as AutoLayoutActivity, for FragmentActivity screens. It adds an instance
 * method that forwards to the shared static log upload, and turns an int IPv4 address into dotted
 * text.
 */
package com.ralmenix.android.aulayout;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;

public class AutoLayoutFragmentActivity extends FragmentActivity {
    private static final String TAG = "BasicFragmentActivity";

    private static final String LAYOUT_RELATIVELAYOUT = "RelativeLayout";
    private static final String LAYOUT_FRAMELAYOUT = "FrameLayout";
    private static final String LAYOUT_LINEARLAYOUT = "LinearLayout";
    private static final String LAYOUT_RADIOGROUP = "RadioGroup";

    /**
     * Keep this mapping in step with AutoLayoutActivity, which maps the same four tags.
     */
    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View view = null;
        if (name.equals(LAYOUT_FRAMELAYOUT)) {
            view = new AutoFrameLayout(context, attrs);
        }
        if (name.equals(LAYOUT_LINEARLAYOUT)) {
            view = new AutoLinearLayout(context, attrs);
        }
        if (name.equals(LAYOUT_RELATIVELAYOUT)) {
            view = new AutoRelativeLayout(context, attrs);
        }
        if (name.equals(LAYOUT_RADIOGROUP)) {
            view = new AutoRadioGroup(context, attrs);
        }
        if (view == null) {
            view = super.onCreateView(name, context, attrs);
        }
        return view;
    }
    /**
     * Uses AutoLayoutActivity's single client and the same shared log record.
     */
    public void SentLogToCloud(String Topic,String error,String wifi,String devid,String dev_version){
        AutoLayoutActivity.SentLogToCloud(Topic,error,wifi,devid,dev_version);
    }

    /**
     * The lowest byte is printed first, for example 0x0100A8C0 gives 192.168.0.1. Each byte is
     * masked with 0xFF, so negative ints still give values from 0 to 255.
     */
    public String formatIpAddress(int ipAdress) {

        return (ipAdress & 0xFF ) + "." +
                ((ipAdress >> 8 ) & 0xFF) + "." +
                ((ipAdress >> 16 ) & 0xFF) + "." +
                ( ipAdress >> 24 & 0xFF)
                ;
    }
}
