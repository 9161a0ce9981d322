/*
 * Shows a progress dialog whose body comes from view_login_loading: the constructors store the
 * message text and whether the spinner is wanted, and onCreate pushes both into the layout's
 * views. Touching outside the dialog does not dismiss it.
 */
package com.ralmenix.android.roomba.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralmenix.android.roomba.R;

public class LoginProgressDialog extends ProgressDialog {
	private String message = null;
	private ProgressBar progressBar;
	private TextView tips_loading_msg;
	/**
	 * Read in onCreate; false hides pg_progress with GONE, so it takes no space in the layout.
	 */
	boolean isShowProgressBar = true;

	public LoginProgressDialog(Context context) {
		super(context);
		initDialog();
		this.message = "";
	}

	public LoginProgressDialog(Context context, String content) {
		super(context);
		this.message = content;
		setCancelable(true);
		initDialog();
	}

	public LoginProgressDialog(Context context, String content, String title, boolean isShowProgressBar) {
		super(context);
		initDialog();
		this.message = content;
		this.isShowProgressBar = isShowProgressBar;
		setCancelable(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_login_loading);
		progressBar=(ProgressBar)this.findViewById(R.id.pg_progress);
		tips_loading_msg=(TextView)this.findViewById(R.id.tv_login_msg);
		// The message stored by the constructor only reaches the screen here, once the layout has
		// been inflated.
		tips_loading_msg.setText(message);
		if(!isShowProgressBar)
			progressBar.setVisibility(View.GONE);
	}

	/**
	 * Only works after onCreate, because tips_loading_msg is looked up there; it replaces the
	 * message text, not the window title.
	 */
	public void setTitle(String title){
		tips_loading_msg.setText(title);
	}

	private void initDialog() {
		// 设置手机触摸外部不能取消
		this.setCanceledOnTouchOutside(false);
		WindowManager m = getWindow().getWindowManager();
		m.getDefaultDisplay();
		getWindow().getAttributes();
	}

}
