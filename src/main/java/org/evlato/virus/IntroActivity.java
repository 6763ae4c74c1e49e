/*
 * Runs the first-launch slide intro. It applies the saved app locale and picks which IntroFragment
 * slides to show from the "mode" intent extra. When the user taps done, it records in shared
 * preferences that the first launch is over and opens MainActivity. The locale and the
 * first-launch flag share the "MyPref" preferences file.
 */
package org.evlato.virus;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;

import java.util.Locale;

public class IntroActivity extends AppIntro {
    SharedPreferences pref;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        //check the locale and get the type of user
        checkAppLocale();
        // Runs after checkAppLocale, so the base class builds its views under the updated resource
        // configuration.
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        // Stays -1 without extras; with extras but no "mode" key, getInt returns 0. In both cases
        // no slide is added below.
        int mode = -1;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mode = extras.getInt("mode");
        }
        //add the proper slides
        if (mode == 1 || mode == 2) {
            IntroFragment slide1 = IntroFragment.newInstance(1);
            IntroFragment slide2 = IntroFragment.newInstance(2);
            IntroFragment slide3 = IntroFragment.newInstance(3);
            IntroFragment slide4 = IntroFragment.newInstance(4);
            addSlide(slide1);
            addSlide(slide2);
            addSlide(slide3);
            addSlide(slide4);
        }
        if (mode == 1 || mode == 3) {
            IntroFragment slide5 = IntroFragment.newInstance(5);
            addSlide(slide5);
        }
        // "#00000000" has alpha 0, so the bottom bar and separator are fully transparent.
        setBarColor(Color.parseColor("#00000000"));
        setSeparatorColor(Color.parseColor("#00000000"));
        showSkipButton(false);
        // A fixed label for the done button, written as escaped Unicode.
        setDoneText("\u05d0\u05d9\u05e9\u05d5\u05e8");

    }

    @Override
    public void onSkipPressed(Fragment fragment) {
        super.onSkipPressed(fragment);
    }

    //check app locale if the user has change the language otherwise get the default locale
    public void checkAppLocale() {
        // Falls back to "he" when no locale has been saved.
        pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        String appLocale = pref.getString("app_locale", "he");
        Locale locale = new Locale(appLocale);
        Configuration config = new Configuration(getResources().getConfiguration());
        // Changes the process-wide default Locale as well as this context's resources.
        Locale.setDefault(locale);
        config.locale = locale;
        // Layout direction follows the locale, so right-to-left locales mirror the layout.
        config.setLayoutDirection(locale);
        getBaseContext().getResources().updateConfiguration(config,
                getBaseContext().getResources().getDisplayMetrics());
    }

    @Override
    public void onDonePressed(Fragment fragment) {
        super.onDonePressed(fragment);
        //we update the flag firstLaunch as it no more the first launch of the app
        pref = getApplicationContext().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // apply writes to disk asynchronously, but the new value is visible in memory at once.
        editor.putBoolean("firstLaunch", false);
        editor.apply();
        //go directly to the main activity
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
        super.onSlideChanged(oldFragment, newFragment);
    }
}
