/*
 * TextView that, whenever text is set, shrinks its text size 2 px at a time while a multi-line
 * view shows more lines than its maximum.
 */
package com.ralmenix.android.roomba.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

@Deprecated
public class AutoChangeSizeTextView extends TextView {
    public AutoChangeSizeTextView(Context context) {
        super(context);
    }

    public AutoChangeSizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoChangeSizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public AutoChangeSizeTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        changeSize();
        super.setText(text, type);
    }
    @TargetApi(16)
    private void changeSize(){
        // Only applies when maxLines is above 1, and each recursive call checks again after the 2
        // px cut: 30 px text that overflows for three checks ends at 24 px.
        if(getMaxLines()>1 && getLineCount()>getMaxLines()){
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getTextSize()-2);
            changeSize();
        }
    }
}
