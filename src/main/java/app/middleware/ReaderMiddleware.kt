/*
 * Reacts to reader, audio and auth actions by dispatching follow-up actions before each action
 * reaches the reducers. Opening the reader clears audio and picks a reading context if none was
 * given. Setting a context may warn about an archived course, and selections clear audio unless
 * recording. Pings are archived locally and queued offline, and logging in refetches the open
 * form. Every getState() here sees the store before the current action is reduced.
 */
package app.middleware

import app.resources.StringIds
import com.garvira.android.flux.actions.AudioActions
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.actions.ReaderActions
import com.garvira.android.flux.requests.DictionaryRequests
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.requests.SegmentationsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingContext
import com.garvira.android.flux.actions.OfflineActions
import com.garvira.android.models.EpochTimestamp
import com.garvira.android.models.ReaderPing
import tw.geothings.rekotlin.Middleware

val readerMiddleware: Middleware<AppState> = { dispatch, getState ->
  { next ->
    { action ->
      if (action is ReaderActions.Open) {
        val state = getState()

        dispatch(AudioActions.ClearAudioContent())

        // The group is preferred over the course: with group 5 and course 9 the context becomes
        // Group(5); with neither, no context is set.
        if (action.readingContext == null) {
          val currentGroupId = state?.ui?.currentGroupId

          if (currentGroupId != null) {
            dispatch(ReaderActions.SetReadingContext(ReadingContext.Group(currentGroupId)))
          } else {
            val currentCourseId = state?.ui?.currentCourseId

            if (currentCourseId != null) {
              dispatch(ReadingContext.Course(currentCourseId).let {
                ReaderActions.SetReadingContext(it)
              })
            }
          }
        }
      } else if (action is ReaderActions.SetReadingContext) {
        // Warns the user when an archived course has been accessed.
        val state = getState()

        // A missing course, or one whose archived flag is false or null, shows no toast.
        val course = state?.courses?.courses?.get(action.readingContext.courseId)

        if (course?.archived == true) {
          dispatch(
            FeedbackAction.ShowToast(
              null, StringIds.LIBRARY_ERROR_NOTIFICATION_COURSE_ALREADY_ARCHIVED))
        }
      } else if (action is ReaderActions.Close) {
        // Closing offers the rate-us dialog and drops any loaded audio.
        dispatch(FeedbackAction.ShowRateUsDialog)
        dispatch(AudioActions.ClearAudioContent())
      } else if (action is ReaderActions.SetTranslationKey) {
        // Each new translation key starts a dictionary lookup carrying the action's posting
        // context.
        dispatch(
          DictionaryRequests.Translate(
            action.translationKey, action.postingContext))
      } else if (action is ReaderActions.SetSelection) {
        val state = getState()

        // A null state at any step counts as not recording, so audio is cleared.
        if (state?.audioContent?.audioContent?.state?.isRecordActive != true) {
          dispatch(AudioActions.ClearAudioContent())
        }
      } else if (action is ReaderActions.DeselectAll) {
        val state = getState()

        if (state?.audioContent?.audioContent?.state?.isRecordActive != true) {
          dispatch(AudioActions.ClearAudioContent())
        }
      } else if (action is ReaderActions.CreateAndPostCurrentPing) {
        // The ping is kept as the segmentation's last place and queued for the server (not while
        // impersonating a user), in the session and reading context of the open form.
        val reader = getState()?.reader
        // Both ids must be present; otherwise the ping is neither archived nor sent.
        val formId = reader?.formId
        val segmentationId = reader?.segmentationId
        if (formId != null && segmentationId != null) {
          // The ping pairs the action's sentence id with the current time.
          val ping = ReaderPing(action.sentenceId, EpochTimestamp.now)
          dispatch(ReaderActions.ArchivePing(segmentationId, ping))
          // State is read again here, after ArchivePing was dispatched.
          if (getState()?.auth?.suId == null) {
            dispatch(OfflineActions.Enqueue(SegmentationsRequests.PostReaderPing.Params(
              formId, segmentationId, ping, reader.sessionIdentifier, reader.readingContext)))
          }
        }
      } else if (action is AudioActions.SetAudioContent) {
        // Hide the chrome.
        dispatch(ReaderActions.HideChrome())
      } else if (action is AuthActions.SetAuth) {
        val state = getState()

        // The form id is taken from the reader state before this auth result is reduced.
        val formId = state?.reader?.formId

        // Fetches the open form's data once the user is authenticated.
        if (action.result != null && formId != null) {
          // Both fetches are skipped when the auth result is null or no form is open.
          dispatch(FormsRequests.Fetch(formId, true))
          dispatch(SegmentationsRequests.Fetch(formId, true))
        }
      }

      next(action)
    }
  }
}
