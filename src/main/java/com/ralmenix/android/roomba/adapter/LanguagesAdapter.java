/*
 * Provides rows for a single-choice language picker. The row count comes from the list passed in,
 * but each row's label comes from a fixed table of seven native-language names, indexed by
 * position. A tick image marks the one chosen row, held in selectedPosition, and row taps update
 * it in place without refreshing the list.
 */
package com.ralmenix.android.roomba.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralmenix.android.roomba.R;
import com.zhy.autolayout.utils.AutoUtils;

import java.util.ArrayList;
import java.util.List;

public class LanguagesAdapter extends BaseAdapter {

    private List<String> languages = new ArrayList<>();
    private Context context;
    /**
     * Labels by position, 0 through 6; getView reads a label by row index, so every row position
     * must fall in this range.
     */
    private List<String> languages_name = new ArrayList<>();
    private final int DEFAULT = 99;
    /**
     * The selected position. DEFAULT (99) means nothing is selected.
     */
    private int selectedPosition = DEFAULT;

    public LanguagesAdapter(Context context, List<String> list_add) {
        this.context = context;
        languages = list_add;
        languages_name.add(0, "简体中文");
        languages_name.add(1, "Deutsch");
        languages_name.add(2, "español");
        languages_name.add(3, "English");
        languages_name.add(4, "français");
        languages_name.add(5, "lingua italiana");
        languages_name.add(6, "日本語");
    }

    @Override
    public int getCount() {
        return languages.size();
    }

    @Override
    public Object getItem(int position) {
        return languages.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.adapter_languages, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.language_name.setText(languages_name.get(position));
        // Visibility is set on each bind so a recycled row does not keep another row's tick.
        viewHolder.language_selected.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
        final ViewHolder finalViewHolder = viewHolder;
        viewHolder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: starting at DEFAULT, tapping row 2 selects it; tapping row 4 then does
                // nothing; tapping row 2 again goes back to DEFAULT. A different row can be chosen
                // only after the current one is cleared.
                if (selectedPosition == DEFAULT) {

                    selectedPosition = position;
                    // Only the tapped row's tick changes, and no refresh is needed, because no
                    // other tick can be visible while nothing is chosen.
                    finalViewHolder.language_selected.setVisibility(View.VISIBLE);
                } else if (selectedPosition == position) {

                    finalViewHolder.language_selected.setVisibility(View.GONE);
                    selectedPosition = DEFAULT;
                }
            }
        });
        setSelectedPosition(selectedPosition);
        return convertView;
    }

    /**
     * Returns a row index, or DEFAULT when nothing is chosen; callers must check for DEFAULT
     * before using the value as an index.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    /**
     * Does not refresh the list; ticks change only on the next rebind.
     */
    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    class ViewHolder {
        public TextView language_name = null;
        public ImageView language_selected = null;
        public RelativeLayout layout = null;

        public ViewHolder(View view) {
            AutoUtils.autoSize(view);
            language_name = (TextView) view.findViewById(R.id.language_name);
            language_selected = (ImageView) view.findViewById(R.id.iv_selected);
            layout = (RelativeLayout) view.findViewById(R.id.rr_languages);
        }
    }
}
