/*
 * Supplies the activity's pager with one reader fragment per document component. Each fragment is
 * created lazily and cached by position until the pager destroys it. The page count is fixed at
 * construction by the number of components.
 */
package com.garvira.android.reader;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ac;
import android.view.ViewGroup;

public class ReaderAdapter extends ac {

    private final ReaderActivity activity;
    private final ReaderFragment.ChromeListener chromeListener;
    private ReaderFragment[] fragments;

    public ReaderAdapter(ReaderActivity activity, ReaderFragment.ChromeListener chromeListener, FragmentManager fm) {
        super(fm);

        this.activity = activity;
        this.chromeListener = chromeListener;
        this.fragments = new ReaderFragment[this.activity.document.components.length];
    }

    @Override
    public Fragment getItem(int position) {
        return getFragment(position);
    }

    public ReaderFragment getFragment(int position) {
        ReaderFragment f = null;

        // Out-of-range positions return null instead of throwing.
        if (position >= 0 && position < this.fragments.length) {
            if (this.fragments[position] == null) {
                this.fragments[position] = new ReaderFragment();
                this.fragments[position].setupFragment(this.activity.epub, this.activity.document, this.activity.document.components[position], chromeListener);
            }
            f = this.fragments[position];
        }

        return f;
    }

    /**
     * Goes through getItem, so asking for the current page creates its fragment if none is cached.
     */
    public ReaderFragment currentFragment() {
        return (ReaderFragment) getItem(this.activity.pager.getCurrentItem());
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);

        // Clearing the slot makes the next request for this position build and set up a new
        // fragment instead of reusing the destroyed one.
        this.fragments[position] = null;
    }

    @Override
    public int getCount() {
        return this.fragments.length;
    }
}
