/*
 * Builds a confirmation dialog with a title, a message, and either an OK/Cancel pair or a single
 * button, with an optional never-remind radio button. The constructors and the setView,
 * setOneButton, setShowOnRadioButton and setMessageString setters only store values, which
 * onCreate reads when the dialog is first shown. setMessage, setSure and setCancel write directly
 * to views, so they need onCreate to have run. Each button calls its registered listener, if one
 * is set, and then dismisses the dialog.
 */
package com.ralmenix.android.roomba.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;

public class RoombaDialog extends Dialog implements View.OnClickListener {

	private  TextView tv_title;
	private TextView tv_content;
	private TextView btnOk;
	private TextView btnCancel;
	private RadioButton radioButton;
	private LinearLayout lv_ok_canceLayout;
	private Button btn_sure;
	private Context context;

	private boolean isShowOnRadioButton = false;
	private boolean isShowOneButton = false;

	private String title = "";
	private String content = "";

	private String buttonString = "";

	private OnSureListener onSureListener = null;
	private OnCancelListener onCancelListener = null;
	/**
	 * -1 means no resource id was given, so the title or content string is used instead.
	 */
	private int resid_title = -1;
	private int resid_message = -1;

	/**
	 * 0 selects dialog_start_device; any other value is inflated instead and must contain the ids
	 * that onCreate looks up, or setText and setOnClickListener fail on a null view.
	 */
	private int layoutId = 0;

	public RoombaDialog(Context context, int resid_title, int resid_message) {
		super(context, R.style.MyDialog);
		this.context = context;
		this.resid_title = resid_title;
		this.resid_message = resid_message;
	}

	public RoombaDialog(Context context, int resid_title, String message) {
		super(context, R.style.MyDialog);
		this.context = context;
		this.resid_title = resid_title;
		this.content = message;
	}

	public RoombaDialog(Context context, String title) {
		super(context, R.style.MyDialog);
		this.context = context;
		this.title = title;
	}

	public RoombaDialog(Context context, String title, String message) {
		super(context, R.style.MyDialog);
		this.context = context;
		this.title = title;
		this.content = message;
	}

	public RoombaDialog(Context context, String title, String message, Drawable bg) {
		super(context, R.style.MyDialog);
		this.context = context;
		this.title = title;
		this.content = message;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(layoutId==0){
			setContentView(R.layout.dialog_start_device);
		}else{
			setContentView(layoutId);
		}
		tv_title = (TextView) findViewById(R.id.tv_title);
		if(resid_title == -1)
		    tv_title.setText(title);
		else {
			tv_title.setText(resid_title);
		}
		tv_content = (TextView) findViewById(R.id.tv_content);
		if(resid_message == -1){
			tv_content.setText(content);
		}else{
			tv_content.setText(resid_message);
		}
		btnCancel = (TextView) findViewById(R.id.dialog_cancel);
		btnCancel.setOnClickListener(this);
		btnOk = (TextView) findViewById(R.id.dialog_ok);
		btnOk.setOnClickListener(this);
		lv_ok_canceLayout =(LinearLayout)findViewById(R.id.lv_ok_cancel);

		btn_sure =(Button)findViewById(R.id.lv_btn_hide);
		btn_sure.setOnClickListener(this);
		// One-button mode hides the OK/Cancel row and shows lv_btn_hide, labelled with the text
		// given to setOneButton.
		if(isShowOneButton){
			lv_ok_canceLayout.setVisibility(View.GONE);
			btn_sure.setVisibility(View.VISIBLE);
			btn_sure.setText(buttonString);
		}

		// The radio button is wired only on the module-upgrade layout; checking it sets the
		// app-wide NEVERREMIND flag and shows a toast, while unchecking just clears the flag.
		if(isShowOnRadioButton&&layoutId==R.layout.dialog_module_upgrade){
			radioButton=(RadioButton)findViewById(R.id.dialog_radioButton);
			radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SmartHomeApplication.NEVERREMIND = isChecked;
					if(SmartHomeApplication.NEVERREMIND){
						Toast.makeText(context, StringUtils.getString(R.string.module_upgrade_noremind), Toast.LENGTH_LONG).show();
					}
				}
			});
			radioButton.setVisibility(View.VISIBLE);
		}else if(!isShowOnRadioButton&&layoutId!=0){
			radioButton=(RadioButton)findViewById(R.id.dialog_radioButton);
			if(radioButton!=null){
				radioButton.setVisibility(View.GONE);
			}
		}
		initDialog(context);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_ok:
			// The listener runs before dismiss, so it is called while the dialog is still showing.
			if (onSureListener != null) {
				onSureListener.OnPositiveListener();
			}
			this.dismiss();
			break;
		case R.id.dialog_cancel:
			if (onCancelListener!=null) {
				onCancelListener.OnCancelListener();
			}
			this.dismiss();
			break;
			// The single button reuses the OK listener; with no break it continues into default,
			// which only breaks.
			case R.id.lv_btn_hide:
				if(onSureListener!=null){
					onSureListener.OnPositiveListener();
				}
				this.dismiss();

		default:
			break;
		}
	}
	/**
	 * 成功按钮
	 * @param onSureListener
     */
	public void setOnSureListener(OnSureListener onSureListener) {
		this.onSureListener = onSureListener;
	}

	private void initDialog(Context context) {
		// 设置手机触摸外部不能取消
		this.setCanceledOnTouchOutside(false);
		WindowManager m = getWindow().getWindowManager();
		Display d = m.getDefaultDisplay();
		WindowManager.LayoutParams p = getWindow().getAttributes();
		// Divides first: a 1080 px wide display gives 180 × 5 = 900 px, and 1081 px also gives
		// 900.
		p.width = (d.getWidth() / 6) * 5;
		getWindow().setAttributes(p);
	}

	/**
	 * 设置界面只有一个按钮
	 * @param buttonName
	 */
	public void setOneButton(String buttonName) {
		// Takes effect only if called before the dialog is first shown, since onCreate reads the
		// flag and label.
		this.buttonString = buttonName;
		isShowOneButton = true;
	}

	/**
	 * Takes a string resource id and needs onCreate to have bound tv_content.
	 */
	public void setMessage(int message) {
		tv_content.setText(message);
	}
	public void setMessage(String message) {
		tv_content.setText(message);
	}

	public interface OnCancelListener {
		public void OnCancelListener();
	}

	public void setOnCancelListener(OnCancelListener onCancelListener)
	{
		this.onCancelListener = onCancelListener;
	}

	public interface OnSureListener{
		public void OnPositiveListener();
	}
	/**
	 * Unlike setMessage, this only stores the text, so it must be called before the first show for
	 * the text to appear.
	 */
	public void setMessageString(String message){
		this.content = message;
	}
	/**
	 * Relabels the OK button with a string resource; like setCancel, it only works after onCreate
	 * has bound the buttons.
	 */
	public void setSure(int resid_sure){
		btnOk.setText(resid_sure);
	}
	public void setCancel(int resid_cancel){
		btnCancel.setText(resid_cancel);
	}
	public void setView(int layoutId){
		this.layoutId = layoutId;
	}
	/**
	 * Only has an effect with a non-default layout: true wires the radio button on
	 * dialog_module_upgrade, and false hides it on other layouts.
	 */
	public void setShowOnRadioButton(boolean isShowOnRadioButton){
		this.isShowOnRadioButton=isShowOnRadioButton;
	}
}
