/*
 * Gives fragments a back-press hook that returns false, so the back event stays unhandled unless a
 * subclass overrides it.
 */
package com.tencent.mps.clientsdkdemo.view.fragments;

import androidx.fragment.app.Fragment;

/**
 * 实现返回键回退功能的Fragment
 */
public class BaseFragment extends Fragment {
    public boolean onBackPressed() {
        return false; // 默认不处理返回事件
    }


}
