/*
 * Robolectric tests of the app shell: the main page's three cards and back navigation up to the
 * double-press exit, the settings page showing SDK versions stored in SharedPreferences,
 * ThreadUtil's worker-to-main-thread delivery and its release, and BaseFragment's back handling.
 * setUp grants the microphone so the audio page opens without a request. titleOf reads the action
 * bar title and stored reads a preference by its key resource, with "" for a missing key.
 */
package com.tencent.mps.clientsdkdemo;

import static com.tencent.mps.clientsdkdemo.AppTestSupport.cards;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.currentPage;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.idle;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.pressBack;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.textOf;
import static com.tencent.mps.clientsdkdemo.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tencent.mps.clientsdkdemo.utils.FragmentUtil;
import com.tencent.mps.clientsdkdemo.utils.SharedPreferencesUtil;
import com.tencent.mps.clientsdkdemo.utils.ThreadUtil;
import com.tencent.mps.clientsdkdemo.view.fragments.BaseFragment;
import com.tencent.mps.clientsdkdemo.view.fragments.MPAFragment;
import com.tencent.mps.clientsdkdemo.view.fragments.MainFragment;
import com.tencent.mps.clientsdkdemo.view.fragments.SettingFragment;
import com.tencent.mps.clientsdkdemo.view.fragments.TIEFragment;
import com.tencent.mps.clientsdkdemo.view.fragments.TSCFragment;
import com.tencent.mps.clientsdkdemo.view.widget.Card;
import com.tencent.mps.tie.api.TSRSdk;
import com.tencent.mps.tsc_media.TscTranscode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ShellTest {

    @Before
    public void setUp() {
        // The audio page asks for the microphone; the host grants it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    /** J1: three cards, each opens its page with its title, back returns, double back exits. */
    @Test
    public void cardsOpenTheirPagesAndBackReturnsThenExits() {
        // setup() takes the activity through create, start and resume, so the main page is
        // showing.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(activity.getString(R.string.title_main_page), titleOf(activity));
        assertTrue(activity.findViewById(R.id.toolbar).isShown());

        // Pages and titles are matched to the cards by index.
        Class<?>[] pages = {TIEFragment.class, TSCFragment.class, MPAFragment.class};
        int[] titles = {R.string.title_tie_page, R.string.title_tsc_page, R.string.title_mpa_page};
        for (int i = 0; i < pages.length; i++) {
            // The cards are looked up again on each pass, after the previous page was left with
            // back.
            List<Card> cards = cards(activity.findViewById(R.id.content));
            assertEquals(3, cards.size());

            cards.get(i).performClick();
            idle();
            assertTrue(pages[i].isInstance(currentPage(activity)));
            assertEquals(activity.getString(titles[i]), titleOf(activity));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.actionbar_end_button).getVisibility());

            pressBack(activity);
            assertTrue(currentPage(activity) instanceof MainFragment);
            assertEquals(activity.getString(R.string.title_main_page), titleOf(activity));
        }

        // The first back press on the main page only shows the toast.
        pressBack(activity);
        assertEquals(activity.getString(R.string.press_again_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A second press after two seconds only warns again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        ShadowToast.reset();
        pressBack(activity);
        assertEquals(activity.getString(R.string.press_again_toast), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // A second press inside the window finishes the activity.
        pressBack(activity);
        assertTrue(activity.isFinishing());
    }

    /** J2: the menu button opens settings, which shows the four versions stored under their keys. */
    @Test
    public void settingsPageShowsTheFourStoredVersions() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // On the main page the start button opens settings.
        activity.findViewById(R.id.actionbar_start_button).performClick();
        int[] keys = {R.string.pref_key_version_app, R.string.pref_key_version_tie,
                R.string.pref_key_version_transcode, R.string.pref_key_version_mpa};
        // The versions are stored some time after the click, so the test polls until all four keys
        // hold non-empty strings.
        waitUntil(() -> {
            for (int key : keys) {
                if (stored(activity, key).isEmpty()) {
                    return false;
                }
            }
            return true;
        });
        // Runs 100 ms of main-looper work, so the list reflects the stored values before it is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Fragment page = currentPage(activity);
        assertTrue(page instanceof SettingFragment);
        assertEquals(activity.getString(R.string.settings_page), titleOf(activity));
        // The app version is a fixed string. The TIE and transcode versions come from their SDKs,
        // with the transcode one trimmed.
        assertEquals("MPSDemo_v1.3.3-22-25d469a", stored(activity, R.string.pref_key_version_app));
        assertEquals(TSRSdk.getInstance().getSdkVersion(), stored(activity, R.string.pref_key_version_tie));
        assertEquals(TscTranscode.getSdkVersion().trim(), stored(activity, R.string.pref_key_version_transcode));

        RecyclerView list = ((SettingFragment) page).getListView();
        int[] rowTitles = {R.string.app_version, R.string.tie_version, R.string.transcode_version,
                R.string.mpa_version};
        assertEquals(4, list.getChildCount());
        for (int i = 0; i < 4; i++) {
            View row = list.getChildAt(i);
            assertEquals(activity.getString(rowTitles[i]), textOf(row, R.id.title));
            assertEquals(stored(activity, keys[i]), textOf(row, R.id.summary));
            // Each summary must be a real version, not the placeholder for one that was never
            // fetched.
            assertNotEquals(activity.getString(R.string.sdk_version_not_retrieved), textOf(row, R.id.summary));
        }

        // Off the main page the start button goes back.
        activity.findViewById(R.id.actionbar_start_button).performClick();
        idle();
        assertTrue(currentPage(activity) instanceof MainFragment);
    }

    /** The audio SDK's version can arrive before the settings page is shown; it is stored all the same. */
    @Test
    public void mpaVersionArrivingBeforeThePageIsShownIsStored() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The fragment is only constructed, never added, and that alone must lead to a stored
        // audio SDK version.
        new SettingFragment();
        waitUntil(() -> !stored(activity, R.string.pref_key_version_mpa).isEmpty());
    }

    @Test
    public void threadUtilRunsTasksOffTheMainThreadAndDeliversOnItUntilReleased() {
        Thread main = Looper.getMainLooper().getThread();
        AtomicReference<Thread> worker = new AtomicReference<>();
        AtomicReference<Thread> delivery = new AtomicReference<>();
        AtomicReference<String> dropped = new AtomicReference<>();

        // Two independent instances, so releasing one must not affect the other.
        ThreadUtil kept = new ThreadUtil();
        ThreadUtil released = new ThreadUtil();
        // Tasks run and deliver in order, so the released one would arrive before the kept one.
        released.executeAsyncTaskWithResult(() -> "late", dropped::set);
        kept.executeAsyncTaskWithResult(() -> {
            worker.set(Thread.currentThread());
            return "done";
        }, result -> delivery.set(Thread.currentThread()));
        // Released right after submitting, before the main looper runs, so its result is still
        // waiting to be delivered.
        released.release();

        waitUntil(() -> delivery.get() != null);
        // The task runs on a thread other than main, but its result is delivered on main.
        assertNotSame(main, worker.get());
        assertSame(main, delivery.get());
        // The released instance never delivers its "late" result, even though its task ran first.
        assertNull(dropped.get());
    }

    @Test
    public void baseFragmentThatHandlesBackKeepsThePress() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BackHandlingFragment page = new BackHandlingFragment();
        FragmentUtil.navigateToFragment(activity.getSupportFragmentManager(), page);
        idle();

        // The fragment returns true, so the press is kept and the page stays.
        pressBack(activity);
        assertSame(page, currentPage(activity));

        // Once it returns false, back pops to the main page.
        page.handlesBack = false;
        pressBack(activity);
        assertTrue(currentPage(activity) instanceof MainFragment);
    }

    /**
     * Public and static, so the fragment framework can create it again through its no-argument
     * constructor.
     */
    public static class BackHandlingFragment extends BaseFragment {
        boolean handlesBack = true;

        @Override
        public boolean onBackPressed() {
            return handlesBack;
        }
    }

    private static String titleOf(MainActivity activity) {
        return textOf(activity, R.id.action_bar_title);
    }

    private static String stored(MainActivity activity, int keyRes) {
        // SharedPreferencesUtil is a shared singleton; the "" default turns a missing key into an
        // empty string, which the waits treat as not stored yet.
        return SharedPreferencesUtil.getInstance().getString(activity.getString(keyRes), "");
    }
}
