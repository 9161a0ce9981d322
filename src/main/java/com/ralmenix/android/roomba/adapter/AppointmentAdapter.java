/*
 * Backs a list of weekly appointment times by turning each WeekTimeInfo into a row that shows the
 * time as hour:minute and the date in parentheses. Rows have two modes, set by the shared
 * isshowSelect flag. In browsing mode a row shows an arrow and passes taps to the registered
 * OnItemClickListen. In select mode it shows a radio button whose taps flip the entity's select
 * flag. setSelect, clearSelect and selectAll change the flag or the entities and then refresh, so
 * every row is rebuilt from entity state.
 */
package com.ralmenix.android.roomba.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.entity.WeekTimeInfo;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.List;

public class AppointmentAdapter extends BaseAdapter {


    /**
     * When true, rows show the radio button instead of the arrow; it changes only through
     * setSelect, which also clears every selection.
     */
    private boolean isshowSelect = false;

    public List<WeekTimeInfo> datas = null;


    private Context mContext = null;


    /**
     * Gets the row position when a row's content layout is tapped; it may stay null, and then taps
     * are ignored.
     */
    private OnItemClickListen onItemClickListen = null;

    public interface OnItemClickListen {
        void onClick(int position);
    }


    public void setOnItemClickListen(OnItemClickListen onItemClickListen) {
        this.onItemClickListen = onItemClickListen;
    }

    public AppointmentAdapter(Context context, List<WeekTimeInfo> datalist) {
        datas = datalist;
        mContext = context;
    }

    @Override
    public int getCount() {
        // A null list counts as empty here, but clearSelect and selectAll iterate datas directly
        // and need a non-null list.
        return datas == null ? 0 : datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup parent) {
        final ViewHodle viewHodle;
        // A recycled row reuses the holder stored in its tag; only a new row is inflated and has
        // its views looked up.
        if (contentView == null) {
            contentView = View.inflate(mContext, R.layout.item_appointment, null);
            viewHodle = new ViewHodle(contentView);
            contentView.setTag(viewHodle);
        } else {
            viewHodle = (ViewHodle) contentView.getTag();
        }

        final WeekTimeInfo appointment = datas.get(position);

        // A single-digit minute gets a leading zero, so hour "8" and minute "5" show as "8:05";
        // the hour itself is not padded.
        String min = appointment.getTimeMin();
        if (min.length() == 1) {
            min = "0" + min;
        }
        String detialTime = appointment.getTimeHour() + ":" + min;
        viewHodle.tv_detial_time.setText(detialTime);
        viewHodle.tv_model.setText("(" + appointment.getDate() + ")");
        // Selection is applied again from the entity on each bind, because a recycled row may
        // still show the previous item's radio state.
        applySelectMode(viewHodle, appointment.isSelect());
        // Toggles both the button and the entity without notifyDataSetChanged, so the row updates
        // in place and the flag survives later rebinding.
        viewHodle.rb_select.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RadioButton rb_select = (RadioButton) v;
                if (appointment.isSelect()) {
                    rb_select.setSelected(false);
                    appointment.setSelect(false);
                } else {
                    rb_select.setSelected(true);
                    appointment.setSelect(true);
                }

            }
        });

        // The listener is set again on each bind, so a recycled row reports the position it
        // currently shows.
        viewHodle.ll_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onItemClickListen != null) {
                    onItemClickListen.onClick(position);
                }
            }
        });

        return contentView;
    }

    /**
     * The radio's selected state is set only in select mode; in browsing mode the button is hidden
     * and left unchanged.
     */
    private void applySelectMode(ViewHodle viewHodle, boolean isSelect) {
        if (isshowSelect) {
            viewHodle.rb_select.setVisibility(View.VISIBLE);
            viewHodle.img_arrow.setVisibility(View.GONE);
            if (isSelect) {
                viewHodle.rb_select.setSelected(true);
            } else {
                viewHodle.rb_select.setSelected(false);
            }
        } else {
            viewHodle.rb_select.setVisibility(View.GONE);
            viewHodle.img_arrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switching mode either way drops all selections, and the refresh in clearSelect redraws the
     * rows in the new mode.
     */
    public void setSelect(boolean isshowSelect) {
        this.isshowSelect = isshowSelect;
        clearSelect();
    }

    public boolean getIsShowSelect() {
        return isshowSelect;
    }

    public List<WeekTimeInfo> getDatas() {
        return datas;
    }

    /**
     * Keeps the caller's list object itself, so later changes to that list appear after the next
     * refresh.
     */
    public void setDatas(List<WeekTimeInfo> datas) {
        this.datas = datas;
        notifyDataSetChanged();
    }

    public void clearSelect() {
        for (WeekTimeInfo info : datas) {
            info.setSelect(false);
        }
        notifyDataSetChanged();
    }

    public void selectAll() {
        for (WeekTimeInfo info : datas) {
            info.setSelect(true);
        }
        notifyDataSetChanged();
    }

    /**
     * Caches a row's child views so getView does not search the layout again; AutoUtils.autoSize
     * scales the inflated row before the lookups.
     */
    public class ViewHodle {

        public TextView tv_detial_time, tv_model;
        public RadioButton rb_select;
        public ImageView img_time, img_arrow;
        public LinearLayout ll_layout;

        public ViewHodle(View view) {
            AutoUtils.autoSize(view);
            img_arrow = (ImageView) view.findViewById(R.id.image_arrow);
            img_time = (ImageView) view.findViewById(R.id.image_appoint_time);
            rb_select = (RadioButton) view.findViewById(R.id.rb_appoint_select);
            tv_detial_time = (TextView) view.findViewById(R.id.tv_appoint_detal_time);
            tv_model = (TextView) view.findViewById(R.id.tv_appoint_model);
            ll_layout = (LinearLayout) view.findViewById(R.id.dlistview_content);
        }


    }
}
