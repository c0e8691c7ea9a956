/*
 * Getters for the form detail screen's views: each read looks its id up again under the receiving
 * view, with no caching, and throws if the id is absent or holds another view type.
 */
package kotlinx.android.synthetic.main.fragment_form_detail.view

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.garvira.android.R

// The views of layout/fragment_form_detail.xml, as the synthetic accessors would give them.
val View.panel: View get() = findViewById(R.id.panel)
val View.authorsTextView: TextView get() = findViewById(R.id.authorsTextView)
val View.authorFormatTextView: TextView get() = findViewById(R.id.authorFormatTextView)
val View.titleTextView: TextView get() = findViewById(R.id.titleTextView)
val View.detailsLabel: TextView get() = findViewById(R.id.detailsLabel)
val View.noPurchasesLabel: TextView get() = findViewById(R.id.noPurchasesLabel)
val View.unavailableLabel: TextView get() = findViewById(R.id.unavailableLabel)
val View.pleaseMommyMeButtonTextView: TextView get() = findViewById(R.id.pleaseMommyMeButtonTextView)
val View.buyActionButton: Button get() = findViewById(R.id.buyActionButton)
val View.seeButton: Button get() = findViewById(R.id.seeButton)
val View.loginButton: Button get() = findViewById(R.id.loginButton)
/**
 * Here closeButton is an ImageButton, while the success fragment's package declares a Button under
 * the same name, so a file importing both needs an alias.
 */
val View.closeButton: ImageButton get() = findViewById(R.id.closeButton)
/**
 * posterHatch is typed View, so any view class fits that id.
 */
val View.posterHatch: View get() = findViewById(R.id.posterHatch)
val View.posterImageView: ImageView get() = findViewById(R.id.posterImageView)
