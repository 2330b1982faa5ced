/*
 * Preference row that shows its title and, as summary, a version string stored by
 * SharedPreferencesUtil under this preference's key.
 */
package com.tencent.mps.clientsdkdemo.view.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceViewHolder;

import com.tencent.mps.clientsdkdemo.R;
import com.tencent.mps.clientsdkdemo.utils.SharedPreferencesUtil;

public class VersionPreference extends androidx.preference.Preference {
    private static final String TAG = "VideoPickerPreference";

    public VersionPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_version);
    }

    @Override
    protected void onClick() {

    }

    @Override
    public void onBindViewHolder(@NonNull PreferenceViewHolder holder) {
        // Calls the base bind first, then fills this layout's own R.id.title and R.id.summary
        // views, which the code sets by hand.
        super.onBindViewHolder(holder);

        TextView titleTextView = (TextView) holder.findViewById(R.id.title);
        titleTextView.setText(getTitle());
        TextView summaryTextView = (TextView) holder.findViewById(R.id.summary);

        // Looked up on every bind, so a value saved later shows the next time the row is bound.
        // Until one is saved, the summary shows the sdk_version_not_retrieved string.
        String version = SharedPreferencesUtil.getInstance().getString(getKey(),
                getContext().getResources().getString(R.string.sdk_version_not_retrieved));
        summaryTextView.setText(version);
    }
}
