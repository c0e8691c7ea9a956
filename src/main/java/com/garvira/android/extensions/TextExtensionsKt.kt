/*
 * Text helpers: regex checks and tag stripping on plain strings, formatting of ISBNs, prices and
 * durations, and builders of spannable text. Emphasis goes through buildEmphasizedText, which
 * hands <em>…</em> pairs to applySpansBetweenTags for font and colour spans. Author and teacher
 * lists get underlined ClickableSpans that open the author or user by id. Price formatting
 * failures are logged to an AnalyticsTracker taken from Koin and then replaced by raw text.
 */
package com.garvira.android.extensions

import app.analytics.AnalyticsTracker
import android.content.Context
import android.content.res.Resources
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.garvira.android.models.Author
import com.garvira.android.models.TextContent
import com.garvira.android.models.User
import java.text.Normalizer
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import java.util.concurrent.TimeUnit
import app.resources.ColorIds
import app.resources.FontIds
import app.resources.PluralIds
import app.resources.StringIds

private val MENTION_PATTERN = Regex("@[A-Za-z0-9_]{3,}")
private val DIACRITICS_PATTERN = Regex("\\p{InCombiningDiacriticalMarks}+")

fun CharSequence.countMentions(): Int {
    return MENTION_PATTERN.findAll(this).count()
}

fun CharSequence.stripApiFormatting(): String {
    // Drops opening and closing tags made only of lowercase letters, so "<em>x</em>" gives "x".
    // Tags with attributes or capitals stay.
    return Regex("(</?[a-z]+>)").replace(this, "")
}

fun CharSequence.isValidUsername() = Regex("[a-zA-Z_0-9]{3,}").matches(this)

fun String?.isLocalId() = this?.startsWith("LOCAL-") == true

fun formatIsbn(isbn: String): String {
    // Exactly 13 digits gets a hyphen after the third, so "1234567890123" becomes
    // "123-4567890123". Anything else is returned unchanged.
    return if (Regex("[0-9]{13}").matches(isbn)) {
        "${isbn.take(3)}-${isbn.drop(3)}"
    } else {
        isbn
    }
}

fun List<CharSequence>.joinWithTransform(
    separator: CharSequence = ", ",
    prefix: CharSequence = "",
    postfix: CharSequence = "",
    transform: ((CharSequence) -> CharSequence)? = null
): CharSequence {
    // Starts from the prefix and puts the separator only before the second and later elements.
    // TextUtils.concat keeps the spans of spanned parts. An empty list gives prefix plus postfix.
    var result = prefix
    this.forEachIndexed { index, element ->
        if (index >= 1) result = TextUtils.concat(result, separator)
        result = TextUtils.concat(result, transform?.invoke(element) ?: element)
    }
    return TextUtils.concat(result, postfix)
}

fun formatPrice(amount: Double, currency: String?): String {
    return try {
        // With no currency, the result is a plain number in the default locale. Otherwise the code
        // is set on a currency formatter; an unknown code makes Currency.getInstance throw, which
        // is handled by the catch.
        val formatter = if (currency == null) {
            NumberFormat.getNumberInstance()
        } else {
            NumberFormat.getCurrencyInstance().apply {
                this.currency = Currency.getInstance(currency)
            }
        }
        val formattedValue = formatter.format(amount)
        // Regular spaces become no-break spaces so the amount and its symbol do not wrap apart.
        formattedValue.replace(' ', '\u00A0')
    } catch (e: Exception) {
        // An anonymous KoinComponent lets this top-level function fetch the AnalyticsTracker from
        // Koin.
        object : org.koin.core.component.KoinComponent {
            val tracker: AnalyticsTracker = getKoin().get(AnalyticsTracker::class, null, null)
        }.tracker.logWarning(
            "price format failure",
            e,
            metadata = mapOf(
                "amount" to amount.toString(),
                "currency" to currency
            )
        )
        if (currency == null) amount.toString() else "$amount $currency"
    }
}

fun CharSequence.stripDiacritics(): String {
    // NFD splits accented letters into a base letter plus combining marks, which the pattern then
    // removes, so "é" becomes "e".
    return DIACRITICS_PATTERN.replace(
        Normalizer.normalize(this, Normalizer.Form.NFD),
        ""
    )
}

fun emphasizedText(string: String): Spannable {
    return buildEmphasizedText(string)
}

fun withUnderlinedPrefix(string: String): Spannable {
    val context = getAppContext()
    val text = buildEmphasizedText(context.getString(StringIds.authorsPrefix) + string, noColor = true)
    // The underline starts at the prefix length, so it covers the given string but not the prefix.
    text.setSpan(UnderlineSpan(), context.getString(StringIds.authorsPrefix).length, text.length, 0)
    return text
}

fun buildEmphasizedText(string: String, noColor: Boolean = false): Spannable {
    // The colour is read once per call. The font is looked up again for each <em> pair, and when
    // it is missing only the colour span is added.
    val linkColor = ContextCompat.getColor(getAppContext(), ColorIds.emphasis)

    return SpannableStringBuilder(string).applySpansBetweenTags("<em>", "</em>") {
        val list = mutableListOf<Pair<Any, Int>>()

        ResourcesCompat.getFont(getAppContext(), FontIds.emphasis)?.let {
            list.add(CustomTypefaceSpan("", it) to Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        if (!noColor) {
            list.add(ForegroundColorSpan(linkColor) to Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        list
    }
}

fun List<TextContent>.firstImageHref(): String? = this
    .firstOrNull { it.contentType?.startsWith("image/") == true }
    ?.href

fun List<TextContent>.linkifyContent(context: Context): CharSequence {
    return SpannableStringBuilder().apply {
        this@linkifyContent.forEach {
            // The offset is taken before appending, so the span covers exactly this item's text.
            // Only items with a user id, link or email become clickable.
            val spanIdx = length
            append(it.text)
            if (it.userId != null || it.href != null || it.email != null) {
                setSpan(
                    ClickableContentSpan(context, it),
                    spanIdx,
                    length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
    }
}

fun formatAuthors(
    context: Context,
    authors: List<Author>?,
    clickable: Boolean = true,
    showRoles: Boolean = false
): CharSequence {
    return if (authors?.any() == true) {
        val ssb = SpannableStringBuilder()
        authors.forEach { author ->
            if (ssb.any()) ssb.append(", ")

            // Names are joined with ", ", which is added whenever the builder already holds text.
            // A role starting with 'E' wraps the name in the authorNameRoleE string.
            val startIndex = ssb.length
            ssb.append(
                if (author.role?.startsWith('E') == true)
                    context.getString(StringIds.authorNameRoleE, author.name)
                else
                    author.name
            )

            // The clickable range covers only the name, because the role suffix is appended after
            // it.
            if (clickable) {
                ssb.setSpan(
                    object : ClickableSpan() {
                        override fun onClick(view: View) {
                            context.openAuthor(author.id)
                        }

                        override fun updateDrawState(ds: TextPaint) {
                            ds.isUnderlineText = true
                        }
                    },
                    startIndex,
                    ssb.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            if (showRoles && author.role?.isBlank() == false) {
                // The resource is looked up by a name built from the lowercased role, so role "ED"
                // looks for "author_role_ed". A null result adds no suffix.
                val roleStringResId = context.getStringResourceByName(
                    "author_role_${author.role?.lowercase(Locale.US)}"
                )
                if (roleStringResId != null) {
                    ssb.append(" (").append(roleStringResId).append(')')
                }
            }
        }
        // The prefix is inserted last, and insert shifts the existing spans so they still cover
        // the names.
        ssb.insert(0, context.getString(StringIds.authorsPrefix))
    } else {
        ""
    }
}

fun formatTeachers(context: Context, teachers: List<User>?): CharSequence {
    return if (teachers.isNullOrEmpty()) {
        ""
    } else {
        var prefix = getAppContext().resources.getQuantityString(PluralIds.teacher, teachers.size)
        val positions = mutableListOf<Pair<Int, Int>>()
        var currentPosition = prefix.length
        teachers.forEachIndexed { index, teacher ->
            prefix += teacher.name
            val teacherLength = teacher.name.toString().length
            positions.add(currentPosition to (currentPosition + teacherLength))
            if (index != teachers.size - 1) {
                prefix += ", "
            }
            // Name ranges are tracked by hand, adding 2 for each ", ". With a 9-character prefix,
            // "Ann" and "Bo" cover 9..12 and 14..16.
            currentPosition += teacherLength + 2
        }
        val fullText = SpannableString(prefix)
        positions.forEachIndexed { index, (start, end) ->
            fullText.setSpan(object : ClickableSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    ds.isUnderlineText = true
                }

                override fun onClick(widget: View) {
                    // Each span opens the teacher at its own index in the list.
                    context.openUser(teachers[index].id)
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        fullText
    }
}

fun formatDuration(
    resources: Resources,
    value: Long,
    unit: TimeUnit = TimeUnit.SECONDS
): String {
    val builder = StringBuilder()
    // Holds the remaining value in the given unit, and each part below subtracts what it has
    // written.
    var valueInSeconds = value

    if (valueInSeconds < 0) {
        builder.append('-')
        valueInSeconds = -valueInSeconds
    }

    // Days, hours, minutes and seconds are each written only when at least 1, separated by spaces.
    // For example, 90061 seconds gives 1 day, 1 hour, 1 minute and 1 second, while 0 gives an
    // empty string.
    val days = unit.toDays(valueInSeconds)
    if (days >= 1) {
        builder.append(resources.getQuantityString(PluralIds.days, days.toInt(), days.toInt()))
        // convert turns the whole days back into the input unit before they are subtracted.
        valueInSeconds -= unit.convert(days, TimeUnit.DAYS)
    }

    val hours = unit.toHours(valueInSeconds)
    if (hours >= 1) {
        if (builder.any()) {
            builder.append(' ')
        }
        builder.append(resources.getQuantityString(PluralIds.hours, hours.toInt(), hours.toInt()))
        valueInSeconds -= unit.convert(hours, TimeUnit.HOURS)
    }

    val minutes = unit.toMinutes(valueInSeconds)
    if (minutes >= 1) {
        if (builder.any()) {
            builder.append(' ')
        }
        builder.append(resources.getQuantityString(PluralIds.minutes, minutes.toInt(), minutes.toInt()))
        valueInSeconds -= unit.convert(minutes, TimeUnit.MINUTES)
    }

    // Anything below one second is dropped.
    val seconds = unit.toSeconds(valueInSeconds)
    if (seconds >= 1) {
        if (builder.any()) {
            builder.append(' ')
        }
        builder.append(resources.getQuantityString(PluralIds.seconds, seconds.toInt(), seconds.toInt()))
    }

    return builder.toString()
}

fun toMentionSpanned(string: String): Spanned {
    // buildEmphasizedText styles only <em> ranges, so a name without tags gets no spans.
    return buildEmphasizedText("@$string")
}
