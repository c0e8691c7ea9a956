/*
 * Shows a purchase screen for the book passed in the launching intent: its cover, title, a styled
 * author line and a buy button. A book with UNAVAILABLE status gets explanatory text and a button
 * with no click handler. Any other book gets a price label whose click starts a purchase through
 * the payment helper. A successful payment returns PAYMENT_SUCCESS to the caller and closes the
 * screen, and activity results are forwarded to the helper.
 */
package com.garvira.android.reader;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvira.android.R;
import com.garvira.android.models.Book;
import com.garvira.android.shared.BaseActivity;
import com.garvira.android.ui.BorderedButtonLight;
import com.garvira.android.ui.ButtonType;
import com.garvira.android.ui.CustomTypefaceSpan;
import com.garvira.android.ui.MerriweatherBoldTextView;
import com.garvira.android.ui.ProximaNovaLightTextView;
import com.garvira.android.utils.FontProvider;
import com.garvira.android.utils.ImageLoader;
import com.garvira.android.utils.PaymentCallback;
import com.garvira.android.utils.PaymentHelper;

public class ReaderBuyBookActivity extends BaseActivity {

    public static int PAYMENT_SUCCESS = 9900;

    private Book book;

    private PaymentHelper paymentManager;

    private ProximaNovaLightTextView title;
    private ProximaNovaLightTextView subtitle;
    private ImageView bookCover;

    private MerriweatherBoldTextView bookTitle;
    private TextView bookAuthor;

    private BorderedButtonLight buyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(null);

        // The book arrives as a serializable extra under "book" and is read before any view uses
        // it.
        this.book = (Book)getIntent().getSerializableExtra("book");

        setContentView(R.layout.activity_reader_buy_book);

        title = (ProximaNovaLightTextView)findViewById(R.id.titleText);
        subtitle = (ProximaNovaLightTextView)findViewById(R.id.subtitle);
        bookCover = (ImageView)findViewById(R.id.booKCover);

        bookTitle = (MerriweatherBoldTextView)findViewById(R.id.bookTitle);
        bookAuthor = (TextView)findViewById(R.id.bookAuthor);

        buyButton = (BorderedButtonLight)findViewById(R.id.buyButton);

        ImageLoader.with(this)
                .load(book.largeImage)
                .into(bookCover);

        bookTitle.setText(book.title);

        if (book.firstAuthor() != null) {
            // Built only when a first author exists, from the "by" prefix string followed by the
            // author's name; otherwise the author view keeps its layout text.
            String authorStr = getString(R.string.by_with_trailing_space) + book.firstAuthor().name;
            SpannableString ss = new SpannableString(authorStr);
            // The first two characters use the secondary typeface, the range from index 2 to the
            // name length plus 3 uses the primary typeface, and the whole line is set to 13 dip.
            ss.setSpan(new CustomTypefaceSpan("", FontProvider.secondaryTypeface(this)), 0, 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new CustomTypefaceSpan("", FontProvider.primaryTypeface(this)), 2, book.firstAuthor().name.length() + 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new AbsoluteSizeSpan(13, true), 0, authorStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            bookAuthor.setText(ss);
        }

        buyButton.setType(ButtonType.RED);

        // For an unavailable book the button shows only a label and is never wired to
        // purchaseBook.
        if (this.book.getStatus() == Book.BookStatus.UNAVAILABLE) {
            setTitle(getString(R.string.free_sample_buy_modal_title));
            buyButton.setText(getString(R.string.unavailable));
            title.setText(getString(R.string.free_reading_buy_modal_message_1));
            subtitle.setText(getString(R.string.free_reading_buy_modal_message_2));
        } else {
            buyButton.setText(String.format(getString(R.string.buy_for_format), book.formattedPrice()));
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    purchaseBook();
                }
            });
        }

    }

    final void purchaseBook() {
        // Each purchase gets a new helper, which is stored in the field so onActivityResult can
        // reach it.
        paymentManager = new PaymentHelper(book, this);
        this.paymentManager.purchase(new PaymentCallback() {
            @Override
            public void onPaymentSuccess() {

                // runOnUiThread keeps setResult and finish on the main thread, whichever thread
                // delivers the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(PAYMENT_SUCCESS);
                        finish();
                    }
                });
            }

            // On error nothing happens, so the screen stays open with the buy button still active.
            @Override
            public void onPaymentError() {

            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // No helper exists before the first purchase, so earlier results are not forwarded.
        if (this.paymentManager != null)
            this.paymentManager.handleActivityResult(requestCode, resultCode, data);
    }
}
