// Stand-in for com.github.paolorotolo.appintro.AppIntro (AppIntro library), rebuilt on androidx:
// shows the added slides one at a time above a bottom bar with Skip, Next and Done buttons.
package com.github.paolorotolo.appintro;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {
    private final List<Fragment> slides = new ArrayList<>();
    private int current = -1;
    private boolean skipShown = true;
    private LinearLayout bar;
    private View separator;
    private Button skip;
    private Button next;
    private Button done;
    private int containerId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        FrameLayout container = new FrameLayout(this);
        containerId = View.generateViewId();
        container.setId(containerId);
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        separator = new View(this);
        root.addView(separator, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        skip = button("skip", "Skip", v -> onSkipPressed(currentSlide()));
        View space = new View(this);
        next = button("next", "Next", v -> showSlide(current + 1));
        done = button("done", "Done", v -> onDonePressed(currentSlide()));
        bar.addView(skip);
        bar.addView(space, new LinearLayout.LayoutParams(0, 1, 1f));
        bar.addView(next);
        bar.addView(done);
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        updateButtons();
    }

    private Button button(String tag, String text, View.OnClickListener listener) {
        Button b = new Button(this);
        b.setTag(tag);
        b.setText(text);
        b.setOnClickListener(listener);
        return b;
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (current < 0 && !slides.isEmpty()) showSlide(0);
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        updateButtons();
    }

    private Fragment currentSlide() {
        return current >= 0 && current < slides.size() ? slides.get(current) : null;
    }

    private void showSlide(int index) {
        if (index < 0 || index >= slides.size()) return;
        Fragment old = currentSlide();
        current = index;
        // Slides are swapped by replacing one fragment in a plain container, with no swiping
        // between slides and no page indicator, unlike the AppIntro library, which pages them in a
        // ViewPager.
        getSupportFragmentManager().beginTransaction().replace(containerId, slides.get(index)).commitNow();
        updateButtons();
        onSlideChanged(old, slides.get(index));
    }

    private void updateButtons() {
        if (bar == null) return;
        boolean last = slides.isEmpty() || current >= slides.size() - 1;
        next.setVisibility(last ? View.GONE : View.VISIBLE);
        done.setVisibility(last ? View.VISIBLE : View.GONE);
        skip.setVisibility(skipShown ? View.VISIBLE : View.INVISIBLE);
    }

    public void setBarColor(int color) {
        bar.setBackgroundColor(color);
    }

    public void setSeparatorColor(int color) {
        separator.setBackgroundColor(color);
    }

    public void showSkipButton(boolean showButton) {
        skipShown = showButton;
        updateButtons();
    }

    public void setDoneText(@Nullable CharSequence text) {
        done.setText(text);
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }

    public void onSlideChanged(@Nullable Fragment oldFragment, @Nullable Fragment newFragment) {
    }
}
