/*
 * Text preference whose hint, input type and numeric range come from XML attributes. Its row shows
 * the title and the persisted value. A click opens the custom dialog with those settings through
 * the fragment handed in by setCurrentFragment.
 */
package com.tencent.mps.clientsdkdemo.view.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceViewHolder;

import com.tencent.mps.clientsdkdemo.R;

public class EditTextPreference extends androidx.preference.EditTextPreference implements IFragmentReceiver {
    private static final String TAG = "EditTextPreference";

    /**
     * Type codes as the dialog reads them: 0 is a decimal number with optional k/M suffix, 1 is a
     * signed integer with optional range, 2 is free text (the default here), and 3 is a
     * comma-separated key=value list.
     */
    private final int inputType;
    private final String displayHint;
    private final String inputHint;
    private String rangeForNumber;

    /**
     * Must be set before onClick; the dialog targets this fragment and is shown on its parent
     * fragment manager.
     */
    private Fragment mCurrentFragment;

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 布局文件
        setLayoutResource(R.layout.preference_edittext);

        // 根据 XML 设置的属性初始化变量
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.EditTextPreference);
        displayHint = typedArray.getString(R.styleable.EditTextPreference_displayHint);
        inputHint = typedArray.getString(R.styleable.EditTextPreference_inputHint);
        inputType = typedArray.getInt(R.styleable.EditTextPreference_inputType, 2);
        // Expected as "min,max", e.g. "1,10"; only type 1 uses it.
        rangeForNumber = typedArray.getString(R.styleable.EditTextPreference_inputRange);
        typedArray.recycle();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        // The value shown is the persisted string with an empty default, so an unset preference
        // shows a blank field.
        super.onBindViewHolder(holder);

        ((TextView)holder.findViewById(android.R.id.title)).setText(getTitle());
        ((TextView)holder.findViewById(R.id.input_value)).setText(getPersistedString(""));

        // The display hint is set only when the XML gives one.
        if (!TextUtils.isEmpty(displayHint)) {
            ((TextView)holder.findViewById(R.id.input_value)).setHint(displayHint);
        }
    }

    @Override
    public void setCurrentFragment(Fragment fragment) {
        mCurrentFragment = fragment;
    }

    @Override
    public void onClick() {
        // The XML settings travel as fragment arguments, so the dialog reads them from its
        // arguments rather than from this preference.
        final EditTextPreferenceDialogFragmentCompat fragment = EditTextPreferenceDialogFragmentCompat.newInstance(getKey()
                , inputHint, inputType, rangeForNumber);
        fragment.setTargetFragment(mCurrentFragment, 0);
        fragment.show(mCurrentFragment.getParentFragmentManager(), TAG);
    }
}
