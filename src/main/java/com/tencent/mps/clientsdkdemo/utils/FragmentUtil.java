package com.tencent.mps.clientsdkdemo.utils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tencent.mps.clientsdkdemo.MainActivity;
import com.tencent.mps.clientsdkdemo.R;

/**
 * Page navigation inside MainActivity's fragment container.
 */
public class FragmentUtil {
    /**
     * Replaces the page in the container and adds the step to the back stack, so back returns
     * to the previous page.
     */
    public static void navigateToFragment(FragmentManager fragmentManager, Fragment fragment) {
        fragmentManager.beginTransaction()
                .replace(R.id.content, fragment)
                .addToBackStack(fragment.getClass().getName())
                .commit();
    }

    /**
     * Builds the fragment named by its class name (Card's fragment attribute).
     */
    public static Fragment getFragmentInstance(MainActivity activity, String className) {
        return activity.getSupportFragmentManager().getFragmentFactory()
                .instantiate(activity.getClassLoader(), className);
    }
}
