/*
 * Non-interactive preference drawn with the preference_transparent layout. It is disabled and not
 * selectable, so taps on it are ignored.
 */
package com.tencent.mps.clientsdkdemo.view.preference;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.tencent.mps.clientsdkdemo.R;

public class TransparentPreference extends androidx.preference.Preference {
    public TransparentPreference(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setSelectable(false);
        setEnabled(false);
        setLayoutResource(R.layout.preference_transparent);
    }
}
