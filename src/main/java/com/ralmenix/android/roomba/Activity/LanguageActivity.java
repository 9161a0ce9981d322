/*
 * Lets the user pick one of seven language codes and apply it by restarting the app. A tap on a
 * row only records its position. Save resolves the position, falling back to the adapter's own
 * choice, and looks up the code. It then passes the code to SmartHomeApplication.setLanguage,
 * stores it under "language" in the sp_language preferences file, and starts StartActivity in a
 * fresh task.
 */
package com.ralmenix.android.roomba.Activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralmenix.android.aulayout.AutoLayoutActivity;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.StartActivity;
import com.ralmenix.android.roomba.adapter.LanguagesAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Language Switch
 */
public class LanguageActivity extends AutoLayoutActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
    private final String TAG = "LanguageActivity";
    private Context context = null;
    private SharedPreferences sharedPreferences = null;
    private ListView listView = null;
    private TextView tv_save = null;

    private LinearLayout ll_back = null;

    private LanguagesAdapter adapter = null;
    /**
     * Sentinel for no choice, kept outside the valid indexes 0 to 6 of languages.
     */
    private final int DEFAULT = 99;
    private int selectedPosition = DEFAULT;
    private List<String> languages = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.language_switch);
        initView();
    }

    private void initView() {
        context = this;
        // Row positions from the adapter index straight into this list, so position 3 saves "en".
        // The adapter gets the same list, which keeps rows and codes in step.
        languages.add(0, "zh");
        languages.add(1, "de");
        languages.add(2, "es");
        languages.add(3, "en");
        languages.add(4, "fr");
        languages.add(5, "it");
        languages.add(6, "ja");
        listView = (ListView) findViewById(R.id.lv_language);
        tv_save = (TextView) findViewById(R.id.language_save);
        ll_back = (LinearLayout) findViewById(R.id.ll_back);
        adapter = new LanguagesAdapter(context, languages);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        ll_back.setOnClickListener(this);
        tv_save.setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Nothing is applied here; a later tap overwrites an earlier one, and only save acts on
        // it.
        selectedPosition = position;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.language_save:
                // With no tap, falls back to the adapter's getSelectedPosition(). If that is also
                // DEFAULT, save just closes the screen.
                if (selectedPosition == DEFAULT) {
                    selectedPosition = adapter.getSelectedPosition();
                }
                if (selectedPosition != DEFAULT && context != null) {
                    String language = languages.get(selectedPosition);
                    SmartHomeApplication.setLanguage(language);
                    sharedPreferences = getSharedPreferences(SmartHomeApplication.sp_language, MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("language", language);
                    // commit writes synchronously and returns only after the value is stored,
                    // before the task is restarted below.
                    editor.commit();
                    Intent intent = new Intent(context, StartActivity.class);
                    // NEW_TASK with CLEAR_TASK finishes every activity in the current task and
                    // makes StartActivity its only one, so screens built under the old language
                    // are not left on the back stack.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(intent);
                    // Reset to DEFAULT so the field no longer holds the saved choice.
                    selectedPosition = DEFAULT;
                    finish();
                } else {
                    finish();
                }
                break;
            case R.id.ll_back:
                finish();
                break;
            default:
                break;
        }
    }
}
