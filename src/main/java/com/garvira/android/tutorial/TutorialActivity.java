/*
 * Five-page onboarding pager. The first page uses its own layout and a next listener; the other
 * four share a generic layout, each with two drawables. The same pages list feeds the adapter and
 * bounds the next button. That button advances one page, or finishes on the last page. Every page
 * selection notifies the page that the adapter returns for the current index. Skip finishes at
 * once.
 */
package com.garvira.android.tutorial;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ck;
import android.support.v7.app.e;
import android.view.View;

import com.garvira.android.R;
import com.garvira.android.ui.BorderedButton;
import com.garvira.android.ui.ButtonType;

import java.util.ArrayList;

public class TutorialActivity extends e {

    ViewPager viewPager = null;
    TutorialPagerAdapter pagerAdapter = null;

    private BorderedButton skipButton;
    private BorderedButton nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tutorial);

        getSupportActionBar().c();

        viewPager = (ViewPager)findViewById(R.id.viewpager);
        skipButton = (BorderedButton)findViewById(R.id.tutorialSkipButton);
        nextButton = (BorderedButton)findViewById(R.id.tutorialNextButton);

        skipButton.setType(ButtonType.WHITE);
        nextButton.setType(ButtonType.WHITE);

        // Declared final so the next button's listener can capture it and compare the current
        // index with its last index.
        final ArrayList<TutorialPage> pages = new ArrayList<TutorialPage>();

        TutorialPage page1 = new TutorialPage(getString(R.string.tutorial_0), R.layout.fragment_tutorial_0);
        pages.add(page1);
        // Page 0 can move the pager itself. The listener adds one to the current item, which is
        // the same step the next button takes.
        page1.setNextListener(new TutorialNextListener() {
            @Override
            public void onNext() {
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
            }
        });

        pages.add(new TutorialPage(
                getString(R.string.tutorial_1),
                R.layout.fragment_tutorial_generic,
                R.drawable.tutorial_book_highlight,
                R.drawable.tutorial_book_profile));

        pages.add(new TutorialPage(
                getString(R.string.tutorial_2),
                R.layout.fragment_tutorial_generic,
                R.drawable.tutorial_book_not_share,
                R.drawable.tutorial_book_shared));

        pages.add(new TutorialPage(
                getString(R.string.tutorial_3),
                R.layout.fragment_tutorial_generic,
                R.drawable.tutorial_book_annotate,
                R.drawable.tutorial_book_annotation_post));

        pages.add(new TutorialPage(
                getString(R.string.tutorial_4),
                R.layout.fragment_tutorial_generic,
                R.drawable.tutorial_book_filter_me,
                R.drawable.tutorial_book_filter_all));

        pagerAdapter = new TutorialPagerAdapter(this, getFragmentManager(), pages);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(new ck() {
            @Override
            public void onPageScrollStateChanged(int i) { }

            @Override
            public void onPageScrolled(int i, float v, int i2) { }

            @Override
            public void onPageSelected(int i) {
                // Asks the adapter for the page at the pager's current index and tells that page
                // it is now shown.
                pagerAdapter.getPage(viewPager.getCurrentItem()).onSelected();
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TutorialActivity.this.finish();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With five pages the last index is 4. On index 4 the tutorial closes; on indexes
                // 0 to 3 it moves to index + 1.
                if (viewPager.getCurrentItem() == pages.size() - 1) {
                    // Last slide --> Done
                    TutorialActivity.this.finish();
                } else {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                }
            }
        });
    }
}
