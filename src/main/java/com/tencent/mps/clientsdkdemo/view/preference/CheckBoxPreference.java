/*
 * Checkbox preference drawn with radio-style icons. It picks a plain or a two-line row layout
 * depending on whether a summary is set when it is constructed.
 */
package com.tencent.mps.clientsdkdemo.view.preference;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.tencent.mps.clientsdkdemo.R;

public class CheckBoxPreference extends androidx.preference.CheckBoxPreference {
    public CheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The summary is checked only here, so a summary set later does not switch the layout.
        setLayoutResource(TextUtils.isEmpty(getSummary()) ? R.layout.preference_checkbox : R.layout.preference_checkbox_2);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        boolean checked = isChecked();
        ImageView v = (ImageView) holder.findViewById(R.id.checkbox_icon);
        // The icon is reset on every bind, so it follows isChecked after each toggle.
        if (checked) {
            v.setImageResource(R.drawable.icon_radio_checked);
        }
        else {
            v.setImageResource(R.drawable.icon_radio_unchecked);
        }

        // Summary text is pushed only when non-empty; otherwise the layout's own summary view is
        // left alone.
        if (!TextUtils.isEmpty(getSummary())) {
            ((TextView)holder.findViewById(android.R.id.summary)).setText(getSummary());
        }
    }
}
