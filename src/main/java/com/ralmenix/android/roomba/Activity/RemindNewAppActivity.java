/*
 * Shows a reminder page whose back row and OK button both just close it.
 */
package com.ralmenix.android.roomba.Activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.ralmenix.android.aulayout.AutoLayoutActivity;
import com.ralmenix.android.roomba.R;

/**
 * New version reminder, shown after a firmware upgrade succeeds and from the help page.
 */
public class RemindNewAppActivity extends AutoLayoutActivity {
    private LinearLayout ll_goback;
    private Button btn_ok;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the framework throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_remind_new_app);
        ll_goback = (LinearLayout) findViewById(R.id.ll_back);
        btn_ok = (Button) findViewById(R.id.btn_remind_ok);
        // One listener serves both views because they do the same thing.
        View.OnClickListener finishListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        };
        //返回按钮
        ll_goback.setOnClickListener(finishListener);
        btn_ok.setOnClickListener(finishListener);
    }
}
