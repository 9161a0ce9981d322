/*
 * Dialog offering cleaning modes as six tappable labels; a tap reports a fixed mode number through
 * SelectClearMode and closes the dialog. For OLD_DEVICE_MODE the deep label is renamed and the
 * random and power labels are hidden, leaving four choices. The window is five sixths of the
 * screen wide and ignores outside touches.
 */
package com.ralmenix.android.roomba.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.roomba.R;

public class ChangeModeDialog extends Dialog implements View.OnClickListener{
	private Context mContext;
	private TextView tv_random;
	private TextView tv_deep;
	private TextView tv_edge;
	private TextView tv_spot;
	private TextView tv_auto;
	private TextView tv_power;

	public static final int NEW_DEVICE_MODE = 0;
	public static final int OLD_DEVICE_MODE = 1;
	private SelectClearMode selectClearMode = null;
	private int device_mode = -1;

	public interface  SelectClearMode{
		void setOnselectClearMode(int mode);
	}
	public void setSelectClearMode(SelectClearMode selectClearMode){
		this.selectClearMode = selectClearMode;
	}

	public ChangeModeDialog(Context context,int device_mode) {
		super(context, R.style.MyDialog);
		this.mContext = context;
		this.device_mode = device_mode;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContentView must come before initView, whose findViewById calls return null without
		// the layout.
		setContentView(R.layout.dialog_change_mode_device);
		initDialog();
		initView();
	}

	private void initView() {
		tv_random = (TextView)findViewById(R.id.tv_random);
		tv_deep = (TextView)findViewById(R.id.tv_deep);
		tv_edge = (TextView)findViewById(R.id.tv_edge);
		tv_spot = (TextView)findViewById(R.id.tv_spot);
		tv_auto = (TextView)findViewById(R.id.tv_auto);
		tv_power = (TextView)findViewById(R.id.tv_power);
		tv_random.setOnClickListener(this);
		tv_deep.setOnClickListener(this);
		tv_edge.setOnClickListener(this);
		tv_spot.setOnClickListener(this);
		tv_auto.setOnClickListener(this);
		tv_power.setOnClickListener(this);

		// Any other value, including NEW_DEVICE_MODE, keeps all six labels visible.
		if(device_mode == OLD_DEVICE_MODE){
			tv_deep.setText(StringUtils.getString(R.string.working_mode_bow));
			tv_power.setVisibility(View.GONE);
			tv_random.setVisibility(View.GONE);
		}
	}

	private void initDialog() {
		setCanceledOnTouchOutside(false);

		WindowManager windowManager = getWindow().getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
		// Integer division first: a 1080 px display gives 1080/6 = 180, times 5 = 900 px.
		lp.width = (display.getWidth()/6)*5; //设置宽度
		getWindow().setAttributes(lp);
	}
	@Override
	public void onClick(View view) {
		// Mode numbers sent to the listener: random 0, deep 1, edge 2, spot 3, auto 4, power 5.
		switch (view.getId()) {
			case R.id.tv_random:
				if(selectClearMode != null){
					selectClearMode.setOnselectClearMode(0);
				}
				break;
			case R.id.tv_deep:
				if(selectClearMode != null){
					selectClearMode.setOnselectClearMode(1);
				}
				break;
			case R.id.tv_edge:
				if(selectClearMode != null){
					selectClearMode.setOnselectClearMode(2);
				}
				break;
			case R.id.tv_spot:
				if(selectClearMode != null){
					selectClearMode.setOnselectClearMode(3);
				}
				break;
			case R.id.tv_auto:
				if(selectClearMode != null){
					selectClearMode.setOnselectClearMode(4);
				}
				break;
			case R.id.tv_power:
				if(selectClearMode != null){
					selectClearMode.setOnselectClearMode(5);
				}
				break;
			default:
				break;
		}
		// Every click dismisses, even with no listener set or an unmatched id.
		dismiss();
	}

}
