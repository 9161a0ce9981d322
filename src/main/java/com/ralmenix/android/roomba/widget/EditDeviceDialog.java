/*
 * Dialog with one text field and a confirm button; the button closes the dialog and passes the
 * typed text to the ClickListent callback. It is sized to five sixths of the screen width and
 * three tenths of its height, and it ignores outside touches.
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

public class EditDeviceDialog extends Dialog {
    private Context mContext;
    private EditText ed_name;
    private Button btn_add;

    public interface  ClickListent{
        void setOnClickListen(String roombaName);
    }
    private ClickListent onClickListent = null;
    public EditDeviceDialog(Context context) {
        super(context, R.style.MyDialog);
        this.mContext = context;
    }
    private String mcontent = null;
    public EditDeviceDialog(Context context,String content) {
        super(context, R.style.MyDialog);
        this.mContext = context;
        this.mcontent = content;
    }
    public void setOnclickLisent(ClickListent clickListent){
        this.onClickListent = clickListent;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_edit_device);
        initDialog();
        ed_name = (EditText)findViewById(R.id.ed_roomba_name);
        btn_add = (Button)findViewById(R.id.btn_roomba_sure);
        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is read after dismiss, which still works because the EditText keeps its
                // content; an empty field passes an empty string, not null.
                dismiss();
                String name = ed_name.getText().toString();
                if(onClickListent != null){
                    onClickListent.setOnClickListen(name);
                }
            }
        });
    }

    private void initDialog() {
        setCanceledOnTouchOutside(false);

        WindowManager windowManager = getWindow().getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.width = (display.getWidth()/6)*5; //设置宽度
        // Integer division again: a 1920 px tall display gives 1920/10 = 192, times 3 = 576 px.
        lp.height = (display.getHeight()/10)*3;
        getWindow().setAttributes(lp);
    }
    /**
     * ed_name is only assigned in onCreate, so calling this before the dialog is first created
     * throws NullPointerException.
     */
    public void setRoombaNmae(String name){
        ed_name.setText(name);
    }
}
