/*
 * Shows a confirmation dialog with a message and OK and cancel controls, and reports which one was
 * tapped to optional listeners. The message comes from the constructor and is placed when onCreate
 * inflates the layout. onCreate then wires both controls to onClick and widens the window to five
 * sixths of the screen. setText, setClickDismiss and setSureDismiss act on the inflated views, so
 * they belong after onCreate has run.
 */
package com.ralmenix.android.roomba.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralmenix.android.roomba.R;

public class WifiDialog extends Dialog implements View.OnClickListener{
    private TextView tv_sure,tv_cancel,tv_content;
    private OnSureListener onSureListener = null;
    private OnCancelListener onCancelListener = null;
    private Context context;
    private String targetSSID;
    private String text;


    public WifiDialog(Context context) {
        super(context, R.style.MyDialog);
        this.context = context;
    }
    /**
     * The text is kept in a field and shown only once onCreate runs, which makes this the way to
     * set the message before showing.
     */
    public WifiDialog(Context context,String text){
        this(context);
        this.text = text;
    }

    public void init(){
        WindowManager windowManager = getWindow().getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // With integer division, a 720 pixel display yields 120*5 = 600 pixels.
        lp.width = display.getWidth()/6*5; //设置宽度
        getWindow().setAttributes(lp);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wifi);
        tv_sure = (TextView)findViewById(R.id.dialog_ok);
        tv_cancel = (TextView)findViewById(R.id.dialog_cancel);
        tv_content = (TextView)findViewById(R.id.tv_content);
        tv_content.setText(text);
        tv_sure.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
        init();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.dialog_ok:
                // OK closes the dialog before notifying its listener, while cancel below only
                // notifies and leaves closing to its listener.
                this.dismiss();
                if(onSureListener != null){
                    onSureListener.onSure();
                }
                break;
            case R.id.dialog_cancel:
                if(onCancelListener != null){
                    onCancelListener.onCancel();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Before onCreate the view is still null and the call is ignored; the text field is never
     * updated here.
     */
    public void setText(String text){
        if(tv_content != null){
            tv_content.setText(text);
        }
    }

    @Override
    public void show() {
        super.show();
    }

    public interface OnSureListener{
        void onSure();
    }
    public interface OnCancelListener{
        void onCancel();
    }
    public void setOnSureListener(OnSureListener onSureListener){
        this.onSureListener = onSureListener;
    }
    public void setOnCancelListener(OnCancelListener onCancelListener){
        this.onCancelListener = onCancelListener;
    }

    /**
     * tv_sure and tv_cancel are assigned in onCreate, so calling this or setSureDismiss earlier
     * throws NullPointerException.
     */
    public void setClickDismiss(){
        tv_sure.setVisibility(View.GONE);
        tv_cancel.setVisibility(View.GONE);
    }

    public void setSureDismiss(){
        tv_sure.setVisibility(View.GONE);
    }
}
