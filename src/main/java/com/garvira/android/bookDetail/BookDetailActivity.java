/*
 * Shows one book's detail screen: a header with the cover and action buttons, then a list of
 * annotations filtered by me, friends or everybody. The book passed in the intent is shown at
 * once, and each resume fetches it again; the fetched copy replaces the field, rebinds the header
 * and recomputes the buttons from the book's status and sample status. Once the window gains
 * focus, the header layout and the filter tabs are moved into the list as header rows so they
 * scroll with it, and only after that can annotations be shown. The button handlers lead to
 * purchase, posting to the library, download and the reader, and most end by recomputing the
 * buttons or fetching the book again.
 */
package com.garvira.android.bookDetail;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.k;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.a.a.x;
import com.garvira.android.Application;
import com.garvira.android.DeferredAction;
import com.garvira.android.R;
import com.garvira.android.annotationsFeed.AnnotationsListFragment;
import com.garvira.android.annotationsFeed.AnnotationsSource;
import com.garvira.android.annotationsFeed.ScrollListener;
import com.garvira.android.models.Annotation;
import com.garvira.android.models.Book;
import com.garvira.android.models.Document;
import com.garvira.android.models.LibraryItem;
import com.garvira.android.reader.ReaderBuyBookActivity;
import com.garvira.android.shared.BaseActivity;
import com.garvira.android.ui.BorderedButtonLight;
import com.garvira.android.ui.ButtonType;
import com.garvira.android.ui.FilterTabs;
import com.garvira.android.ui.TabSelectListener;
import com.garvira.android.utils.Download;
import com.garvira.android.utils.DeviceUtils;
import com.garvira.android.utils.DisplayUtils;
import com.garvira.android.utils.IntentFactory;
import com.garvira.android.utils.PaymentCallback;
import com.garvira.android.utils.PaymentHelper;

import org.json.JSONObject;

import java.util.ArrayList;

public class BookDetailActivity extends BaseActivity {

    /**
     * Starts as the serialized book from the intent extra "book", then is replaced by each
     * successful fetch, so handlers read whichever copy is current when they run.
     */
    Book book;
    BookDetailHeaderFragment headerFragment;
    AnnotationsListFragment annotationsFragment;

    /**
     * Each of the three lists stays null until its own fetch in loadAnnotations succeeds, so a tab
     * picked before that passes null to the list fragment.
     */
    ArrayList<Annotation> myAnnotations;
    ArrayList<Annotation> friendsAnnotations;
    ArrayList<Annotation> allAnnotations;

    /**
     * Reset on every resume, so only the first fetch success after a resume loads annotations;
     * later successes just rebind the header.
     */
    boolean bookLoaded = false;
    BorderedButtonLight  primaryButton;
    BorderedButtonLight  secondaryButton;

    FilterTabs filterView;

    /**
     * Stays false until the header rows are in the list; showAnnotations does nothing until then.
     */
    private boolean headerAttached = false;
    /**
     * Header row height in pixels, set in onWindowFocusChanged; until then it is 0 and the scroll
     * fade has no range.
     */
    int headerHeight;
    private RelativeLayout  mainLayout;
    /**
     * Kept in a field so onActivityResult can pass activity results to the helper created by the
     * last purchaseBook call.
     */
    private PaymentHelper paymentHelper;

    Drawable actionBarBackground;
    ProgressBar progressIndicator;

    private boolean isTablet;

    /**
     * One span instance is shared by all instances of this screen and reused for every discounted
     * price label.
     */
    private static final StrikethroughSpan strikethroughSpan = new
            StrikethroughSpan();
    /**
     * Request code for the reader launch, so returning from it can be told apart in
     * onActivityResult and triggers a refetch.
     */
    private static int libraryRequestCode = 200;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DeviceUtils.isTablet()){
                k.c(this);
        }

        setContentView(R.layout.activity_book_detail);

        isTablet = getResources().getBoolean(R.bool.isTablet);

        getWindow().getDecorView().setBackgroundColor(
                getResources().getColor(R.color.garvira_background)
        );
        this.actionBarBackground = getResources().getDrawable(
                R.drawable.book_detail_actionbar_background
        );
        // Action bar background and title both start fully transparent; the list scroll listener
        // fades them in as the header scrolls away.
        this.actionBarBackground.setAlpha(0);
        getSupportActionBar().a(
                this.actionBarBackground
        );
        getActionBarTextView().setAlpha(0);

        mainLayout = (RelativeLayout)findViewById(R.id.bookDetailMainLayout);
        progressIndicator = (ProgressBar) findViewById(R.id.bookProgressIndicator);

        // The intent must carry a serializable Book under "book"; without it book is null and the
        // next line throws.
        this.book = ((Book)this.getIntent().getSerializableExtra("book"));
        setTitle(book.title);

        headerFragment = (BookDetailHeaderFragment)(getSupportFragmentManager()
                .a(R.id.fragment_book_detail));
        headerFragment.setListener(new HeaderListener() {
            @Override
            public void onAction() {
                if (DeviceUtils.isTablet()){
                        k.d(BookDetailActivity.this);
                }
            }
        });

        annotationsFragment = (AnnotationsListFragment)(getSupportFragmentManager()
                .a(R.id.fragment_annotations_list));

        primaryButton = headerFragment.getMainButton();
        secondaryButton = headerFragment.getSampleButton();

        // The order here sets the tab indices used everywhere else: 0 is me, 1 is friends, 2 is
        // everybody.
        ArrayList<String> filters = new ArrayList<String>();
        filters.add(getResources().getString(R.string.me_filter));
        filters.add(getResources().getString(R.string.my_friends_filter));
        filters.add(getResources().getString(R.string.everybody_filter));
        filterView = new FilterTabs(filters, 2, this);
        // AbsListView params are needed because this view is later added as a list header; its
        // height is 40 dp converted to pixels.
        filterView.getView().setLayoutParams(
                new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        DisplayUtils.toPixels(40.0f, this)));
        filterView.listener = new TabSelectListener() {
            @Override
            public void onTabSelected(int index) {
                // A tab change only swaps the list to the already cached list for that tab; it
                // does not fetch anything.
                showAnnotations();
            }
        };


        annotationsFragment.setScrollListener(new ScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

                View child = view.getChildAt(0);
                // Effects run only while the header row is the first visible item; its top offset
                // is then the scroll distance.
                if (child == null || firstVisibleItem != 0) { return; }
                int scrollY = -child.getTop();
                if (child == null) { scrollY = 0; }
                // Parallax on the header and fade-in of the action bar while scrolling
                headerFragment.getBlurredCoverView().setTranslationY(scrollY * 0.4f);
                headerFragment.getBlackMaskLayout().setTranslationY(scrollY * 0.4f);
                // Fade range ends 500 px above the header bottom. For example, with headerHeight
                // 1500, imageBottom is 1000; at scrollY 250 the alpha is 250/1000*255, which is
                // 63, and the title alpha is 63/255, about 0.25. Once scrollY reaches imageBottom
                // the alpha is no longer updated and keeps its last value.
                int imageBottom = headerHeight - 500;
                if (scrollY < imageBottom) {
                    int alpha = (int) (Math.min(Math.max(scrollY, 0), imageBottom) /
                                (float)imageBottom * 255f);
                        actionBarBackground.setAlpha(alpha);
                        getActionBarTextView().setAlpha(alpha / 255f);
                    }

            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Guarded by the header count, so the header is built only the first time focus changes
        // and not again on later focus changes.
        if (annotationsFragment.getListView().getHeaderViewsCount() == 0) {
            headerFragment.getMainLayout().setVisibility(View.GONE);
            LinearLayout header = new LinearLayout(this);
            header.setLayoutParams(
                    new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                            AbsListView.LayoutParams.MATCH_PARENT));
            if (isTablet) {
                // Tablets use a fixed height of 650 dp; phones use the measured height of the main
                // layout plus 2 px, which is read here because the layout has been measured by the
                // time the window has focus.
                headerHeight = DisplayUtils.toPixels(650f, this);
                header.getLayoutParams().height = headerHeight;
            } else {
                headerHeight = mainLayout.getMeasuredHeight() + 2;
                header.getLayoutParams().height = headerHeight;
            }
            // The header becomes list position 0 and the filter tabs position 1, which is why
            // tapping the annotation stat scrolls to position 2, the first annotation.
            annotationsFragment.getListView().addHeaderView(header, null, true);
            ((ViewGroup)headerFragment.getMainLayout().getParent())
                    .removeView(headerFragment.getMainLayout());
            header.addView(headerFragment.getMainLayout());
            headerFragment.getMainLayout().setVisibility(View.VISIBLE);
            annotationsFragment.getListView().addHeaderView(filterView.getView());
            if (!headerAttached) {
                headerAttached = true;
                // This is the first point at which showAnnotations can act, so it shows whatever
                // lists have already arrived.
                showAnnotations();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clearing the flag before fetchBook makes this resume's fetch reload annotations, so
        // changes made in other screens show up.
        bookLoaded = false;
        fetchBook();
        // Has no effect until the header is attached; buttons are first drawn from the book as it
        // stands, then again when the fetch returns.
        showAnnotations();
        updateActionButtons();
    }

    /**
     * Fetches the book by id and, on success, swaps in the fresh copy on the UI thread, rebinds
     * the header, recomputes the buttons, loads annotations once per resume and hides the progress
     * indicator.
     */
    public void fetchBook() {
        new Book.Fetch(book.id) {
            @Override public void onSuccess(Object obj, boolean retry) {
                handleSuccess((Book)obj, retry);
            }

            // The callback may arrive off the UI thread, so all view work is posted with
            // runOnUiThread.
            void handleSuccess(final Book book, boolean retry) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        BookDetailActivity.this.book = book;
                        headerFragment.bindBook(book);
                        updateActionButtons();
                        if (!bookLoaded) {
                            loadAnnotations();
                        }
                        bookLoaded = true;
                        progressIndicator.setVisibility(View.GONE);
                    }
                });

            }

            @Override public void onError(x error) {
                super.onError(error);
                if (DeviceUtils.isTablet()){
                        k.d(BookDetailActivity.this);
                }
            }
        };
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void  onActivityResult(int requestCode, int ResultCode, Intent data) {
        // Either a successful payment result or a return from the reader launch makes the book be
        // fetched again, so the buttons reflect the new status; the payment helper gets the result
        // afterwards in both cases.
        if (ResultCode == ReaderBuyBookActivity.PAYMENT_SUCCESS) {
            fetchBook();
        }else if (requestCode == libraryRequestCode) {
            fetchBook();
        }
        if (paymentHelper != null) {
            paymentHelper.handleActivityResult(requestCode, ResultCode, data);
        }

    }
    /**
     * Hides both buttons and shows the loader while the document downloads; on success the reader
     * opens, and on failure only the buttons are restored. startReading is passed on to
     * Document.download.
     */
    public void downloadBook(boolean startReading) {
        primaryButton.setVisibility(View.INVISIBLE);
        secondaryButton.setVisibility(View.INVISIBLE);
        headerFragment.getLoader().setVisibility(View.VISIBLE);

        Document.download(book, startReading, this,
                new Document.DocumentDownloadListener() {
                    @Override
                    public void onDownloadSuccess(
                            Document.DocumentDownloadReceiver receiver) {
                        onDownloadDone();
                        openReader();
                    }

                    @Override
                    public void onDownloadFailure(x error,
                                       Document.DocumentDownloadReceiver receiver) {
                        onDownloadDone();
                    }

                }
        );
    }

    /**
     * Only the main button is made visible again here; updateActionButtons then decides whether
     * the secondary button shows, based on the book's status.
     */
    final void onDownloadDone(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                headerFragment.getMainButton().setVisibility(View.VISIBLE);
                headerFragment.getLoader().setVisibility(View.GONE);
                updateActionButtons();
            }
        });
    }

    public void openReader() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Started for a result with libraryRequestCode, so returning from the reader
                // refetches the book.
                startActivityForResult(IntentFactory.createLibraryIntent(BookDetailActivity.this,
                        LibraryItem.forBook(book)), libraryRequestCode);
            }
        });
    }

    /**
     * Sets the label, style, visibility and click action of both buttons from the book's status
     * and sample status, then rewires the header stat buttons and, if a download of this document
     * is already running, shows the loader instead of the buttons.
     */
    public void updateActionButtons() {
        Book.BookStatus sampleStatus = this.book.getSampleStatus();
        Book.BookStatus status = this.book.getStatus();
        switch (status) {
            case INLIBRARY:
                secondaryButton.setVisibility(View.GONE);
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setType(ButtonType.WHITE);
                LibraryItem itemPreOrder = LibraryItem.forBook(book);
                // A pre-ordered library item shows the pre-order label with its date and leaves
                // this case before any click listener is set.
                if (itemPreOrder.preOrder != null) {
                    primaryButton.setText(getString(R.string.preorder_button)
                            + itemPreOrder.getPreorderDate());
                    break;
                }
                primaryButton.setText(getString(R.string.button_download_book));
                primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        downloadBook(false);
                    }
                });
                break;
            case FREE:
                secondaryButton.setVisibility(View.GONE);
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setType(ButtonType.WHITE);
                primaryButton.setText(getString(R.string.button_download_book));
                primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                            // With no document nothing happens on tap. Otherwise the document is
                            // posted to the library, the current user is fetched again, and only
                            // then does the download start.
                            if (book.document != null) {
                                primaryButton.setVisibility(View.INVISIBLE);
                                secondaryButton.setVisibility(View.INVISIBLE);
                                headerFragment.getLoader().setVisibility(View.VISIBLE);
                                new Document.PostToLibrary(book.document) {
                                    @Override
                                    public void onSuccess(Object obj, boolean retry) {
                                        handleSuccess((JSONObject) obj, retry);
                                    }

                                    void handleSuccess(JSONObject object, boolean retry) {
                                        Application.fetchUser(new DeferredAction() {
                                            @Override
                                            public void execute() {
                                                downloadBook(false);
                                            }
                                        });
                                    }
                                };

                            }
                        }
                });
                break;
            case NOTFREE:
                // A paid book still gets the start-reading button when its sample is available;
                // the main button is the purchase button either way.
                if (sampleStatus != Book.BookStatus.UNAVAILABLE) {
                    setupReadButton(sampleStatus);
                } else {
                    secondaryButton.setVisibility(View.GONE);
                }
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setType(ButtonType.WHITE);
                if (book.isPeorderPrice()) {
                    primaryButton.setText("Pre order for " + book.formattedPrice());
                } else if (book.maxPrice != null) {
                    // Spannable buffer type is needed so getText can be cast to Spannable. The
                    // span covers the first occurrence of the full price: for example, if the text
                    // were "Buy for 12.99 9.99" and the full price "12.99", the index would be 8
                    // and the span 8 to 13.
                    primaryButton.setText(String.format(getString(R.string.buy_for_discount),
                            book.maxFormattedPrice(),
                            book.formattedPrice()) , TextView.BufferType.SPANNABLE);
                    Spannable spannable = (Spannable) primaryButton.getText();
                    int index = primaryButton.getText().toString()
                            .indexOf(book.maxFormattedPrice());
                    spannable.setSpan(strikethroughSpan, index,
                            index + book.maxFormattedPrice().length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    primaryButton.setText(spannable);
                } else {
                    primaryButton.setText(getString(R.string.buy_for) + book.formattedPrice());
                }
                primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        purchaseBook();
                    }
                });
                break;
            case DOWNLOADED:
                secondaryButton.setVisibility(View.GONE);
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setType(ButtonType.WHITE);
                primaryButton.setText(getString(R.string.button_read_book));
                primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openReader();
                    }
                });
                break;
            // Placeholder books fall through and are handled like unavailable ones.
            case PLACEHOLDER:

            case UNAVAILABLE:
                // With a sample available only the start-reading button shows; otherwise the main
                // button offers the wishlist and is disabled if the book is already on it.
                if (sampleStatus != Book.BookStatus.UNAVAILABLE) {
                    setupReadButton(sampleStatus);
                    primaryButton.setVisibility(View.GONE);
                } else {
                    secondaryButton.setVisibility(View.GONE);
                    primaryButton.setVisibility(View.VISIBLE);
                    primaryButton.setType(ButtonType.WHITE);
                    if (Application.currentUser.wishlist.contains(this.book)) {
                        primaryButton.setText(getString(R.string.added_wishlist));
                        primaryButton.setEnabled(false);
                    } else {
                        primaryButton.setText(getString(R.string.add_to_wishlist));
                        primaryButton.setEnabled(true);
                    }
                    primaryButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            new Book.PostWishlist(book) {
                                @Override public void onSuccess(Object obj, boolean retry) {
                                    handleSuccess((JSONObject)obj, retry);
                                }

                                // On success the button switches to the added state and is
                                // disabled; an error is only logged and the button stays as it
                                // was.
                                void handleSuccess(JSONObject obj, boolean retry) {
                                    primaryButton.setText(getString(R.string.added_wishlist));
                                    primaryButton.setEnabled(false);
                                }

                                @Override public void onError(x error) {
                                    Log.d(error.toString(), error.toString());
                                }
                            };
                        }
                    });
                }
                break;
            case DUPLICATE:

                secondaryButton.setVisibility(View.GONE);
                primaryButton.setVisibility(View.VISIBLE);
                primaryButton.setType(ButtonType.WHITE);
                primaryButton.setText(getString(R.string.duplicate_book));
                primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        primaryButton.setVisibility(View.INVISIBLE);
                        headerFragment.getLoader().setVisibility(View.VISIBLE);
                        // Fetches the book this one duplicates and opens its detail screen; a
                        // success with retry set changes nothing, so the loader stays visible.
                        new Book.Fetch(book.getDuplicateId()) {
                            @Override
                            public void onSuccess(Object obj, boolean retry) {
                                handleSuccess((Book) obj, retry);
                            }

                            void handleSuccess(Book newBook, boolean retry) {
                                if (!retry){
                                    primaryButton.setVisibility(View.VISIBLE);
                                    headerFragment.getLoader().setVisibility(View.INVISIBLE);
                                    startActivity(IntentFactory.createBookIntent(
                                            BookDetailActivity.this, newBook));
                                }
                            }
                        };
                    }
                });
                break;
        }

        // These header listeners are set again on every call because the book field they read may
        // have been replaced.
        headerFragment.getAnnotationStat().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                annotationsFragment.getListView().smoothScrollToPosition(2);
            }
        });

        headerFragment.getReaderStat().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(IntentFactory.createBookIntentById(
                        BookDetailActivity.this, book.id));
            }
        });
        headerFragment.getMoreActionsButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new MoreActionsDialogFragment(BookDetailActivity.this).show(getFragmentManager(), null);
            }
        });
        headerFragment.getReadersHolder().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(IntentFactory.createBookIntentById(
                        BookDetailActivity.this, book.id));
            }
        });

        // This runs after the switch so that a download already in progress for this document
        // overrides the button state set above with the loader, and its end restores the buttons
        // through onDownloadDone.
        Document.DocumentDownloadReceiver receiver = Download.DownloadRegistry.getInstance().getReceiver(this.book.document);
        if (receiver != null) {
            receiver.setListener(new Document.DocumentDownloadListener() {
                @Override
                public void onDownloadSuccess(Document.DocumentDownloadReceiver receiver) {
                    onDownloadDone();
                }

                @Override
                public void onDownloadFailure(x error, Document.DocumentDownloadReceiver receiver) {
                    onDownloadDone();
                }

            });
            primaryButton.setVisibility(View.INVISIBLE);
            secondaryButton.setVisibility(View.INVISIBLE);
            headerFragment.getLoader().setVisibility(View.VISIBLE);
        }
    }


    /**
     * The status passed in is the sample status. Downloaded opens the reader, in library downloads
     * and then reads, free posts to the library first; any other status makes the tap do nothing.
     */
    private void setupReadButton(final Book.BookStatus status) {
        secondaryButton.setVisibility(View.VISIBLE);
        secondaryButton.setType(ButtonType.WHITE);
        secondaryButton.setText(getString(R.string.start_reading));
        secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (status == Book.BookStatus.DOWNLOADED) {
                    openReader();
                }else  if (status == Book.BookStatus.INLIBRARY) {
                    downloadBook(true);
                }else  if (status == Book.BookStatus.FREE) {
                    if (book.document != null) {
                        primaryButton.setVisibility(View.INVISIBLE);
                        secondaryButton.setVisibility(View.INVISIBLE);
                        headerFragment.getLoader().setVisibility(View.VISIBLE);
                        new Document.PostToLibrary(book.document) {
                            @Override
                            public void onSuccess(Object obj, boolean retry) {
                                handleSuccess((JSONObject)obj, retry);
                            }

                            void handleSuccess(JSONObject object, boolean retry) {
                                Application.fetchUser(new DeferredAction() {
                                    @Override
                                    public void execute() {
                                        downloadBook(true);
                                    }
                                });
                            }
                        };
                    }
                }
            }
        });
    }

    public void loadAnnotations() {
        // Starts three fetches, one per filter, at the same time; they may finish in any order,
        // and each stores its list in its own field and redraws only if its tab is the one
        // selected.
        new Document.FetchAnnotations(book.document, Document.FILTER_ME, 40, 0) {
            @Override
            public void onSuccess(Object obj, boolean retry) {
                handleAnnotations((ArrayList<Annotation>) obj, retry);
            }

            void handleAnnotations(ArrayList<Annotation> annotations, boolean retry) {
                myAnnotations = annotations;
                if (filterView.getSelectedIndex() == 0) {
                    showAnnotations();
                }
            }
        };
        new Document.FetchAnnotations(book.document, Document.FILTER_ALL, 40, 0) {
            @Override
            public void onSuccess(Object obj, boolean retry) {
                handleAnnotations((ArrayList<Annotation>) obj, retry);
            }

            void handleAnnotations(ArrayList<Annotation> annotations, boolean retry) {
                allAnnotations = annotations;
                if (filterView.getSelectedIndex() == 2) {
                    showAnnotations();
                }
            }
        };
        new Document.FetchAnnotations(book.document, Document.FILTER_FRIENDS, 40, 0) {
            @Override
            public void onSuccess(Object obj, boolean retry) {
                handleAnnotations((ArrayList<Annotation>) obj, retry);
            }

            void handleAnnotations(ArrayList<Annotation> annotations, boolean retry) {
                friendsAnnotations = annotations;
                if (filterView.getSelectedIndex() == 1) {
                    showAnnotations();
                }
            }
        };
    }


    /**
     * Can be called from network callbacks, so the swap is posted to the UI thread; a selected
     * index outside 0 to 2 leaves the list unchanged.
     */
    final void showAnnotations() {
        if (headerAttached) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (filterView.getSelectedIndex() == 0) {
                        annotationsFragment.replaceAnnotations(myAnnotations, AnnotationsSource.BOOK);
                    } else if (filterView.getSelectedIndex() == 1) {
                        annotationsFragment.replaceAnnotations(friendsAnnotations, AnnotationsSource.BOOK);
                    } else if (filterView.getSelectedIndex() == 2) {
                        annotationsFragment.replaceAnnotations(allAnnotations, AnnotationsSource.BOOK);
                    }
                }
            });
        }
    }

    /**
     * Removes the like if the current user already likes the book, otherwise adds one; on success
     * the options menu is rebuilt.
     */
    public void toggleLike() {
        if (Application.currentUser.isBookInLikes(book)) {
            new Book.DeleteLike(book) {
                @Override public void onSuccess(Object obj, boolean retry) {
                    handleSuccess((JSONObject)obj, retry);
                }

                void handleSuccess(JSONObject obj, boolean retry) {
                    supportInvalidateOptionsMenu();
                }
            };
        } else {
            new Book.PostLike(book) {
                @Override public void onSuccess(Object obj, boolean retry) {
                    handleSuccess((JSONObject)obj, retry);
                }

                void handleSuccess(JSONObject obj, boolean retry) {
                    supportInvalidateOptionsMenu();
                }
            };
        }
    }

    /**
     * Same toggle for the wishlist, decided by the current user's wishlist state before the
     * request.
     */
    public void toggleWishlist() {
        if (Application.currentUser.isBookInWishlist(book)) {
            new Book.DeleteWishlist(book) {
                @Override public void onSuccess(Object obj, boolean retry) {
                    handleSuccess((JSONObject)obj, retry);
                }

                void handleSuccess(JSONObject obj, boolean retry) {
                    supportInvalidateOptionsMenu();
                }
            };
        } else {
            new Book.PostWishlist(book) {
                @Override public void onSuccess(Object obj, boolean retry) {
                    handleSuccess((JSONObject)obj, retry);
                }

                void handleSuccess(JSONObject obj, boolean retry) {
                    supportInvalidateOptionsMenu();
                }
            };
        }
    }

    /**
     * Shares a plain text message built from the book's title and slug through the system chooser;
     * the wildcard MIME type lets any send target be offered.
     */
    public void shareBook() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("*/*");

        intent.putExtra(
            Intent.EXTRA_TEXT, book.title + " on @readerapp: http://reader.example/book/" + book.slug
        );
        startActivity(Intent.createChooser(intent, getString(R.string.share_book)));
    }

    /**
     * Creates a new payment helper for this book each time. On success the buttons are recomputed
     * and, unless the price is a pre-order, the book is downloaded without opening the reader; a
     * payment error leaves the screen unchanged.
     */
    public void purchaseBook() {
        this.paymentHelper = new PaymentHelper(book, this);
        this.paymentHelper.setCallback(new PaymentCallback() {
            @Override
            public void  onPaymentSuccess() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateActionButtons();
                        if (!book.isPeorderPrice()) {
                            downloadBook(false);
                        }
                    }
                });
            }

            @Override
            public void onPaymentError() {}
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.boook_detail_popup_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the share item is handled here; every other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.book_action_share:
                shareBook();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
