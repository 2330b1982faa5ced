package com.tencent.mps.clientsdkdemo;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.tencent.mps.clientsdkdemo.utils.DoubleBackPressHandler;
import com.tencent.mps.clientsdkdemo.utils.FragmentUtil;
import com.tencent.mps.clientsdkdemo.view.common.VideoPlayerFragment;
import com.tencent.mps.clientsdkdemo.view.fragments.BaseFragment;
import com.tencent.mps.clientsdkdemo.view.fragments.MPAFragment;
import com.tencent.mps.clientsdkdemo.view.fragments.MPASettingsFragment;
import com.tencent.mps.clientsdkdemo.view.fragments.MainFragment;
import com.tencent.mps.clientsdkdemo.view.fragments.SettingFragment;
import com.tencent.mps.clientsdkdemo.view.fragments.TIEFragment;
import com.tencent.mps.clientsdkdemo.view.fragments.TIESettingsFragment;
import com.tencent.mps.clientsdkdemo.view.fragments.TSCFragment;
import com.tencent.mps.clientsdkdemo.view.fragments.TSCSettingsFragment;

/**
 * The only activity. It hosts every page in one fragment container under the custom action bar,
 * starting with MainFragment.
 */
public class MainActivity extends AppCompatActivity {
    private DoubleBackPressHandler mDoubleBackPressHandler;
    private ImageButton mStartButton;
    private TextView mTitle;
    private ImageButton mEndButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mDoubleBackPressHandler = new DoubleBackPressHandler(this);
        mStartButton = findViewById(R.id.actionbar_start_button);
        mTitle = findViewById(R.id.action_bar_title);
        mEndButton = findViewById(R.id.actionbar_end_button);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // On the main page the start button opens the settings page; on any other page it goes
        // back.
        mStartButton.setOnClickListener((view) -> {
            if (isMainPage()) {
                FragmentUtil.navigateToFragment(fragmentManager, new SettingFragment());
            } else {
                onBackPressed();
            }
        });

        fragmentManager.addOnBackStackChangedListener(this::updateActionBar);
        // A recreated activity gets its pages back from the fragment manager.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.content, new MainFragment())
                    .commitNow();
        }
        updateActionBar();
    }

    /**
     * Sets the end button's action. Pages with a save action call this from onCreateView; the
     * button shows only while such a page is on top.
     */
    public static void setActionBarEndBtnClickListener(Activity activity, View.OnClickListener listener) {
        activity.findViewById(R.id.actionbar_end_button).setOnClickListener(listener);
    }

    /**
     * The page on top gets the press first, then the back stack is popped, and on the main page
     * a second press within two seconds closes the app.
     */
    @Override
    public void onBackPressed() {
        Fragment current = getCurrentFragment();
        if (current instanceof BaseFragment && ((BaseFragment) current).onBackPressed()) {
            return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
            return;
        }

        mDoubleBackPressHandler.onBackPressed(this::finish);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mDoubleBackPressHandler.onDestroy();
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private boolean isMainPage() {
        return getSupportFragmentManager().getBackStackEntryCount() == 0;
    }

    /**
     * The title, the start button's icon and the end button follow the page on top.
     */
    private void updateActionBar() {
        Fragment current = getCurrentFragment();
        boolean mainPage = isMainPage();
        mTitle.setText(getPageTitle(current));
        mStartButton.setImageResource(mainPage ? R.drawable.ic_menu : R.drawable.ic_arrow_back);
        mStartButton.setContentDescription(mainPage ? getString(R.string.settings_page) : null);
        boolean hasSaveAction = current instanceof VideoPlayerFragment || current instanceof MPAFragment;
        mEndButton.setVisibility(hasSaveAction ? View.VISIBLE : View.INVISIBLE);
    }

    private int getPageTitle(Fragment fragment) {
        if (fragment instanceof SettingFragment) {
            return R.string.settings_page;
        } else if (fragment instanceof TIEFragment || fragment instanceof TIESettingsFragment) {
            return R.string.title_tie_page;
        } else if (fragment instanceof TSCFragment) {
            return R.string.title_tsc_page;
        } else if (fragment instanceof TSCSettingsFragment) {
            return R.string.title_tsc_settings_page;
        } else if (fragment instanceof MPAFragment || fragment instanceof MPASettingsFragment) {
            return R.string.title_mpa_page;
        }
        return R.string.title_main_page;
    }
}
