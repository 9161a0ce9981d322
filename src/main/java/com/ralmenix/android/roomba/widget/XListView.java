/*
 * Adds a pull-down refresh header to a ListView. The header is a wrapper LinearLayout, and its
 * layout height is the only record of how far the list is pulled. While the top row is visible,
 * onTouchEvent grows the header by half the finger's travel. On release it either pins the header
 * at the threshold, marks refreshing and calls onRefresh, or collapses it. Until stopRefresh
 * clears the flag and collapses the header, pulls are ignored.
 */
package com.ralmenix.android.roomba.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmenix.android.roomba.R;

/**
 * ListView with a pull-down header: dragging the top of the list down past the header's height and
 * releasing calls onRefresh(); stopRefresh() hides the header again.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private final LinearLayout header;
    private final TextView hintView;
    private final TextView timeView;
    private final int threshold;
    private IXListViewListener listener;
    private boolean pullLoadEnable;
    private boolean refreshing;
    private float lastY = -1;

    public XListView(Context context) {
        this(context, null);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        View content = View.inflate(context, R.layout.xlistview_header, null);
        hintView = (TextView) content.findViewById(R.id.xlistview_header_hint_textview);
        timeView = (TextView) content.findViewById(R.id.xlistview_header_time);
        header = new LinearLayout(context);
        // Bottom gravity keeps the content's lower edge in view while the wrapper is shorter than
        // the content.
        header.setGravity(Gravity.BOTTOM);
        header.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        header.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
        // The header is passed with no data and as not selectable, so it is not picked as a list
        // item.
        addHeaderView(header, null, false);
        // This is 60 dp in pixels; at density 2.0 it gives 120.
        threshold = (int) (60 * getResources().getDisplayMetrics().density);
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
    }

    public void setRefreshTime(String time) {
        timeView.setText(time);
    }

    public void stopRefresh() {
        refreshing = false;
        hintView.setText(R.string.xlistview_header_hint_normal);
        setHeaderHeight(0);
    }

    private int getHeaderHeight() {
        return header.getLayoutParams().height;
    }

    private void setHeaderHeight(int height) {
        // A negative height, such as one from pushing an open header up past zero, becomes 0.
        header.getLayoutParams().height = Math.max(0, height);
        header.requestLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // -1 means there is no reference point. The first event after a release becomes its own
        // reference, so it moves nothing.
        if (lastY == -1) {
            lastY = ev.getRawY();
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                // The header grows on a downward move and also changes while it is already open,
                // so an upward move shrinks an open header.
                if (!refreshing && getFirstVisiblePosition() == 0 && (getHeaderHeight() > 0 || dy > 0)) {
                    setHeaderHeight(getHeaderHeight() + (int) (dy / 2));
                    hintView.setText(getHeaderHeight() > threshold ? R.string.xlistview_header_hint_ready
                            : R.string.xlistview_header_hint_normal);
                    // This keeps the list at its top while the header grows. Returning true stops
                    // ListView from also scrolling.
                    setSelection(0);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                // With a threshold of 120, a header of 130 starts a refresh and shrinks to 120,
                // while a header of 100 collapses to 0.
                if (!refreshing && getHeaderHeight() > threshold) {
                    refreshing = true;
                    setHeaderHeight(threshold);
                    hintView.setText(R.string.xlistview_header_hint_loading);
                    if (listener != null) {
                        listener.onRefresh();
                    }
                } else if (!refreshing) {
                    setHeaderHeight(0);
                }
                // This is checked on every release, whether or not a refresh started; getCount
                // includes the header row.
                if (pullLoadEnable && listener != null && getLastVisiblePosition() == getCount() - 1) {
                    listener.onLoadMore();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
