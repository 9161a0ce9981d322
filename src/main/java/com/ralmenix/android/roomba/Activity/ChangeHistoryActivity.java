/*
 * Shows a static change-history layout whose back row closes the screen with finish(), returning
 * to whichever activity started it.
 */
package com.ralmenix.android.roomba.Activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.ralmenix.android.aulayout.AutoLayoutActivity;
import com.ralmenix.android.roomba.R;

public class ChangeHistoryActivity extends AutoLayoutActivity {
    private LinearLayout ll_goback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.change_history_activity);
        ll_goback= (LinearLayout) findViewById(R.id.ll_back);
        //返回按钮
        ll_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }
}
