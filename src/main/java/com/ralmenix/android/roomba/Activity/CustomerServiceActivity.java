/*
 * Shows the customer-service screen and turns the web address and support email inside two string
 * resources into tappable links drawn in the roomba_bg color with no underline. onCreate binds the
 * views, builds both links, then wires the back row to finish().
 */
package com.ralmenix.android.roomba.Activity;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.aulayout.AutoLayoutActivity;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.widget.URLSpanNoUnderline;

public class CustomerServiceActivity extends AutoLayoutActivity {
    private LinearLayout ll_goback;
    private TextView tv_url;
    private TextView tv_email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_service_activity);
        ll_goback = (LinearLayout) findViewById(R.id.ll_back);
        tv_url = (TextView) findViewById(R.id.tv_url);
        tv_email = (TextView) findViewById(R.id.tv_email);
        setlinkurl();
        setSenEmail();
        ll_goback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Builds the mail link. The span covers only the address text inside service_user_help_3,
     * found with indexOf, and opens a mailto: target. The resource text must contain the address;
     * otherwise the start index is -1 and the span range is not valid.
     */
    private void setSenEmail() {
        String url = StringUtils.getString(R.string.service_user_help_3);
        SpannableString sp = new SpannableString(url);
        sp.setSpan(new URLSpanNoUnderline("mailto:service@vendor.example",
                        getResources().getColor(R.color.roomba_bg)), url.indexOf("service@vendor.example"),
                url.indexOf("service@vendor.example")
                        + "service@vendor.example".length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_email.setText(sp);
        // Without LinkMovementMethod the TextView does not pass taps to the span, so the link
        // would not open.
        tv_email.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setlinkurl() {
        String url = StringUtils.getString(R.string.service_user_help_2);
        SpannableString sp = new SpannableString(url);
        sp.setSpan(new URLSpanNoUnderline("http://www.vendor.example",
                        getResources().getColor(R.color.roomba_bg)), url.indexOf("www.vendor.example"), url.indexOf("www.vendor.example")
                        + "www.vendor.example".length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv_url.setText(sp);
        tv_url.setMovementMethod(LinkMovementMethod.getInstance());

    }
}
