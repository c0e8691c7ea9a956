/*
 * Screen that collects card details, turns them into a token through the Stripe library, and posts
 * that token to the server with User.PostStripeToken. onCreate wires the save button to
 * submitPayment. It also moves focus to the zip field once the card holder reports that it is
 * complete. submitPayment opens one progress dialog before checking anything. The asynchronous
 * callbacks read the destroyed flag before touching the UI. On server success the current user is
 * marked with stripe = true, and the screen finishes with RESULT_OK and a "success" extra.
 */
package com.garvira.android.stripe;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.e;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.a.a.x;
import com.garvira.android.Application;
import com.garvira.android.R;
import com.garvira.android.models.User;
import com.garvira.android.ui.ButtonType2;
import com.garvira.android.ui.PlainButton;
import com.garvira.android.ui.ProximaRegularEditText;
import com.garvira.android.utils.DeviceUtils;
import com.velvono.views.FieldHolder;
import com.velvono.views.g;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import org.json.JSONObject;

public class StripeActivity extends e {

	private PlainButton saveButton;
	private FieldHolder cardFieldHolder;
	private ProgressDialog progressDialog;
	/**
	 * Set in onDestroy. Token and server callbacks can arrive after the screen is gone, and they
	 * use this flag to skip dialogs and toasts.
	 */
	private boolean destroyed;
	ProximaRegularEditText zipCodeField;

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_stripe);

		getSupportActionBar().e(false);
		getSupportActionBar().a(false);

		// Buttons
		saveButton = (PlainButton) findViewById(R.id.save);

		// READ gives the white-on-green look but also sets its own text. The save label must be
		// set after setType or it would be overwritten.
		saveButton.setType(ButtonType2.READ);
		saveButton.setText(getString(R.string.save));
		saveButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitPayment();
			}
		});

		// Card Field Holder
		cardFieldHolder = (FieldHolder) findViewById(R.id.field_holder);
		zipCodeField = (ProximaRegularEditText) findViewById(R.id.stripe_zipCode);

		cardFieldHolder.a(this);
		cardFieldHolder.setCompletionListener(new g() {
			@Override
			public void a(FieldHolder cardNumberField) {
				// The focus request is posted to the view's queue, so it runs after this
				// completion callback returns rather than inside it.
				zipCodeField.post(new Runnable() {
					@Override
					public void run() {
						zipCodeField.requestFocus();
					}
				});
			}
		});

		zipCodeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Showing the keyboard is posted as well, so it runs after the focus change
				// settles. hasFocus is not checked, so this runs on both gaining and losing focus.
				zipCodeField.post(new Runnable() {
					@Override
					public void run() {
						InputMethodManager mgr = (InputMethodManager) StripeActivity.this
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						mgr.showSoftInput(zipCodeField, InputMethodManager.SHOW_IMPLICIT);
					}
				});
			}
		});
	}

	/**
	 * Every path ends in hideProgress, either right away on a validation failure or later in a
	 * token or server callback, or in onDestroy if the screen goes away first.
	 */
	public void submitPayment() {

		showProgress();

		// All four card parts must be non-null before a Card is built. A null part falls through
		// to the mandatory-field toast.
		if (cardFieldHolder.getCardExpirationMonth() != null && cardFieldHolder.getCardExpirationYear() != null
				&& cardFieldHolder.getCardNumber() != null && cardFieldHolder.getCardCVV() != null) {
			Card card = new Card(cardFieldHolder.getCardNumber(), Integer.parseInt(cardFieldHolder.getCardExpirationMonth()),
					Integer.parseInt(cardFieldHolder.getCardExpirationYear()), cardFieldHolder.getCardCVV());
			// The zip check comes before card validation, so a blank zip shows the zip error even
			// when the card itself is also invalid.
			if (zipCodeField.getEditableText().toString().isEmpty()) {
				hideProgress();
				showToast(getString(R.string.error_zip_code));
			} else if (card.validateCard()) {
				card.setAddressZip(zipCodeField.getEditableText().toString());
				// Token creation is asynchronous. The progress dialog stays up until the server
				// call reports back or the token step fails.
				new Stripe().createToken(card, DeviceUtils.publishableKey, new TokenCallback() {

					public void onSuccess(Token token) {

						// The request is sent when it is constructed
						new User.PostStripeToken(token.getId()) {

							@Override
							public void onSuccess(Object object, boolean cachedResponse) {
								handleSuccess((JSONObject) object, cachedResponse);
							}

							public void handleSuccess(JSONObject object, boolean cachedResponse) {

								// The user's stripe flag is still recorded when the screen is
								// already gone. Only the dialog is skipped.
								if (destroyed) {
									Application.currentUser.stripe = true;
									return;
								}
								hideProgress();
								Application.currentUser.stripe = true;
								new AlertDialog.Builder(StripeActivity.this).setTitle(getString(R.string.congrat))
										.setMessage(getString(R.string.credit_card_success))
										.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												Bundle conData = new Bundle();
												conData.putBoolean("success", true);
												Intent intent = new Intent();
												intent.putExtras(conData);
												setResult(RESULT_OK, intent);
												finish();
											}
										}).show();

							}

							@Override
							public void onError(x error) {

								if (destroyed) {
									return;
								}
								hideProgress();
								new AlertDialog.Builder(StripeActivity.this).setTitle(getString(R.string.error))
										.setMessage(getString(R.string.error_card_2))
										.setPositiveButton(android.R.string.ok, null).show();
							}
						};
					}

					public void onError(Exception error) {

						if (destroyed) {
							return;
						}
						hideProgress();
						showToast(error.getLocalizedMessage());
					}
				});
			}
			else {
				hideProgress();
				showToast(getString(R.string.invalid_card));
			}
		} else {
			hideProgress();
			showToast(getString(R.string.mandatory_field));
		}
	}

	public void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}

	public void showProgress() {
		// Indeterminate dialog. Each call stores the new dialog in progressDialog, which
		// hideProgress and onDestroy later dismiss.
		progressDialog = ProgressDialog.show(this, getString(R.string.sending_info), getString(R.string.loading), true);
	}

	public void hideProgress() {
		progressDialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		// The flag is raised before dismissing, so any callback that runs afterwards sees it. The
		// isShowing check skips a dialog that hideProgress already closed.
		destroyed = true;
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
}
