/*
 * Preference fragment that hands itself to each preference in its tree that implements
 * IFragmentReceiver, so those preferences can reach the hosting fragment.
 */
package com.tencent.mps.clientsdkdemo.view.preference;

import android.os.Bundle;
import android.os.Handler;

import androidx.preference.PreferenceGroup;

public class PreferenceFragmentCompat extends androidx.preference.PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The walk runs as a later message on this thread's looper, not inside this callback, so
        // it sees the preference screen as it stands after onCreatePreferences returns.
        new Handler().post(() ->
                setFragmentForCustomPreference(getPreferenceScreen())
        );
    }

    /**
     * Depth-first recursion: a group's children are visited before the group itself is checked. A
     * null screen fails both instanceof tests, so nothing happens.
     */
    private void setFragmentForCustomPreference(androidx.preference.Preference preference) {
        if (preference instanceof PreferenceGroup) {
            for (int i = 0; i < ((PreferenceGroup) preference).getPreferenceCount(); i++) {
                setFragmentForCustomPreference(((PreferenceGroup) preference).getPreference(i));
            }
        }
        if (preference instanceof IFragmentReceiver) {
            ((IFragmentReceiver) preference).setCurrentFragment(this);
        }
    }
}
