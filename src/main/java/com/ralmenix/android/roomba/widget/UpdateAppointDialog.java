/*
 * Shows a dialog for editing one weekday's appointment time and turns the chosen time into a
 * command string for a listener. The constructor parses the starting hour and minute and keeps the
 * day label. onCreate loads them into a 24-hour TimePicker, whose change callback keeps the hour
 * and minute fields current. On confirm, onClick builds a WeekTimeCalu, marks the matching day
 * through setDate, asks it for a command for the current time and passes that string to the
 * OnSureListener.
 */
package com.ralmenix.android.roomba.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.WeekTimeCalu;
import com.ralmenix.android.roomba.R;

public class UpdateAppointDialog extends Dialog implements View.OnClickListener , TimePicker.OnTimeChangedListener, NumberPicker.Formatter{
    private TimePicker timePicker_update;
    private Button btn_sure;
    private TextView tv_title;
    private String title = "";
    private int hour = 0;
    private int minute = 0;
    private OnSureListener onSureListener = null;
    private Context context;

    /**
     * h and m must be decimal integer strings, because Integer.parseInt throws
     * NumberFormatException otherwise and the dialog fails at construction.
     */
    public UpdateAppointDialog(Context context,String date, String h, String m) {
        super(context, R.style.MyDialog);
        this.context = context;
        title = date;
        hour = Integer.parseInt(h);
        minute = Integer.parseInt(m);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update_appointment);
        timePicker_update = (TimePicker)findViewById(R.id.timePicker_update);

        // The picker is filled from the constructor values before the change listener is attached;
        // after that, user changes reach hour and minute through onTimeChanged.
        timePicker_update.setCurrentHour(hour);
        timePicker_update.setCurrentMinute(minute);
        timePicker_update.setIs24HourView(true);
        timePicker_update.setOnTimeChangedListener(this);
        tv_title = (TextView)findViewById(R.id.tv_dialog_date);
        tv_title.setText(title);
        btn_sure = (Button)findViewById(R.id.btn_dialog_sure);
        btn_sure.setOnClickListener(this);
        initDialog(context);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_dialog_sure:
                // Without a listener nothing is built or sent, and this branch never dismisses the
                // dialog.
                if(onSureListener != null){
                    WeekTimeCalu weekTimeCalu = new WeekTimeCalu();
                    weekTimeCalu.initWeekActive();
                    setDate(weekTimeCalu);
                    Log.i("update", "time : " + hour+minute);
                    String order = weekTimeCalu.getSetConfigTimerCmd(hour,minute);
                    onSureListener.onSure(order);
                }
                break;
            default:
                break;
        }
    }

    private void initDialog(Context context){
        setCanceledOnTouchOutside(false);
        WindowManager windowManager = getWindow().getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Integer division runs before the multiply, so a 1000 pixel wide display gives 166*5 =
        // 830.
        lp.width = display.getWidth()/6*5; //设置宽度
        getWindow().setAttributes(lp);
    }
    @Override
    public String format(int value) {
        String tmpStr = String.valueOf(value);
        if (value < 10) {
            tmpStr = "0" + tmpStr;
        }
        return tmpStr;
    }

    public interface OnSureListener{
        void onSure(String order);
    }
    /**
     * Maps the weekday strings to indexes from 0 for Sunday to 6 for Saturday. The title must
     * equal the localized string exactly, and a title that matches none of them marks no day
     * active.
     */
    public void setDate(WeekTimeCalu weekTimeCalu){
        if(title.equals(StringUtils.getString(R.string.sunday))){
            weekTimeCalu.setWeekDataActive(0);
        }
        if(title.equals(StringUtils.getString(R.string.monday))){
            weekTimeCalu.setWeekDataActive(1);
        }
        if(title.equals(StringUtils.getString(R.string.tuesday))){
            weekTimeCalu.setWeekDataActive(2);
        }
        if(title.equals(StringUtils.getString(R.string.wednesday))){
            weekTimeCalu.setWeekDataActive(3);
        }
        if(title.equals(StringUtils.getString(R.string.thursday))){
            weekTimeCalu.setWeekDataActive(4);
        }
        if(title.equals(StringUtils.getString(R.string.friday))){
            weekTimeCalu.setWeekDataActive(5);
        }
        if(title.equals(StringUtils.getString(R.string.saturday))){
            weekTimeCalu.setWeekDataActive(6);
        }
    }
    public void setOnSureListener(OnSureListener onSureListener){
        this.onSureListener = onSureListener;
    }

    /**
     * Keeps the fields in step with the picker, so onClick sends the time on screen.
     */
    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        hour = hourOfDay;
        this.minute = minute;
    }
}
