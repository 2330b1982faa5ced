/*
 * Lets a preference receive the fragment to show its dialogs from.
 */
package com.tencent.mps.clientsdkdemo.view.preference;

import androidx.fragment.app.Fragment;

public interface IFragmentReceiver {
    void setCurrentFragment(Fragment fragment);
}
