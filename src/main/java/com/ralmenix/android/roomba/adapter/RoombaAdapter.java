/*
 * Shows a list of robots from RobotInfoBean entries. Each row has the name, the type, a colored
 * status and a battery icon. An isshowSelect flag switches rows between two forms. One shows an
 * arrow, and row taps go to OnClickItemlistent. The other shows a radio button that toggles each
 * bean's select flag. getDatas returns only the beans currently selected, so callers read the
 * chosen robots once selection is done. setSelect, clearSelect, selectAll and setDatas change
 * state and then refresh the list.
 */
package com.ralmenix.android.roomba.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class RoombaAdapter extends BaseAdapter {
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Select-mode flag; set through setSelect, which also clears all selections.
     */
    private boolean isshowSelect = false;

    /**
     * Public, and replaced by setDatas; it must be non-null because getCount, clearSelect and
     * selectAll call methods on it.
     */
    public List<RobotInfoBean> mDatas = new ArrayList<>();

    private OnClickItemlistent onClickItemlistent = null;

    public interface OnClickItemlistent {
        void onClickItemlistent(int position);
    }

    private Context mContext = null;
    private ExecutorService newSingleThreadExecutor = null;

    public RoombaAdapter(Context context, List<RobotInfoBean> datalist) {
        this.mDatas = datalist;
        this.mContext = context;
    }

    public void setOnClickItemlistent(OnClickItemlistent onClickItemlistent) {
        this.onClickItemlistent = onClickItemlistent;
    }

    @Override
    public int getCount() {
        return mDatas.isEmpty() ? 0 : mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup parent) {

        ViewHodle viewHodle;

        // A recycled row reuses the holder in its tag; only a new row is inflated and looked up.
        if (contentView == null) {
            contentView = View.inflate(mContext, R.layout.item_roomba, null);
            viewHodle = new ViewHodle(contentView);
            contentView.setTag(viewHodle);
        } else {
            viewHodle = (ViewHodle) contentView.getTag();
        }
        Log.v(TAG, "--getView()-- position=" + position);
        final RobotInfoBean device = mDatas.get(position);

        // Applied before the text so a recycled row's radio and arrow match this bean.
        applySelectMode(viewHodle, device.isSelect());


        viewHodle.tv_name.setText(device.getName());
        // Only online state "1" counts as connected; any other value, null included, shows the
        // connect-fail text in red.
        if ("1".equals(device.getOnlineState())) {//连接成功
            String workState = device.getWorkingState();
            // The working state is compared with localized string resources, so it is expected to
            // hold display text in the current language. Trouble, pause and charging show red, and
            // any other non-blank state shows blue. A blank state while online is shown as a
            // connection failure.
            if (!StringUtils.isBlank(workState)) {
                if (workState.equals(StringUtils.getString(R.string.working_state_trouble)) || workState.equals(StringUtils.getString(R.string.working_state_pause)) || workState.equals(StringUtils.getString(R.string.working_state_charging))) {
                    viewHodle.tv_state.setTextColor(mContext.getResources().getColor(R.color.red));
                } else {
                    viewHodle.tv_state.setTextColor(mContext.getResources().getColor(R.color.blue));
                }
                viewHodle.tv_state.setText(workState);
            } else {
                viewHodle.tv_state.setTextColor(mContext.getResources().getColor(R.color.red));
                viewHodle.tv_state.setText(mContext.getResources().getString(R.string.connect_fail));
            }
        } else {//连接失败
            viewHodle.tv_state.setTextColor(mContext.getResources().getColor(R.color.red));
            viewHodle.tv_state.setText(mContext.getResources().getString(R.string.connect_fail));
        }
        // getType() must be non-null because equals is called on it; an empty type clears the
        // label explicitly.
        if (device.getType().equals("")) {
            viewHodle.tv_device_type.setText("");
        } else {
            viewHodle.tv_device_type.setText(device.getType());
        }
        showPower(viewHodle, device.getPower());
        // Toggles both the button and the bean without a refresh, so the choice shows at once and
        // survives rebinding.
        viewHodle.rb_select.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RadioButton rb_select = (RadioButton) v;
                if (device.isSelect()) {
                    rb_select.setSelected(false);
                    device.setSelect(false);
                } else {
                    rb_select.setSelected(true);
                    device.setSelect(true);
                }

            }
        });

        // Set again on each bind so a recycled row reports the position it now shows.
        viewHodle.ll_content.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onClickItemlistent != null) {
                    onClickItemlistent.onClickItemlistent(position);
                }
            }
        });

        return contentView;
    }


    private void applySelectMode(ViewHodle viewHodle, boolean isSelect) {
        if (isshowSelect) {
            viewHodle.rb_select.setVisibility(View.VISIBLE);
            viewHodle.img_more.setVisibility(View.GONE);
            if (isSelect) {
                viewHodle.rb_select.setSelected(true);
            } else {
                viewHodle.rb_select.setSelected(false);
            }
        } else {
            viewHodle.rb_select.setVisibility(View.GONE);
            viewHodle.img_more.setVisibility(View.VISIBLE);
        }
    }

    public void setSelect(boolean isshowSelect) {
        this.isshowSelect = isshowSelect;
        clearSelect();
    }

    public boolean getIsShowSelect() {
        return isshowSelect;
    }


    /**
     * Builds a new list holding only the selected beans, in list order, not the full data set; it
     * is empty when nothing is selected or right after setSelect.
     */
    public List<RobotInfoBean> getDatas() {
        List<RobotInfoBean> selectDatas = new ArrayList<>();

        for (RobotInfoBean robotInfoBean : mDatas) {
            if (robotInfoBean.isSelect()) {
                selectDatas.add(robotInfoBean);
            }
        }
        return selectDatas;
    }

    /**
     * Keeps the caller's list object; the size log also means a null list throws here.
     */
    public void setDatas(List<RobotInfoBean> datas) {
        this.mDatas = datas;
        Log.v(TAG, "list size = " + mDatas.size());
        notifyDataSetChanged();
    }

    /**
     * Resets every bean's flag, then redraws so every radio shows unselected.
     */
    public void clearSelect() {
        for (RobotInfoBean bean : mDatas) {
            bean.setSelect(false);
        }
        notifyDataSetChanged();
    }

    public void selectAll() {
        for (RobotInfoBean bean : mDatas) {
            bean.setSelect(true);
        }
        notifyDataSetChanged();
    }


    /**
     * Maps a power level to an icon: 0 to 4 pick the matching level image and 5 the full image.
     * Any other value leaves the image as it was, so a recycled row keeps the icon it last showed.
     */
    public void showPower(ViewHodle viewHodle, int rank) {
        switch (rank) {
            case 0:
                viewHodle.img_power.setImageResource(R.drawable.ic_power_0);
                break;
            case 1:
                viewHodle.img_power.setImageResource(R.drawable.ic_power_1);
                break;
            case 2:
                viewHodle.img_power.setImageResource(R.drawable.ic_power_2);
                break;

            case 3:
                viewHodle.img_power.setImageResource(R.drawable.ic_power_3);
                break;
            case 4:
                viewHodle.img_power.setImageResource(R.drawable.ic_power_4);
                break;
            case 5:
                viewHodle.img_power.setImageResource(R.drawable.ic_power_all);
                break;

            default:
                break;
        }
    }

    /**
     * Reads "type" from a private SharedPreferences file named name-id; for example, name "A" and
     * id "7" open file "A-7". It returns "" when the key is absent.
     */
    private String getTypeFromSP(String name, String id) {
        return mContext.getSharedPreferences(name + "-" + id, Context.MODE_PRIVATE).getString("type", "");
    }

    /**
     * Caches a row's child views after AutoUtils.autoSize scales the row; ll_content is private
     * but reachable from getView, since the holder is an inner class.
     */
    public class ViewHodle {

        public TextView tv_name, tv_state, tv_device_type;
        public ImageView img_roomba, img_power, img_more;
        public RadioButton rb_select;
        private View ll_content;

        public ViewHodle(View view) {
            AutoUtils.autoSize(view);
            img_more = (ImageView) view.findViewById(R.id.image_more);
            img_power = (ImageView) view.findViewById(R.id.image_power);
            img_roomba = (ImageView) view.findViewById(R.id.image_roomba);
            tv_name = (TextView) view.findViewById(R.id.tv_roomba_name);
            tv_state = (TextView) view.findViewById(R.id.tv_roomba_state);
            tv_device_type = (TextView) view.findViewById(R.id.tv_roomba_type);
            rb_select = (RadioButton) view.findViewById(R.id.rb_select);
            ll_content = view.findViewById(R.id.ll_content);
        }
    }

}
