/*
 * Hosts the book reader. It loads the document for the library item passed in the launching
 * intent, drives a swipeable pager of per-component fragments, and keeps the reading position,
 * progress bar and preferences in sync. Setup runs once, from the first successful document fetch,
 * in a fixed order: the toolbar and tooltip views are looked up before the fragment listener and
 * adapter are built, and only then is the saved position restored. Fragments report taps, page
 * changes and loads through a listener whose callbacks feed back into pageChanged, jumpToComponent
 * and refresh. Sample books send unavailable components to a purchase screen with request code
 * 200, and returning from it triggers a refresh.
 */
package com.garvira.android.reader;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ck;
import android.support.v7.app.e;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garvira.android.Application;
import com.garvira.android.R;
import com.garvira.android.models.Annotation;
import com.garvira.android.models.Chapter;
import com.garvira.android.models.Component;
import com.garvira.android.models.Document;
import com.garvira.android.models.Epub;
import com.garvira.android.models.LibraryItem;
import com.garvira.android.models.Sentence;
import com.garvira.android.utils.IntentFactory;
import com.garvira.android.utils.SocialLoginListener;
import com.garvira.android.utils.SocialLoginManager;
import com.garvira.android.utils.tracking.EventTracker;
import com.twitter.sdk.android.core.w;

import org.json.JSONException;
import org.json.JSONObject;

public class ReaderActivity extends e {

    /**
     * Bottom toolbar holding the seek bar and the percentage text; setChromeVisibility shows and
     * hides it together with the status bar.
     */
    private LinearLayout chromeBottom;

    /**
     * Stays null until the first successful fetch, which is why both menu callbacks check it
     * before reading chapters.
     */
    public Document document;
    private SeekBar progressBar;
    private TextView progressText;
    /**
     * Guards the one-time setup in fetchDocument, so later success callbacks only swap the
     * document held here and in epub.
     */
    boolean documentLoaded = false;
    public ReaderViewPager pager;
    /**
     * Current chrome state; setChromeVisibility compares against it and returns early when nothing
     * would change.
     */
    boolean chromeVisible = false;
    ReaderTooltip readerToolTip;
    /**
     * Stays true until the first fragment page load. While it is true, pageChanged leaves the
     * saved sentence and progress untouched, so the component's first sentence cannot overwrite
     * the position that is about to be restored.
     */
    boolean firstLaunch = true;

    /**
     * True while first-load setup runs, so page selections raised by that setup never open the
     * purchase screen in onPageSelected.
     */
    boolean initPart = true;
    /**
     * Holds one of "all", "friends" or "me"; it picks the filter icons and is handed to fragments
     * through the chrome listener.
     */
    String readingFilter;
    boolean largeFont;
    boolean nightMode;
    /**
     * Shared by the loading dialog and the later social-login dialogs; each login dialog replaces
     * the reference, and the login listener dismisses whichever dialog is current.
     */
    ProgressDialog progress;
    SocialLoginManager socialNetwork;

    /**
     * Null until setupFragmentListener runs; refreshAroundCurrent checks for that, while the other
     * users rely on running after setup.
     */
    ReaderAdapter adapter;
    /**
     * Keys for the three stored reader settings; onCreate reads them and onOptionsItemSelected
     * writes them.
     */
    private static String NIGHT_MODE_PREFERENCE = "nighModPref";
    private static String LARGER_FONT_PREFERENCE = "largerFontPref";
    private static String FILTER_PREFERENCE = "readerFilterPref";

    public Epub epub;
    /**
     * Component shown in the pager; setCurrentComponent sets it, and it is used to stamp
     * libraryItem.component and to find neighbouring fragments.
     */
    Component currentComponent;

    /**
     * Its sentence, progress and component fields hold the reading position that pageChanged
     * updates.
     */
    LibraryItem libraryItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().b(true);
        getSupportActionBar().e(true);
        getSupportActionBar().a(false);

        // Settings that were never stored default to day mode, normal font size and the "all"
        // filter.
        nightMode = Application.preferences.getBoolean(NIGHT_MODE_PREFERENCE, false);
        largeFont = Application.preferences.getBoolean(LARGER_FONT_PREFERENCE, false);
        readingFilter = Application.preferences.getString(FILTER_PREFERENCE, "all");
        setContentView(R.layout.activity_reader);
        // This modal loading dialog stays up until the first successful fetch finishes setup, or
        // until onDestroy dismisses it.
        progress = ProgressDialog.show(this, "Reader", getString(R.string.loading));
        setStatusBarVisibility(false);
        getSupportActionBar().a(false);
        getSupportActionBar().c();
        setupSocialNetwork();
        // The activity cannot work without this extra, because epub, fetchDocument and every
        // progress update dereference libraryItem.
        libraryItem = (LibraryItem) getIntent().getSerializableExtra("libraryItem");
        epub = new Epub(libraryItem);
        fetchDocument();
    }

    /**
     * Starts a fetch of the item's document; onSuccess posts all its work through runOnUiThread
     * before touching fields or views.
     */
    private void fetchDocument() {
        new Document.Fetch(libraryItem.book.document) {
            @Override
            public void onSuccess(final Document document, boolean fromCache) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Every delivery, cached or not, replaces the document and hands it to
                        // epub.
                        ReaderActivity.this.document = document;
                        ReaderActivity.this.epub.setDocument(document);

                        if (documentLoaded == false) {
                            documentLoaded = true;
                            JSONObject object = new JSONObject();
                            try {
                                // Opening the book is tracked once per activity, with the book
                                // title as the event property.
                                object.put("book", libraryItem.book.title);
                                Application.mixpanel.track("Opened a book", object);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (EventTracker.getInstance().shouldTrack(ReaderActivity.this.libraryItem)) {
                                EventTracker.getInstance().track(ReaderActivity.this.libraryItem);
                            }

                            // A stored sentence of 0 counts as unset and becomes the first
                            // sentence; sentence numbers start at 1 elsewhere too, since the seek
                            // bar maps 0% to sentence 1.
                            if (libraryItem.sentence == 0) {
                                libraryItem.sentence = 1;
                            }

                            pager = (ReaderViewPager) findViewById(R.id.reader_pager);

                            PingManager.register(ReaderActivity.this.libraryItem,
                                    document);

                            // The order matters. setupToolbars and setupTooltip fill the view
                            // fields that refresh needs, setupFragmentListener creates the adapter
                            // the jump uses, and initPart stays true across the initial jump so
                            // its page selection is not treated as a swipe into a locked
                            // component.
                            initPart = true;
                            setupToolbars();
                            setupTooltip();
                            setupFragmentListener();
                            jumpToCurrentSentenceAndComponent();
                            checkMainScrolling();
                            initPart = false;
                            // Dismissed only once the reader is fully wired.
                            progress.dismiss();
                        }
                    }
                });

            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!chromeVisible) {
            setStatusBarVisibility(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases what fetchDocument registered and what onCreate opened, and closes the loading
        // dialog if the activity dies before the first fetch completes.
        PingManager.unregister(libraryItem);
        epub.close();
        if (progress != null && progress.isShowing()) {
            progress.dismiss();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending tracking events are flushed whenever the reader leaves the foreground.
        EventTracker.getInstance().flush();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // OnBoarding of a sample book
        if (resultCode == ReaderBuyBookActivity.PAYMENT_SUCCESS) {
            // Passes the payment result on to the caller before the reader closes.
            setResult(ReaderBuyBookActivity.PAYMENT_SUCCESS);

            // Go back to Library for the payment success
            finish();

        } else {

            // 200 is the request code used for the purchase and annotate screens; returning from
            // either reapplies the theme and refreshes the fragments without reloading them.
            if (requestCode == 200) {
                refresh(false);
            }

            // All other results, including those of the social login flows, go to the login
            // manager.
            socialNetwork.onActivityResult(this,requestCode,resultCode,data);
        }
    }

    /**
     * Each login callback closes the login progress dialog. A successful login then shares the
     * selected sentence on that network, while an error only closes the dialog.
     */
    private void setupSocialNetwork(){
        socialNetwork = new SocialLoginManager();
        socialNetwork.listener = new SocialLoginListener() {
            @Override
            public void onLoginTwitter() {
                progress.dismiss();
                shareCurrentSentenceOnTwitter();

            }
            @Override
            public void onLoginFacebook() {
                progress.dismiss();
                shareCurrentSentenceOnFacebook();
            }

            @Override
            public void onErrorTwitter(w e) {
                progress.dismiss();
            }

            @Override
            public void onErrorFacebook() {
                progress.dismiss();
            }
        };

    }

    /**
     * Builds the callbacks through which each fragment reports taps and page events and queries
     * reader settings, then creates the adapter and the page listener. pager must already be
     * assigned, because it is used here.
     */
    final void setupFragmentListener() {
        ReaderFragment.ChromeListener listener = new ReaderFragment.ChromeListener() {

            @Override
            public void hideTooltip() {
                readerToolTip.hide();
            }

            @Override
            public void selectSentence() {

                // Chooses between two tooltip states. If the selected sentence already has a
                // highlight, the tooltip is marked highlighted; if the tooltip was already
                // visible, highlight is called on the sentence again and the tooltip is marked
                // unhighlighted, and show receives false. Otherwise the sentence is highlighted,
                // the tooltip is marked highlighted, and show receives true.
                runOnUiThread(new Runnable() {
                    public void run() {
                        final ReaderFragment fragment = adapter.currentFragment();
                        boolean tooltipShow = false;
                        readerToolTip.setNightMode(nightMode);
                        if (fragment.highlighted.get(fragment.selectedSentence) != null) {
                            readerToolTip.setHighlighted(true);
                            if (readerToolTip.isVisible()) {
                                fragment.highlight(fragment.selectedSentence);
                                readerToolTip.setHighlighted(false);
                            }
                        } else {
                            fragment.highlight(fragment.selectedSentence);
                            readerToolTip.setHighlighted(true);
                            tooltipShow = true;
                        }
                        readerToolTip.show(tooltipShow);

                        // Share buttons reflect whether the sentence is in the fragment's shared
                        // sets; a null set leaves that button's state unchanged.
                        if (fragment.shareTwitter != null)
                            readerToolTip.setTwitterSharred(fragment.shareTwitter.contains(fragment.selectedSentence));
                        if (fragment.shareFacebook != null)
                            readerToolTip.setFacebookShared(fragment.shareFacebook.contains(fragment.selectedSentence));
                    }
                });


            }

            @Override
            public void showAnnotations(int sentence) {
                final ReaderFragment fragment = adapter.currentFragment();

                // withSentence turns the sentence number into a Sentence before the annotations
                // screen is built for the document's book.
                fragment.withSentence(sentence, new ReaderFragment.Callback<Sentence>() {
                    @Override
                    public void run(Sentence sentence) {
                        Annotation annotation = new Annotation();
                        annotation.book = document.book;
                        annotation.sentence = sentence;

                        Intent i = IntentFactory.annotationsIntent(ReaderActivity.this, annotation);
                        startActivity(i);
                    }
                });

            }

            @Override
            public void goToHref(final String href) {
                // Any href containing an http or https scheme opens externally. Every other href
                // is resolved as a chapter relative to the current component, and jumpToComponent
                // ignores a null result.
                if (href.contains("http://") || href.contains("https://")) {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
                    startActivity(i);
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // search corresponding component
                            Chapter chapter = epub.chapterAt(href,
                                    ReaderActivity.this.currentComponent);
                            jumpToComponent(chapter);
                        }
                    });
                }
            }

            @Override
            public void toggleChrome() {
                // The tooltip is hidden on every toggle, in both directions.
                readerToolTip.hide();
                runOnUiThread(new Runnable() {
                    public void run() {
                        setChromeVisibility(!chromeVisible);
                    }
                });
            }

            @Override
            public boolean chromeVisible() {
                return chromeVisible;
            }

            @Override
            public String readingFilter() {
                return readingFilter;
            }

            @Override
            public boolean nightMode() {
                return nightMode;
            }

            @Override
            public boolean largeFont() {
                return largeFont;
            }

            @Override
            public void pageToBeLoaded() {

            }

            @Override
            public void pageChanged(final int page) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // The page change itself is applied on the UI thread, while the paging
                        // check runs directly in the caller.
                        ReaderActivity.this.pageChanged(page);
                    }
                });

                checkMainScrolling();
            }

            @Override
            public void pageLoaded() {
                // Only the first fragment page load restores the saved position; after that
                // firstLaunch drops, so later page changes start updating progress.
                if (firstLaunch) {
                    jumpToCurrentSentenceAndComponent();
                    firstLaunch = false;
                }

                checkMainScrolling();
            }

            @Override
            public void webviewLoaded() {
                // Once a web view finishes loading, the neighbouring fragments are repositioned so
                // that swipes land at the matching end of each component.
                refreshAroundCurrent();
                checkMainScrolling();
            }
        };

        adapter = new ReaderAdapter(this, listener, getSupportFragmentManager());
        pager.setAdapter(adapter);
        pager.setOnPageChangeListener(new ck() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // A swipe into a component whose data the sample epub lacks opens the purchase
                // screen with request 200 and snaps back to the last sentence of the current
                // component. initPart and documentLoaded exclude selections made during setup, and
                // currentComponent must be non-null for the jump back.
                if (initPart == false
                        && documentLoaded
                        && libraryItem.sample
                        && epub.getData(document.components[position].href) == null && currentComponent != null) {

                    Intent buyBook = IntentFactory.buyBookIntent(ReaderActivity.this,
                            libraryItem.book);
                    startActivityForResult(buyBook, 200);
                    // on reviens au chapitre
                    jumpToComponent(currentComponent, currentComponent.lastSentence);
                    adapter.currentFragment().scrollTo(currentComponent.lastSentence);
                } else {
                    // Normal selection: recording the new component resets the chrome and progress
                    // to its first sentence, then the neighbours are repositioned and the menu is
                    // rebuilt with the new chapter colours.
                    setCurrentComponent(document.components[position]);
                    refreshAroundCurrent();
                    invalidateOptionsMenu();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }


    /**
     * Allows pager swipes only when the current fragment's web view is on page 0, page 1, or the
     * page two before its total; on other pages swipes stay inside the web view. With 10 total
     * pages, pages 0, 1 and 8 enable paging, and 2 through 7 and 9 disable it. Nothing changes
     * while the fragment or its web view is missing.
     */
    public void checkMainScrolling(){

        if(adapter.currentFragment() != null && adapter.currentFragment().getWebView() != null){
            final ReaderFragment currentFragment = adapter.currentFragment();
            if(currentFragment.getWebView().getCurrentPage() == currentFragment.getWebView().getTotalPages() - 2
                            || currentFragment.getWebView().getCurrentPage() == 1
                            || currentFragment.getWebView().getCurrentPage() == 0
                    ) {
                pager.setPagingEnabled(true);
            }else{
                pager.setPagingEnabled(false);
            }
        }
    }

    /**
     * Looks up the bottom chrome views and makes the seek bar jump to a sentence only when the
     * touch is released; dragging alone does nothing.
     */
    final void setupToolbars() {
        chromeBottom = (LinearLayout) findViewById(R.id.reader_chrome_bottom);
        progressBar = (SeekBar) findViewById(R.id.reader_progress_bar);
        progressText = (TextView) findViewById(R.id.reader_progress_text);

        // currently disabling seekbar while in sample mode
        progressBar.setEnabled(!libraryItem.sample);

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Converts the 0 to 100 seek position into a 1-based sentence, clamped to the last
                // sentence. With 200 sentences, 50 gives 200*50/100+1 = 101, and 100 gives 201,
                // which is clamped to 200.
                double percentage = (double) seekBar.getProgress();
                int sentence = Math.min((int) ((((double) document.sentencesCount * percentage) / 100d) + 1),
                        document.sentencesCount);

                // The first component whose sentence range contains the target receives the jump;
                // if none matches, nothing happens.
                for (Component component : document.components) {
                    if (component.firstSentence <= sentence && sentence <= component.lastSentence) {
                        jumpToComponent(component, sentence);
                        break;
                    }
                }

            }
        });
    }

    /**
     * Binds the tooltip view and its actions, each of which acts on the current fragment's
     * selected sentence.
     */
    final void setupTooltip() {
        readerToolTip = (ReaderTooltip) findViewById(R.id.reader_toolip_layout);

        readerToolTip.setActivity(this);

        readerToolTip.listener = new ReaderTooltip.Listener() {
            @Override
            public void onAnnotate() {
                final ReaderFragment fragment = adapter.currentFragment();
                fragment.withSentence(fragment.selectedSentence,
                        new ReaderFragment.Callback<Sentence>() {
                            public void run(Sentence value) {

                                // Started with request code 200, so returning from the annotate
                                // screen refreshes the reader.
                                startActivityForResult(
                                        IntentFactory.annotateIntent(ReaderActivity.this,
                                                value, document.book, true, nightMode),
                                        200);
                            }
                        }
                );
            }

            @Override
            public void onHighlight() {
                final ReaderFragment fragment = adapter.currentFragment();
                // The tooltip state is read back from the fragment after highlighting, so it
                // follows whatever highlight left in the highlighted map.
                fragment.highlight(fragment.selectedSentence);
                if (fragment.highlighted.get(fragment.selectedSentence) != null)
                    readerToolTip.setHighlighted(true);
                else
                    readerToolTip.setHighlighted(false);
            }

            @Override
            public void onShareTwitter() {


                // Users already connected share directly. Otherwise a login dialog is shown, and
                // the sentence is shared from onLoginTwitter once login succeeds.
                if (Application.currentUser.connections != null && Application.currentUser.connections.twitter ) {
                    shareCurrentSentenceOnTwitter();
                }else{
                    progress = ProgressDialog.show(ReaderActivity.this,
                            "Twitter Login",
                            getString(R.string.loading), true);
                    socialNetwork.loginTwitter(ReaderActivity.this);
                }
            }

            @Override
            public void onShareFacebook() {


                // Same flow as Twitter: share directly when connected, otherwise log in and share
                // from onLoginFacebook.
                if (Application.currentUser.connections != null && Application.currentUser.connections.facebook ) {
                    shareCurrentSentenceOnFacebook();
                }else{
                    progress = ProgressDialog.show(ReaderActivity.this,
                            "Facebook login",
                            getString(R.string.loading), true);
                    socialNetwork.loginFacebook(ReaderActivity.this);

                }
            }
        };
    }

    /**
     * Marks the tooltip as shared before the request finishes, then sends a share keyed by
     * document id, ":" and the selected sentence, with only the second flag set. On success the
     * current fragment reloads and a toast confirms.
     */
    final void shareCurrentSentenceOnFacebook() {

        readerToolTip.setFacebookShared(true);
        final ReaderFragment fragment = adapter.currentFragment();

        new Sentence.ShareSentence(document.id + ":" + fragment.selectedSentence, false, true) {
            @Override
            public void onSuccess(JSONObject object, boolean fromCache) {
                adapter.currentFragment().refresh(true);
                Toast toast = Toast.makeText(ReaderActivity.this,
                        getString(R.string.toast_reader_share_facebook),
                        Toast.LENGTH_SHORT);
                toast.show();
            }
        };

    }

    /**
     * Twitter variant: the two boolean flags are swapped relative to the Facebook share, and the
     * key format and success handling are the same.
     */
    final void shareCurrentSentenceOnTwitter() {

        readerToolTip.setTwitterSharred(true);
        final ReaderFragment fragment = adapter.currentFragment();
        new Sentence.ShareSentence(document.id + ":" + fragment.selectedSentence, true, false) {
            @Override
            public void onSuccess(JSONObject object, boolean fromCache) {
                adapter.currentFragment().refresh(true);
                Toast toast = Toast.makeText(ReaderActivity.this, getString(R.string.toast_reader_twitter_share),
                        Toast.LENGTH_SHORT);
                toast.show();

            }
        };

    }

    /**
     * Takes a sentence number. For sentence 50 of 200 it stores progress 0.25 and shows 25 on the
     * bar and "25%" as text. A sentence of 0 keeps the stored position but still redraws the bar
     * from the stored progress. While firstLaunch is true, only the paging check runs.
     */
    final void pageChanged(int sentence) {
        if (!firstLaunch) {
            setChromeVisibility(false);
            readerToolTip.hide();

            if (sentence != 0) {
                libraryItem.sentence = sentence;
                libraryItem.progress = (double) sentence / (double) document.sentencesCount;
                libraryItem.component = currentComponent.id;
            }
            double calcProgress = libraryItem.progress * 100d;
            int percent = (int) calcProgress;
            progressBar.setProgress(percent);
            progressText.setText(String.format("%d%%", percent));
        }

        checkMainScrolling();
    }

    /**
     * Switches to the component, then scrolls that component's fragment to the given sentence.
     */
    final void jumpToComponent(Component component, int sentence) {
        jumpToComponent(component);
        adapter.getFragment(component.componentsIndex).scrollTo(sentence);
    }

    /**
     * A null chapter, for example from an unresolved link, is ignored; otherwise the chapter's
     * component is shown and its fragment scrolls to the chapter.
     */
    private void jumpToComponent(Chapter chapter) {
        if (chapter != null) {
            jumpToComponent(chapter.component);
            adapter.getFragment(chapter.component.componentsIndex).scrollTo(chapter);
        }
    }

    /**
     * Updates the current component and refreshes without a fragment reload before moving the
     * pager to the component's index.
     */
    private void jumpToComponent(Component component) {
        setCurrentComponent(component);
        refresh(false);
        pager.setCurrentItem(component.componentsIndex);
    }

    final void jumpToCurrentSentenceAndComponent() {

        // Falls back to the first component when none was saved; the saved sentence is used in
        // both cases.
        Component component = document.components[0];

        if (libraryItem.component != null) {
            component = document.componentsMap.get(libraryItem.component);
        }

        jumpToComponent(component, libraryItem.sentence);
    }

    /**
     * Changing component always hides the chrome and reports the component's first sentence as a
     * page change, so progress moves to its start unless firstLaunch is still true.
     */
    final void setCurrentComponent(Component component) {

        this.currentComponent = component;
        setChromeVisibility(false);
        pageChanged(component.firstSentence);
    }

    /**
     * Puts the previous fragment at its end and the next one at its start, so swiping back or
     * forward continues from the adjacent text; a neighbour for which getFragment returns null is
     * skipped, and nothing happens before the adapter exists.
     */
    final void refreshAroundCurrent() {
        if (adapter != null) {
            ReaderFragment previousFragment = adapter.getFragment(currentComponent.componentsIndex - 1);
            ReaderFragment nextFragment = adapter.getFragment(currentComponent.componentsIndex + 1);


            if (previousFragment != null) {
                previousFragment.scrollTo(Integer.MAX_VALUE);
                previousFragment.refresh();
            }

            if (nextFragment != null) {
                nextFragment.scrollTo(0);
                nextFragment.refresh();
            }
        }
    }

    private void jumpToCurrentSentence() {
        adapter.currentFragment().scrollTo(libraryItem.sentence);
    }

    /**
     * Applies the night or day variant of every themed view, then refreshes the current fragment
     * (reloading it only when asked), its neighbours and the menu. setupToolbars, setupTooltip and
     * the adapter must already have run.
     */
    private void refresh(boolean needsFragmentReload) {
        Resources res = getResources();

        getSupportActionBar().a((nightMode) ? res.getDrawable(
                R.drawable.reader_toolbar_bg_top_night) : res.getDrawable(R.drawable.reader_toolbar_bg_top));
        pager.setBackgroundResource((nightMode) ? R.color.readerNightBackgroundColor : R.color.white);
        readerToolTip.setNightMode(nightMode);

        chromeBottom.setBackgroundResource((nightMode) ? R.drawable.reader_toolbar_bg_bottom_night
                : R.drawable.reader_toolbar_bg_bottom);
        progressBar.setProgressDrawable((nightMode) ? res.getDrawable(R.drawable.reader_seekbar_progress_night)
                : res.getDrawable(R.drawable.reader_seekbar_progress));

        progressText.setTextColor((nightMode) ? res.getColor(R.color.readerProgressBarNight) :
                res.getColor(R.color.readerProgressBar));

        adapter.currentFragment().refresh(needsFragmentReload);
        refreshAroundCurrent();
        invalidateOptionsMenu();

    }

    /**
     * From Jelly Bean on, the full-screen layout flag is always kept, so the content layout does
     * not shift when the status bar is hidden or shown; below that API level nothing changes.
     */
    private void setStatusBarVisibility(final boolean visible) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int flags = (visible) ? 0 : View.SYSTEM_UI_FLAG_FULLSCREEN;
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

            getWindow().getDecorView().setSystemUiVisibility(flags);

        }

    }

    /**
     * Hides or shows the bottom bar and the status bar together; a call with the current state
     * returns at once.
     */
    final void setChromeVisibility(boolean visible) {
        if (visible == chromeVisible)
            return;

        chromeVisible = visible;

        chromeBottom.setVisibility(visible ? View.VISIBLE : View.GONE);

        setStatusBarVisibility(visible);

        if (visible) {
            getSupportActionBar().b();
        }
        else {
            getSupportActionBar().c();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Each chapter becomes a submenu item whose id is its chaptersIndex. onOptionsItemSelected
        // relies on this to index document.chapters, and onPrepareOptionsMenu relies on insertion
        // order to find items by position.
        getMenuInflater().inflate(R.menu.reader_menu, menu);
        SubMenu subMenu = menu.findItem(R.id.reader_menu_toc).getSubMenu();

        if (document != null) {
            for (Chapter chapter : document.chapters) {
                subMenu.add(0, chapter.chaptersIndex, 0, chapter.title);
            }
        }
        return true;

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Icons follow night mode and the reading filter. Exactly one item of each toggle pair is
        // visible, so the menu always offers the opposite of the current setting.
        menu.findItem(R.id.reader_menu_toc).setIcon(
                (nightMode) ? R.drawable.reader_night_navbar_chapter : R.drawable.reader_navbar_chapter);
        menu.findItem(R.id.reader_menu_font).setIcon(
                (nightMode) ? R.drawable.reader_night_navbar_typeface : R.drawable.reader_navbar_typeface);
        MenuItem filter = menu.findItem(R.id.reader_menu_filter);

        if (readingFilter.equals("all")) {
            filter.setIcon(R.drawable.reader_navbar_filter_everybody);
        }

        if (readingFilter.equals("friends")) {
            filter.setIcon(R.drawable.reader_navbar_filter_myreaders);
        }

        if (readingFilter.equals("me")) {
            filter.setIcon(R.drawable.reader_navbar_filter_me);
        }

        menu.findItem(R.id.reader_typeface_night_mode).setVisible(!nightMode);
        menu.findItem(R.id.reader_typeface_day_mode).setVisible(nightMode);
        menu.findItem(R.id.reader_typeface_font_large).setVisible(!largeFont);
        menu.findItem(R.id.reader_typeface_font_small).setVisible(largeFont);
        SubMenu subMenu = menu.findItem(R.id.reader_menu_toc).getSubMenu();
        if (document != null) {
            for (Chapter chapter : document.chapters) {

                // Chapter titles are grey when their entry is missing from the epub, red for the
                // current component, and dark otherwise.
                SpannableString spanString = new SpannableString(chapter.title);
                boolean chapterAvailable = epub.entryExist(chapter.component.href);
                subMenu.getItem(chapter.chaptersIndex).setTitle(spanString);
                spanString.setSpan(
                        new ForegroundColorSpan(getResources().getColor(R.color.fakeBlack)), 0,
                        spanString.length(), 0);

                if (chapterAvailable == false) {
                    spanString.setSpan(
                            new ForegroundColorSpan(getResources().getColor(R.color.lightGridGray)),
                            0, spanString.length(), 0);
                } else if (chapter.component.equals(currentComponent)) {
                    spanString.setSpan(
                            new ForegroundColorSpan(getResources().getColor(R.color.redButton)), 0,
                            spanString.length(), 0);
                }
            }
        }
        menu.findItem(R.id.reader_filter_everybody)
                .setIcon(
                        (readingFilter.equals("all")) ? R.drawable.reader_filter_everybody_highlighted
                                : R.drawable.reader_filter_everybody_disabled);
        menu.findItem(R.id.reader_filter_friends)
                .setIcon(
                        (readingFilter.equals("friends")) ? R.drawable.reader_filter_myreaders_highlighted
                                : R.drawable.reader_filter_myreaders_disabled);
        menu.findItem(R.id.reader_filter_me)
                .setIcon(
                        (readingFilter.equals("me")) ? R.drawable.reader_filter_me_highlighted
                                : R.drawable.reader_filter_me_disabled);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Toggle and filter items store the new value and break to refresh(true) below, which
        // reapplies the theme and reloads fragments; the three parent items defer to the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;

            case R.id.reader_menu_toc:
                return super.onOptionsItemSelected(item);
            case R.id.reader_menu_font:
                return super.onOptionsItemSelected(item);
            case R.id.reader_menu_filter:
                return super.onOptionsItemSelected(item);
            case R.id.reader_typeface_night_mode:
            case R.id.reader_typeface_day_mode:
                nightMode = !nightMode;
                Application.setBooleanPreference(NIGHT_MODE_PREFERENCE, nightMode);
                break;
            case R.id.reader_typeface_font_large:
            case R.id.reader_typeface_font_small:
                largeFont = !largeFont;
                Application.setBooleanPreference(LARGER_FONT_PREFERENCE, largeFont);
                break;
            case R.id.reader_filter_me:
                readingFilter = "me";
                Application.setStringPreference(FILTER_PREFERENCE, readingFilter);
                break;
            case R.id.reader_filter_friends:
                readingFilter = "friends";
                Application.setStringPreference(FILTER_PREFERENCE, readingFilter);
                break;
            case R.id.reader_filter_everybody:
                readingFilter = "all";
                Application.setStringPreference(FILTER_PREFERENCE, readingFilter);
                break;
            default:
                // chapters menu items
                Chapter chapter = document.chapters[item.getItemId()];
                boolean chapterAvailable = epub.getData(chapter.component.href) != null;
                if (chapterAvailable) {
                    jumpToComponent(chapter);
                    return true;
                } else {
                    Intent buyBook = IntentFactory.buyBookIntent(ReaderActivity.this,
                            libraryItem.book);
                    startActivityForResult(buyBook, 200);

                    return true;
                }
        }
        // Reached after home and after every setting change.
        refresh(true);
        return true;
    }


}
