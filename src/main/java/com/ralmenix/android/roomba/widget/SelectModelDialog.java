/*
 * Offers a list of device models as tappable text views. A tap looks up that model's name in the
 * string resources, passes it to the SelectModel callback and dismisses the dialog. View lookups
 * and click wiring happen in onCreate, and the window is sized to five sixths of the display
 * width.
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

public class SelectModelDialog extends Dialog implements View.OnClickListener{
	private TextView tv_suzuka;
	private TextView tv_coco;
	private TextView tv_iotcamera;
	private TextView tv_cocoplus;
	private TextView tv_811SE;
	private TextView tv_911;
	/**
	 * Used without a null check in onClick, so setSelectModel must be called before any option can
	 * be tapped.
	 */
	private SelectModel selectModel = null;
	private Context mContext;

	public SelectModelDialog(Context context) {
		super(context, R.style.MyDialog);
		mContext=context;
	}

	public SelectModelDialog(Context context, String content) {
		super(context, R.style.MyDialog);
		mContext=context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_select_device_model);
		initDialog();
		initView();
	}

	/**
	 * Each of the six ids must exist in dialog_select_device_model, or setOnClickListener throws
	 * on a null view.
	 */
	private void initView(){
		tv_suzuka =(TextView)findViewById(R.id.tv_suzuka);
		tv_coco=(TextView)findViewById(R.id.tv_coco);
		tv_cocoplus=(TextView)findViewById(R.id.tv_cocoplus);
		tv_iotcamera=(TextView)findViewById(R.id.tv_iotcamera);
		tv_811SE=(TextView)findViewById(R.id.tv_811SE);
		tv_911=(TextView)findViewById(R.id.tv_911);
		tv_suzuka.setOnClickListener(this);
		tv_coco.setOnClickListener(this);
		tv_cocoplus.setOnClickListener(this);
		tv_iotcamera.setOnClickListener(this);
		tv_811SE.setOnClickListener(this);
		tv_911.setOnClickListener(this);
	}

	private void initDialog() {
		this.setCanceledOnTouchOutside(false);
		WindowManager m = getWindow().getWindowManager();
		Display d = m.getDefaultDisplay(); // 获取屏幕宽、高用
		WindowManager.LayoutParams p = getWindow().getAttributes(); // 获取对话框当前的参数值
		// Divides first: a 720 px wide display gives 120 × 5 = 600 px.
		p.width = (d.getWidth() / 6) * 5;
		getWindow().setAttributes(p); // 设置生效
	}

	@Override
	public void onClick(View view) {
		// Each branch maps one view id to one model-name resource and dismisses after the
		// callback; unknown ids do nothing.
		switch (view.getId()){
			case R.id.tv_suzuka:
				selectModel.setOnselectModel(StringUtils.getString(R.string.model_suzuka));
				this.dismiss();
				break;
			case R.id.tv_coco:
				selectModel.setOnselectModel(StringUtils.getString(R.string.model_coco));
				this.dismiss();
				break;
			case R.id.tv_iotcamera:
				selectModel.setOnselectModel(StringUtils.getString(R.string.model_iotcamera));
				this.dismiss();
				break;
			case R.id.tv_811SE:
				selectModel.setOnselectModel(StringUtils.getString(R.string.model_811SE));
				this.dismiss();
				break;
			case R.id.tv_911:
				selectModel.setOnselectModel(StringUtils.getString(R.string.model_911));
				this.dismiss();
				break;
			case R.id.tv_cocoplus:
				selectModel.setOnselectModel(StringUtils.getString(R.string.model_cocoplus));
				this.dismiss();
				break;
			default:
				break;
		}
	}

	public interface ClickListent {
		public void setOnClickListen(String name);
	}

	/**
	 * Receives the chosen model's display name as returned by StringUtils.getString.
	 */
	public interface SelectModel {
		public void setOnselectModel(String modelName);

		public interface ClickListent {
			public void setOnClickListen(String name);
		}
	}

	/**
	 * Replaces any earlier callback; only the latest one is called.
	 */
	public void setSelectModel(SelectModel selectModel){
		this.selectModel = selectModel;
	}
}
