/*
 * Shows a congratulation dialog for reaching the daily reading goal, either for today or, when the
 * "is_from_yesterday" argument is set, for the previous day. setupAlertDialog inflates and binds
 * the layout and wires the share and disable buttons and a random quote. onStart dispatches that
 * the success was displayed and opens a store connection that maps state to props and fills the
 * date, streak and stats views. onStop terminates that connection. The binding is shared by these
 * callbacks and cleared in onDestroyView, so every access to it is a safe call.
 */
package com.garvira.android.flux.actions

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.garvira.android.R
import com.garvira.android.extensions.layoutInflater
import com.garvira.android.flux.StoreConnection
import com.garvira.android.flux.connect
import com.garvira.android.models.ReadingStatistics
import com.garvira.android.ui.base.views.StatsView
import databinding.DialogBinding
import app.formatting.parseRichText
import app.auth.RichTextSpanProvider
import java.io.File
import java.io.FileOutputStream
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

class ShowDailyReadingProgramSuccessDialogFragment :
    FeedbackAction.ShowDialog.DialogFragment() {

    override val cancelable: Boolean = true
    /**
     * Set in setupAlertDialog and cleared in onDestroyView; while it is null, every view update
     * through it does nothing.
     */
    private var binding: DialogBinding? = null
    private var connection: StoreConnection? = null

    /**
     * Recomputed from the current clock on each read; with the yesterday flag it moves back one
     * calendar day, so a read on the 5th gives the 4th at the same time of day.
     */
    val date: Date
        get() {
            val calendar = Calendar.getInstance()
            if (arguments?.getBoolean("is_from_yesterday") == true) {
                calendar.add(Calendar.DATE, -1)
            }
            return calendar.time
        }

    /**
     * Must pick the same day as date, so that the stats shown match the date label.
     */
    val statisticsKey: String
        get() {
            return if (arguments?.getBoolean("is_from_yesterday") == true) {
                ReadingStatistics.getYesterdayKey()
            } else {
                ReadingStatistics.getTodayKey()
            }
        }

    /**
     * Dropping the binding keeps the fragment from holding views after they are gone, and later
     * render callbacks then update nothing.
     */
    override fun onDestroyView() {
        binding = null
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        eventReporter.trackNamedEvent("Reading Goal Achieved")
        val isFromYesterday = arguments?.getBoolean("is_from_yesterday") == true
        // Records in the store which day's success was shown: yesterday's with a timestamp 24
        // hours before now, today's with the current time.
        store.dispatch(
            if (isFromYesterday) {
                UIActions.YesterdayDailyGoalSuccessHasBeenDisplayed(Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)))
            } else {
                UIActions.DailyGoalSuccessHasBeenDisplayed(Date())
            }
        )
        // The first lambda maps store state to props and the second renders them; the returned
        // connection is kept so onStop can terminate it.
        connection = connect(
            store,
            this,
            {
                // Reads the signed-in user's statistics under the day key; a missing user or day
                // leaves both statistics and streak null.
                val statistics =
                    it.users.statistics[it.auth.userId]?.readingStatistics?.get(
                        statisticsKey
                    )
                ShowDailyReadingProgramSuccessDialogProps(
                    statistics,
                    date,
                    statistics?.longestReadingStreak
                )
            },
            { props, _ ->
                binding?.dateText?.text = DateFormat.getDateInstance(DateFormat.MEDIUM).format(props.date.time)
                binding?.closeButton?.setOnClickListener { dismiss() }
                // The formatted resource string is parsed as rich text, so markup in it becomes
                // spans on the streak label.
                binding?.streakText?.text = resources.getString(R.string.longest_reading_streak, props.longestReadingStreak).parseRichText(
                    RichTextSpanProvider(requireContext())
                )
                // Totals pages across the day's reading entries; with no statistics the counter
                // receives null.
                binding?.pagesReadStats?.setCounterWithLabel(props.readingStatistics?.reading?.sumOf { it.pagesRead }, R.string.pages_read)
                binding?.interactionsStats?.setCounterWithLabel(props.readingStatistics?.reading?.sumOf { it.annotations + it.highlights + it.reactions }, R.string.interactions)
                // Seconds are summed as a Double and rounded to whole minutes: 150 s gives 2.5,
                // which rounds to 3, and 89 s gives about 1.48, which rounds to 1.
                val minutes =
                    props.readingStatistics?.reading?.sumOf { it.readingTimeSeconds.toDouble() }
                        ?.let { (it / 60.0).roundToInt() }
                binding?.readingTimeStats?.bind(
                    StatsView.Data(
                        labelText = getString(R.string.minutes_format, minutes),
                        labelTextResId = R.string.reading_time
                    )
                )
            }
        )
    }

    /**
     * Terminating on stop pairs with connecting in onStart, so each restart leaves only one live
     * connection.
     */
    override fun onStop() {
        super.onStop()
        connection?.terminate()
        connection = null
    }

    override fun setupAlertDialog(builder: AlertDialog.Builder) {
        // Without a context nothing is bound and the builder gets no custom view.
        val view: View = context?.layoutInflater?.inflate(R.layout.dialog_daily_goal_success, null) ?: return
        binding = DialogBinding.bind(view)
        binding?.shareButton?.setOnClickListener {
            // Only the shareRoot subview is captured, and this happens before the dialog is
            // dismissed.
            share(view.findViewById(R.id.shareRoot))
            dismiss()
        }
        // Picks one quote from the resource array at random each time the dialog is built.
        binding?.quoteText?.text = with(resources.getStringArray(R.array.quote_reading_success)) {
            get(indices.random())
        }
        binding?.disableButton?.setOnClickListener {
            eventReporter.trackNamedEvent("Disable Reading Goal Congratulations")
            // Stores the preference that this dialog should no longer be shown, then closes it.
            store.dispatch(PreferencesActions.SetCanShowDailyGoalSuccessDialog(false))
            dismiss()
        }
        builder.setView(view)
    }

    // Renders the view into a JPEG in the cache dir and opens a share chooser for it.
    private fun share(view: View) {
        val context = view.context
        // The bitmap takes the view's current laid-out size, and drawing the view onto its canvas
        // captures what is on screen.
        val bitmap =
            Bitmap.createBitmap(view.width, view.height, Bitmap.Config.RGB_565)
        val shareCard = Canvas(bitmap)
        view.draw(shareCard)

        try {
            // Cards go in a daily_goal folder in the cache, and createTempFile adds a unique part
            // to each name, so earlier cards are not overwritten.
            val cachePath = File(context.cacheDir, "daily_goal")
            if (!cachePath.exists()) {
                cachePath.mkdirs()
            }
            val imagePath = File.createTempFile("card", ".jpg", cachePath)
            FileOutputStream(imagePath).use { stream ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream)
            }
            // The authority must match a FileProvider declared for this package that exposes this
            // folder; otherwise getUriForFile throws and the catch below logs it.
            val imageUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", imagePath)

            Intent().apply {
                action = Intent.ACTION_SEND
                putExtra(Intent.EXTRA_STREAM, imageUri)
                // Lets the receiving app read the content URI.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                type = "image/jpeg"
                activity?.startActivity(Intent.createChooser(this, "Share"))
            }
            eventReporter.trackNamedEvent("Share Reading Goal")
        } catch (exception: Exception) {
            // Any failure while writing or sharing is logged instead of thrown, and the share
            // event is then not tracked.
            eventReporter.logError("daily goal success share failure", exception)
        }
    }
}
