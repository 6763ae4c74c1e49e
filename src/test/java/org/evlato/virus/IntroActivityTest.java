/*
 * Robolectric tests of the intro slide screen. Each test walks the slides with the Next button and
 * records what every slide shows. It then presses Done and checks that Done stores firstLaunch as
 * false and starts MainActivity. The MyPref preferences drive the cases. server_url names a local
 * port so that data loads give up. app_locale picks the image set. firstLaunch decides whether
 * MainActivity opens the intro by itself. introIntent takes the intent MainActivity actually
 * started, and startIntro builds the intro from that intent, so the extras under test are the real
 * ones.
 */
package org.evlato.virus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class IntroActivityTest {
    private Application app;
    private SharedPreferences pref;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pref = app.getSharedPreferences("MyPref", 0);
        // no server here: the data load fails fast and the lists stay empty
        pref.edit().putString("server_url", "http://127.0.0.1:1").commit();
    }

    /** Walks the slides with Next and returns them; each entry is an image resource id or 0 for the WebView page. */
    private List<Integer> walk(IntroActivity intro) {
        List<Integer> pages = new ArrayList<>();
        View root = intro.getWindow().getDecorView();
        while (true) {
            // Idling the main looper lets the pager finish the fragment change from the previous
            // click before the current slide is read.
            shadowOf(Looper.getMainLooper()).idle();
            // The first attached fragment is read as the current slide. When no fragment is
            // attached, as with no extras, nothing is added to the page list.
            Fragment slide = intro.getSupportFragmentManager().getFragments().isEmpty() ? null
                    : intro.getSupportFragmentManager().getFragments().get(0);
            if (slide != null) {
                ImageView image = slide.getView().findViewById(R.id.intro_image);
                WebView web = slide.getView().findViewById(R.id.intro_text);
                // A slide with its image hidden records 0 if its WebView shows and -1 if neither
                // shows. A blank slide therefore makes every expected list fail.
                pages.add(image.getVisibility() == View.VISIBLE
                        ? shadowOf(image.getDrawable()).getCreatedFromResId() : web.getVisibility() == View.VISIBLE ? 0 : -1);
            }
            View next = root.findViewWithTag("next");
            // The loop relies on Next hiding at the last slide; if Next never hid, the walk would
            // not end.
            if (next.getVisibility() != View.VISIBLE) break;
            next.performClick();
        }
        View done = root.findViewWithTag("done");
        assertEquals(View.VISIBLE, done.getVisibility());
        // Done must carry this same fixed label in every run, whichever locale was chosen.
        assertEquals("\u05d0\u05d9\u05e9\u05d5\u05e8", ((android.widget.TextView) done).getText().toString());
        assertTrue(root.findViewWithTag("skip").getVisibility() != View.VISIBLE);
        return pages;
    }

    private IntroActivity startIntro(Intent intent) {
        return Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
    }

    /**
     * Steps past other activities that MainActivity started, including intents without a
     * component, and returns the first intent aimed at IntroActivity. The assertion fails if no
     * such intent exists.
     */
    private static Intent introIntent(MainActivity main) {
        Intent intent;
        do {
            intent = shadowOf(main).getNextStartedActivity();
        } while (intent != null && (intent.getComponent() == null
                || !IntroActivity.class.getName().equals(intent.getComponent().getClassName())));
        assertTrue(intent != null);
        return intent;
    }

    private void pressDone(IntroActivity intro) {
        intro.getWindow().getDecorView().findViewWithTag("done").performClick();
        // The default read here is true, so a missing key fails just like a stored true.
        assertFalse(pref.getBoolean("firstLaunch", true));
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstLaunchShowsFivePagesInSavedLanguageThenNoMore() {
        pref.edit().putString("app_locale", "en").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent intent = introIntent(main);
        // On a first launch MainActivity is expected to pass mode 1 in the extras.
        assertEquals(1, intent.getExtras().getInt("mode"));
        IntroActivity intro = startIntro(intent);
        assertFalse(intro.getSupportActionBar().isShowing());
        List<Integer> pages = walk(intro);
        // Mode 1 shows the four English images followed by the WebView page, which walk records as
        // 0.
        List<Integer> expected = List.of(R.drawable.intro_wopen1_en, R.drawable.intro_wopen2_en,
                R.drawable.intro_wopen3_en, R.drawable.intro_wopen4_en, 0);
        assertEquals(expected, pages);
        pressDone(intro);

        // A second MainActivity built after Done must start no IntroActivity, which shows that the
        // stored firstLaunch value is honoured.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Intent started; (started = shadowOf(again).getNextStartedActivity()) != null; ) {
            assertTrue(started.getComponent() == null
                    || !IntroActivity.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    @Test
    public void howItWorksAndTermsFromMainInArabic() {
        // With firstLaunch off, MainActivity does not open the intro by itself, so only the
        // loadingIntro calls below start it.
        pref.edit().putBoolean("firstLaunch", false).putString("app_locale", "ar").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Mode 2 yields the four Arabic image slides without the WebView page, while mode 3 yields
        // only the WebView page.
        main.loadingIntro(2);
        IntroActivity intro = startIntro(introIntent(main));
        assertEquals(List.of(R.drawable.intro_wopen1_ar, R.drawable.intro_wopen2_ar,
                R.drawable.intro_wopen3_ar, R.drawable.intro_wopen4_ar), walk(intro));
        pressDone(intro);

        main.loadingIntro(3);
        intro = startIntro(introIntent(main));
        assertEquals(List.of(0), walk(intro));
        pressDone(intro);
    }

    @Test
    public void noExtrasShowsNoSlideAndDoneStillWorks() {
        // An intent without a mode extra attaches no slide, yet Done must still store the flag and
        // return to MainActivity.
        IntroActivity intro = startIntro(new Intent(app, IntroActivity.class));
        assertEquals(List.of(), walk(intro));
        pressDone(intro);
    }
}
