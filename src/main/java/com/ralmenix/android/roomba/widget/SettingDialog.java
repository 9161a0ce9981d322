/*
 * Asks for a new device name. onCreate inflates dialog_setting_device, sizes the window and wires
 * the confirm button, which closes the dialog and hands the typed text to the registered
 * ClickListent.
 */
package com.ralmenix.android.roomba.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.ralmenix.android.roomba.R;

/**
 * 修改名称
 *
 */
public class SettingDialog extends Dialog {
	private EditText ed_name;
	private Button btn_add;
	private ClickListent onClickListent = null;
	private String mcontent = null;
	private Context mContext;

	public SettingDialog(Context context) {
		super(context, R.style.MyDialog);
		mContext=context;
	}

	public SettingDialog(Context context, String content) {
		super(context, R.style.MyDialog);
		mContext=context;
		mcontent = content;

	}

	public void setOnclickLisent(ClickListent onclickLisent) {
		this.onClickListent = onclickLisent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_setting_device);
		initDialog();
		ed_name = (EditText) findViewById(R.id.ed_roomba_name);

		btn_add=(Button)findViewById(R.id.btn_roomba_sure);
		btn_add.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Dismisses before reading the text and calling back; with no listener set, the
				// entered name is not passed anywhere.
				SettingDialog.this.dismiss();
				String name=ed_name.getText().toString();
				if (onClickListent!=null) {
					onClickListent.setOnClickListen(name);
				}
			}
		});

	}

	private void initDialog() {

		this.setCanceledOnTouchOutside(false);
		WindowManager m = getWindow().getWindowManager();
		Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用
		WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
		// The window is five sixths of the display wide and four tenths tall, each divided first;
		// for example, a 1920 px tall display gives 192 × 4 = 768 px.
		p.width = (d.getWidth() / 6) * 5;
		p.height=(d.getHeight()/10)*4;
		getWindow().setAttributes(p); // 设置生效

	}

	public interface ClickListent {
		public void setOnClickListen(String name);
	}

	/**
	 * Fills the name field; ed_name is looked up in onCreate, so call this only after the dialog
	 * has been shown.
	 */
	public void setRoombaNmae(String name){
		ed_name.setText(name);
	}
}
