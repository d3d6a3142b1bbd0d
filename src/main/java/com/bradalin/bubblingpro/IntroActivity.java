/*
 * Builds a three-slide help carousel on AppIntro, each slide from the same layout with its own
 * picture and caption. Both skip and done close the activity, so the user returns to the screen
 * that opened it.
 */
package com.bradalin.bubblingpro;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;

/**
 * The help slides, shown on the first run and from the bubble editor's help button. Done and skip
 * close it.
 */
public class IntroActivity extends AppIntro {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Slides appear in the order they are added here.
        addSlide(SimpleSlide.newInstance(R.layout.slide, R.drawable.help1, "Add bubbles and cut them out of the colour"));
        addSlide(SimpleSlide.newInstance(R.layout.slide, R.drawable.help2, "Drag a bubble to move it, pinch it to resize it"));
        addSlide(SimpleSlide.newInstance(R.layout.slide, R.drawable.help3, "Pick a colour, preview and save to the gallery"));
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        // finish() runs after the base class's own handling, so skipping closes the intro just as
        // done does.
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finish();
    }
}
