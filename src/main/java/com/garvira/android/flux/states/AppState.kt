package com.garvira.android.flux.states

import com.garvira.android.models.ReadingStatistics
import com.garvira.android.models.User
import java.util.Calendar
import tw.geothings.rekotlin.StateType

/** The whole app's state, one slice a field; the reducers in app/reducers make each new one. */
data class AppState(
    val auth: AuthState = AuthState(),
    val users: UsersState = UsersState(),
    val forms: FormsState = FormsState(),
    val reader: ReaderState = ReaderState(),
    val books: BooksState = BooksState(),
    val courses: CoursesState = CoursesState(),
    val audioBookPlayer: AudioBookPlayerState = AudioBookPlayerState(),
    val search: SearchState = SearchState(),
    val ui: UIState = UIState(),
    val schools: SchoolState = SchoolState(),
    val groups: GroupsState = GroupsState(),
    val shelves: ShelvesState = ShelvesState(),
    val reactions: ReactionsState = ReactionsState(),
    val quotes: QuotesState = QuotesState(),
    val annotations: AnnotationsState = AnnotationsState(),
    val authors: AuthorsState = AuthorsState(),
    val feeds: FeedsState = FeedsState(),
    val explore: ExploreState = ExploreState(),
    val dictionary: DictionaryState = DictionaryState(),
    val comments: CommentState = CommentState(),
    val segmentations: SegmentationsState = SegmentationsState(),
    val readAlouds: ReadAloudsState = ReadAloudsState(),
    val audioContent: AudioContentState = AudioContentState(),
    val readingActivities: ReadingActivitiesState = ReadingActivitiesState(),
    val preferences: PreferencesState = PreferencesState(),
    val bookmarks: BookmarksState = BookmarksState(),
    val offline: OfflineState = OfflineState(),
    val notifications: NotificationsState = NotificationsState(),
) : StateType {

    /** What the reader session's timing event carries: the form open. */
    val readerEventMetadata: Map<String, String>?
        get() = reader.formId?.let { mapOf("form" to it) }

    val currentUser: User?
        get() = auth.id?.let { users.objects[it] }

    /**
     * What is written to disk: the state without what only lives as long as the process (the
     * activity and the recording) and without the action to resume after sign-in, which Gson could
     * not read back.
     */
    val pruned: AppState
        get() = copy(
            auth = auth.copy(continuationAction = null),
            ui = ui.copy(currentActivity = null),
            audioContent = AudioContentState(),
        )

    /**
     * The asset ids of a segmentation the user can read in order: the whole spine with access to
     * the form, else the sample's; null while the segmentation is not loaded.
     */
    fun getSpine(formId: String?, segmentationId: String?): List<String>? {
        val segmentation = segmentations.objects[segmentationId] ?: return null
        val form = forms.objects[formId]
        return if (form != null && !form.access) segmentation.sampleSpine ?: segmentation.spine else segmentation.spine
    }

    /**
     * Whether every asset the user can read of each segmentation downloaded for the form is on the
     * device; null when nothing of it is downloaded, false while a segmentation is not loaded.
     */
    fun isFormFullyDownloaded(formId: String?): Boolean? {
        val downloadState = forms.downloadStates[formId ?: return null] ?: return null
        if (downloadState.assets.isEmpty()) return false
        return downloadState.assets.all { (segmentationId, assets) ->
            getSpine(formId, segmentationId)?.let { assets.containsAll(it) } == true
        }
    }

    /** Today's page goal is reached and its dialog was not shown yet today. */
    fun shouldShowDailyGoalSuccess(): Boolean =
        isDailyGoalReached(ReadingStatistics.getTodayKey()) && !isSameDay(ui.latestDailyGoalSuccess, 0)

    /** Yesterday's page goal was reached and its dialog was not shown for yesterday. */
    fun shouldShowDailyGoalSuccessFromYesterday(): Boolean =
        isDailyGoalReached(ReadingStatistics.getYesterdayKey()) && !isSameDay(ui.yesterdayDailyGoalSuccess, -1)

    private fun isDailyGoalReached(dayKey: String): Boolean {
        val goal = currentUser?.readingObjectives?.pageCount ?: return false
        val pagesRead = users.statistics[auth.id]?.readingStatistics?.get(dayKey)?.reading?.sumOf { it.pagesRead }
        return pagesRead != null && pagesRead >= goal
    }

    private fun isSameDay(epochMillis: Long?, daysFromToday: Int): Boolean {
        if (epochMillis == null || epochMillis == 0L) return false
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, daysFromToday) }
        val shown = Calendar.getInstance().apply { timeInMillis = epochMillis }
        return day.get(Calendar.YEAR) == shown.get(Calendar.YEAR) && day.get(Calendar.DAY_OF_YEAR) == shown.get(Calendar.DAY_OF_YEAR)
    }
}
