/*
 * Plain preference that uses the app's preference_basic layout instead of the library default,
 * whichever constructor creates it.
 */
package com.tencent.mps.clientsdkdemo.view.preference;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.mps.clientsdkdemo.R;

public class Preference extends androidx.preference.Preference {
    public Preference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_basic);
    }

    public Preference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setLayoutResource(R.layout.preference_basic);
    }
}
