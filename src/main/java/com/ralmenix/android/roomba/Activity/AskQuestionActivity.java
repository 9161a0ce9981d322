/*
 * Shows a help page whose text lives in the layout; the only behaviour is the back row, which
 * closes the activity.
 */
package com.ralmenix.android.roomba.Activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;

import com.ralmenix.android.aulayout.AutoLayoutActivity;
import com.ralmenix.android.roomba.R;

/**
 * Common questions and their answers (static text in the layout).
 */
public class AskQuestionActivity extends AutoLayoutActivity {
    private LinearLayout ll_goback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or the framework throws an
        // AndroidRuntimeException.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_ask_question);
        ll_goback = (LinearLayout) findViewById(R.id.ll_back);
        //返回按钮
        ll_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
