/*
 * List preference with a custom row that shows the title, summary and chosen value. The row is
 * taller when a summary is set. A click opens ListPreferenceDialogFragmentCompat from the fragment
 * handed in through setCurrentFragment.
 */
package com.tencent.mps.clientsdkdemo.view.preference;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceDialogFragmentCompat;
import androidx.preference.PreferenceViewHolder;

import com.tencent.mps.clientsdkdemo.R;

public class ListPreference extends androidx.preference.ListPreference implements IFragmentReceiver {
    /**
     * Must be set before onClick, or opening the dialog fails.
     */
    private Fragment mCurrentFragment;

    public ListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ListPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        setLayoutResource(R.layout.preference_listview);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);

        ((TextView)holder.findViewById(android.R.id.title)).setText(getTitle());
        ((TextView)holder.findViewById(android.R.id.summary)).setText(getSummary());
        ((TextView)holder.findViewById(R.id.item_value)).setText(getValue());

        View item = holder.findViewById(R.id.list_item_layout);
        ViewGroup.LayoutParams params = item.getLayoutParams();
        // Row height is re-chosen on every bind: setting_item_height without a summary and
        // setting_item_height_large with one.
        int heightId = TextUtils.isEmpty(getSummary()) ?  R.dimen.setting_item_height :  R.dimen.setting_item_height_large;
        params.height = getContext().getResources().getDimensionPixelSize(heightId);
        item.setLayoutParams(params);
    }

    @Override
    public void setCurrentFragment(Fragment fragment) {
        mCurrentFragment = fragment;
    }

    @Override
    protected void onClick() {
        final PreferenceDialogFragmentCompat fragment = ListPreferenceDialogFragmentCompat.newInstance(getKey());
        // The dialog finds its preference by key through the target fragment, so that fragment
        // must be the screen holding this preference.
        fragment.setTargetFragment(mCurrentFragment, 0);
        fragment.show(mCurrentFragment.getParentFragmentManager(), "ListPreferenceDialogFragmentCompat");
    }
}
