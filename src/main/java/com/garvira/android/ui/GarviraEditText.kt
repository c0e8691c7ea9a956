/*
 * Text input that rebuilds emoji and readmoji spans after each edit and suggests users for
 * mentions. The constructor registers the view as its own TextWatcher and attaches a
 * UserSuggestionAdapter. That adapter's filter matches typed text against users read from the
 * store and publishes the matches back into the adapter's list. Tokens are bounded by '@' only
 * after setMentionTokenizer installs MentionTokenizer.
 */
package com.garvira.android.ui

import android.content.Context
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.auth.AppComponent
import app.auth.AppDependencies
import com.garvira.android.extensions.addEmojiSpans
import com.garvira.android.extensions.addReadmojiSpans
import com.garvira.android.extensions.removeEmojiSpans
import com.garvira.android.extensions.removeReadmojiSpans
import com.garvira.android.models.User
import de.hdodenhof.circleimageview.CircleImageView
import images.ImageUrls
import resources.R

class GarviraEditText : MultiAutoCompleteTextView, TextWatcher {
	constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
		includeFontPadding = false
		addTextChangedListener(this)

		val adapter = UserSuggestionAdapter(context)
		setAdapter(adapter)

		threshold = 0 // allows suggestions to display without entering any letters
		dropDownVerticalOffset = 0

		setLayerType(View.LAYER_TYPE_SOFTWARE, null)

		val color = ResourcesCompat.getColor(resources, R.color.text_color, null)
		setTextColor(color)
	}

	/**
	 * A token runs from just after the nearest '@' before the cursor to the end of the text.
	 */
	private class MentionTokenizer: Tokenizer {
		override fun findTokenEnd(text: CharSequence, cursor: Int): Int {
			// The end is always the text length, so text after the cursor is part of the token.
			return text.length
		}

		override fun findTokenStart(text: CharSequence, cursor: Int): Int {
			var i = cursor

			while (i > 0 && text[i-1] != '@') {
				i--
			}

			// i < 1 means the scan reached the start without finding '@'. Returning the cursor
			// then gives an empty token.
			return if (i < 1 || text[i-1] != '@') {
				cursor
			} else {
				i
			}
		}

		override fun terminateToken(text: CharSequence): CharSequence {
			// Add a space at the end of the mention
			val string = SpannableStringBuilder(text)
			string.append(" ")
			return string
		}
	}

	override fun afterTextChanged(editable: Editable?) {
		if (editable == null) return

		// The listener is detached while the spans are rebuilt, so changes made by the span
		// helpers cannot re-enter this method. It is attached again at the end.
		removeTextChangedListener(this)
		// Old spans are removed first, so each pass rebuilds them from the current text.
		editable.removeEmojiSpans()
		editable.removeReadmojiSpans()
		editable.addEmojiSpans(context)
		editable.addReadmojiSpans(this)
		addTextChangedListener(this)
	}

	/** Set the tokenizer to be used for autocomplete of mentions */
	fun setMentionTokenizer() {
		setTokenizer(MentionTokenizer())
	}

	override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

	override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}

	/**
	 * users holds the latest filter matches. It starts empty, so no suggestions show until the
	 * first filter result is published.
	 */
	private class UserSuggestionAdapter(context: Context) : BaseAdapter(), Filterable {
		private var users = listOf<User>()
		private val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
		private val userFilter = UserFilter()

		fun setUsers(users: List<User>) {
			this.users = users
		}

		override fun getCount(): Int {
			return users.size
		}

		override fun getFilter(): Filter {
			return userFilter
		}

		override fun getItem(position: Int): Any {
			return users[position]
		}

		override fun getItemId(position: Int): Long {
			return position.toLong()
		}

		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			// A recycled row is reused when one is given. Otherwise the row layout is inflated
			// without attaching it to the parent.
			val viewHolder = convertView ?: inflater.inflate(R.layout.item_mention_dropdown, parent, false)

			val user = users[position]

			val name = viewHolder.findViewById<TextView>(R.id.name)
			name.text = user.name.toString()

			val alias = viewHolder.findViewById<TextView>(R.id.alias)
			alias.text = user.username

			if (user.image != null) {
				AppDependencies.requireUserSession()
					.load(ImageUrls.resize(user.image, viewHolder.resources.getDimensionPixelSize(R.dimen.mention_avatar_size)))
					.into(viewHolder.findViewById<CircleImageView>(R.id.avatar))
			} else {
				// A recycled row may still hold an earlier user's avatar or a pending load.
				// Cancelling the load and clearing the image keeps the wrong picture from showing.
				val avatar = viewHolder.findViewById<CircleImageView>(R.id.avatar)
				AppDependencies.requireUserSession().cancelRequest(avatar)
				avatar.setImageDrawable(null)
			}

			return viewHolder
		}

		/**
		 * This is an inner class, so publishResults can update the enclosing adapter's list and
		 * notify it.
		 */
		private inner class UserFilter : Filter(), AppComponent {
			/**
			 * The user list is copied once, when the adapter creates this filter. Later changes in
			 * the store do not reach the suggestions.
			 */
			private val allUsers = store.state.users.objects.values.toList()

			override fun convertResultToString(resultValue: Any?): CharSequence? {
				// Picking a suggestion inserts the username, not the display name.
				return (resultValue as User).username
			}

			override fun performFiltering(constraint: CharSequence?): FilterResults {
				// A null constraint gives no matches. Otherwise the match is a case-insensitive
				// prefix test on the username or the name: "jo" matches "John" and "Jo Smith". An
				// empty constraint matches every user.
				val filteredUsers = if (constraint == null) {
					emptyList()
				} else {
					allUsers.filter {
						it.username.regionMatches(0, constraint, 0, constraint.length, true)
								|| it.name.toString().regionMatches(0, constraint, 0, constraint.length, true)
					}
				}

				return FilterResults().apply {
					values = filteredUsers
					count = filteredUsers.size
				}
			}

			/**
			 * Filter runs performFiltering on a worker thread and publishResults on the UI thread.
			 */
			override fun publishResults(constraint: CharSequence?, results: FilterResults) {
				@Suppress("UNCHECKED_CAST")
				val users = results.values as List<User>

				setUsers(users)
				notifyDataSetChanged()
			}
		}
	}
}
