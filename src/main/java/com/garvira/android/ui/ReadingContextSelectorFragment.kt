/*
 * Shows a form's reading contexts as radio rows, lets the reader pick one, reports the pick
 * through onSelected and then closes. The constructor packs mode, form id, preselection and the
 * two dismiss flags into the arguments bundle, and every later step reads them back from there.
 * onStart asks the store for the form's contexts. The fragment's own props drive render, which may
 * close the sheet early. The inner controller maps the same state to schools, courses and groups
 * and rebuilds the list. onDismissed reports the preselected context only when no row was clicked.
 */
package com.garvira.android.ui

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import app.auth.AppConfig
import com.garvira.android.R
import com.garvira.android.components.CellData
import com.garvira.android.components.HeaderCell
import com.garvira.android.components.KeyedLargeSectionModel
import com.garvira.android.components.KeyedSmallSectionModel
import com.garvira.android.components.OsCellCheckbox
import com.garvira.android.components.SpacerCell
import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.configurePeekHeight
import com.garvira.android.extensions.readFormId
import com.garvira.android.extensions.writeFormId
import com.garvira.android.extensions.putReadingContext
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Course
import com.garvira.android.models.Group
import com.garvira.android.models.ReadingContext
import com.garvira.android.models.School
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.gson.reflect.TypeToken
import java.util.Locale

/**
 * The no-argument primary constructor lets the system re-create the fragment; the callback fields
 * are not restored in that case, only the arguments bundle.
 */
class ReadingContextSelectorFragment() : BaseStateFragment<ReadingContextSelectorFragment.Props>() {
  enum class Mode {
    ANNOTATION,
    QUOTE,
    READER
  }

  /**
   * Created in onViewCreated and cleared in onDestroyView, so it is null whenever the fragment has
   * no view.
   */
  private var epoxyController: EpoxyController? = null
  /**
   * Set by the caller after construction and invoked once per row click, before the sheet is
   * dismissed.
   */
  var onSelected: ((ReadingContext) -> Unit)? = null
  var onDismissed: ((ReadingContext?) -> Unit)? = null

  /**
   * The secondary constructor only writes into arguments, so a re-created instance built with the
   * empty constructor still reads the same values.
   */
  @SuppressLint("ValidFragment")
  constructor(
      mode: Mode,
      formId: String,
      selectedReadingContext: ReadingContext? = null,
      dismissOnSingleCourse: Boolean = false,
      dismissOnOnlyMe: Boolean = false
  )
      : this() {
    // Each value is stored under its own key, and the matching read function below uses the same
    // key.
    val bundle = Bundle()
    writeMode(bundle, mode)
    bundle.writeFormId(formId)
    writeSelectedReadingContext(bundle, selectedReadingContext)
    writeDismissOnSingleCourse(bundle, dismissOnSingleCourse)
    writeDismissOnOnlyMe(bundle, dismissOnOnlyMe)
    arguments = bundle
  }

  /**
   * A missing key reads as false, which disables the early dismissal in render.
   */
  private fun readDismissOnOnlyMe(bundle: Bundle): Boolean {
    return bundle.getBoolean("dismiss_on_only_me", false)
  }
  private fun readDismissOnSingleCourse(bundle: Bundle): Boolean {
    return bundle.getBoolean("dismiss_on_single_course", false)
  }
  /**
   * Throws IllegalStateException when arguments are absent or hold no Mode under "mode".
   */
  private fun requireMode(): ReadingContextSelectorFragment.Mode {
    return checkNotNull(arguments?.let { readMode(it) })
  }
  private fun readMode(bundle: Bundle): ReadingContextSelectorFragment.Mode? {
    return bundle.getSerializable("mode") as? Mode
  }
  /**
   * The write side stores the context as a string through putReadingContext; here it is parsed
   * back with Gson, and an absent key yields null.
   */
  private fun readSelectedReadingContext(bundle: Bundle): ReadingContext? {
    val string: String? = bundle.getString("selected_reading_context", null)
    return string?.let { AppConfig.gson.create().fromJson<ReadingContext>(string, object : TypeToken<ReadingContext>() {}.type) }
  }
  private fun writeDismissOnOnlyMe(bundle: Bundle, value: Boolean) {
    bundle.putBoolean("dismiss_on_only_me", value)
  }
  private fun writeDismissOnSingleCourse(bundle: Bundle, value: Boolean) {
    bundle.putBoolean("dismiss_on_single_course", value)
  }
  private fun writeMode(bundle: Bundle, value: ReadingContextSelectorFragment.Mode) {
    bundle.putSerializable("mode", value)
  }
  private fun writeSelectedReadingContext(bundle: Bundle, value: ReadingContext?) {
    bundle.putReadingContext("selected_reading_context", value)
  }

  /**
   * Only the bottom sheet inside the dialog is touched; landscape gets a fixed peek height, and
   * every other orientation gets -1, which BottomSheetBehavior treats as an automatic peek height.
   */
  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    val bottomSheet: FrameLayout? = dialog?.findViewById(com.google.android.material.R.id.design_bottom_sheet)
    bottomSheet?.let {
      BottomSheetBehavior.from(it).peekHeight = if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) it.resources.getDimensionPixelSize(R.dimen.bottom_sheet_peek_height_landscape) else -1
    }
  }

  /**
   * The first peek height comes from configurePeekHeight; later orientation changes are handled in
   * onConfigurationChanged.
   */
  override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
    val dialog = super.onCreateDialog(savedInstanceState)
    dialog.configurePeekHeight()
    return dialog
  }

  override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
    return inflater.inflate(R.layout.fragment_bottom_sheet_list, container, false)
  }

  /**
   * After this, onDismiss sees a null controller and reports null.
   */
  override fun onDestroyView() {
    epoxyController = null
    super.onDestroyView()
  }

  override fun onDismiss(dialog: DialogInterface) {
    super.onDismiss(dialog)
    // The preselected context is only reported when the user did not pick one
    onDismissed?.invoke(if (epoxyController?.hasBeenClicked != true) epoxyController?.selectedReadingContext else null)
  }

  /**
   * Runs on every start, so the form's contexts are requested again each time the sheet becomes
   * visible; both mapStateToProps functions read the result from state.forms.readingContexts by
   * form id.
   */
  override fun onStart() {
    super.onStart()
    arguments?.readFormId()
        ?.let { store.dispatch(FormsRequests.FetchReadingContexts(it)) }
  }

  override fun onViewCreated(view: View, bundle: Bundle?) {
    super.onViewCreated(view, bundle)
    // A selector that the system re-creates has lost its caller's callback, so it closes rather
    // than drop the reader's choice.
    if (onSelected == null) dismissAllowingStateLoss()
    // Setup still runs after a dismissAllowingStateLoss call above.
    epoxyController = EpoxyController()
    view.findViewById<RecyclerView>(R.id.list_view).adapter = epoxyController?.adapter
    epoxyController?.requestModelBuild()
    // Without an item animator, rebuilding the list after a radio toggle does not animate the
    // rows.
    view.findViewById<RecyclerView>(R.id.list_view).itemAnimator = null
  }

  /**
   * Holds only the form's context list, which render needs for its single-entry check.
   */
  override fun mapStateToProps(state: AppState): ReadingContextSelectorFragment.Props {
    return Props.Companion.createProps(state, formId = arguments?.readFormId())
  }
  /**
   * Returns unless at least one dismiss flag is set; either flag enables the check for both a
   * single Course and a single Me.
   */
  override fun render(props: ReadingContextSelectorFragment.Props, oldProps: ReadingContextSelectorFragment.Props?) {
    (arguments?.let { readDismissOnSingleCourse(it) } == true || arguments?.let { readDismissOnOnlyMe(it) } == true)
        .takeIf { it }
        ?: return
    // Closes only when the list holds exactly one context and it is a Course or Me; a single
    // School or Group, or a list not yet fetched (null), keeps the sheet open.
    props
        .formReadingContexts
        ?.takeIf { it.size == 1 }
        ?.takeIf { it.any { it is ReadingContext.Course || it is ReadingContext.Me } }
        ?.let { dismissAllowingStateLoss() }
  }

  private inner class EpoxyController
  : BaseConnectedEpoxyController<EpoxyControllerProps>(this@ReadingContextSelectorFragment) {
    // Set only by a row click, and read by onDismiss to choose between the preselection and null.
    var hasBeenClicked = false
      private set
    // Recomputed on each buildModels and compared against each row to decide which radio is
    // checked.
    var selectedReadingContext: ReadingContext? = null
      private set

    // The flag is set before dismiss, so the onDismiss it triggers passes null instead of the
    // preselection.
    fun onReadingContextClicked(readingContext: ReadingContext) {
      hasBeenClicked = true
      onSelected?.invoke(readingContext)
      this@ReadingContextSelectorFragment.dismiss()
    }

    // Rows are added in a fixed order: title, optional help, contexts with a privacy value,
    // groups, each school with its courses, then courses outside those schools.
    override fun buildModels() {
      val readingContexts = props.readingContexts ?: emptyList()
      // Fallback chain, for example: with no preselection in arguments and a reader context of
      // null, ReadingContext.Me is treated as selected.
      selectedReadingContext = this@ReadingContextSelectorFragment.arguments?.let { readSelectedReadingContext(it) }
          ?: props.readerReadingContext
          ?: ReadingContext.Me

      // Schools are ordered by name; compareBy puts a null name (school missing from
      // props.schools) first, though such schools are not drawn.
      val schoolContexts = readingContexts
          .filterIsInstance<ReadingContext.School>()
          .sortedWith(compareBy<ReadingContext.School> { props.schools?.get(it)?.name })
      // Courses keep the order of the form's list.
      val courseContexts = readingContexts
          .filterIsInstance<ReadingContext.Course>()

      SpacerCell("TitleSpacer", 16f).addTo(this)
      // The header text depends on the mode, and the when covers all three modes.
      val headerName: Int = when (requireMode()) {
        ReadingContextSelectorFragment.Mode.ANNOTATION -> R.string.prompt_share_my_annotations
        ReadingContextSelectorFragment.Mode.QUOTE -> R.string.prompt_share_my_quote
        ReadingContextSelectorFragment.Mode.READER -> R.string.prompt_share_my_reading
      }
      HeaderCell(
          "Title",
          CellData(
              textResId = headerName,
              textColorResId = R.color.text_primary
          )
      ).addTo(this)
      // Only READER mode gets the extra help text.
      if (requireMode() == ReadingContextSelectorFragment.Mode.READER) {
        SpacerCell("HelpSpacer", 8f).addTo(this)
        KeyedSmallSectionModel(
            "Help",
            CellData(
                textResId = R.string.help_share_my_reading,
                textColorResId = R.color.light_gray
            )
        ).addTo(this)
      }
      // The spacer is added only when at least one context has a privacy value; missing label or
      // icon falls back to 0.
      readingContexts
          .filter { it.privacyValue != null }
          .also {
            if (it.isNotEmpty()) {
              SpacerCell("PrivaceValuesSpacer", 16f).addTo(this)
            }
          }
          .forEach { readingContext: ReadingContext ->
            OsCellCheckbox.OsCellCheckboxModel(
                OsCellCheckbox.CellCheckboxConfig(
                    style = OsCellCheckbox.CheckboxStyle.RADIO,
                    textRes = readingContext.privacyValue?.labelId ?: 0,
                    iconRes = readingContext.privacyValue?.icon ?: 0,
                    checked = selectedReadingContext == readingContext
                ).apply {
                  onClick = { cell ->
                    cell.setChecked(true)
                    onReadingContextClicked(readingContext)
                  }
                }
            ).addTo(this)
          }
      // The map comes from toMap on a list, so groups appear in the form's list order; groups
      // absent from the store have no entry and no row.
      props.readingGroups?.forEach { (readingContext, group) ->
        OsCellCheckbox.OsCellCheckboxModel(
            OsCellCheckbox.CellCheckboxConfig(
                style = OsCellCheckbox.CheckboxStyle.RADIO,
                name = group.name,
                imageUrl = group.imageUrlOrDefault,
                roundedImage = false,
                checked = selectedReadingContext == readingContext
            ).apply {
              onClick = { cell ->
                cell.setChecked(true)
                onReadingContextClicked(readingContext)
              }
            }
        ).addTo(this)
      }
      // A school context whose School is not in props.schools is skipped together with its nested
      // courses.
      schoolContexts
          .forEach { schoolContext ->
            props.schools?.get(schoolContext)?.let { school ->
              SpacerCell("SchoolSpacer" + school.id, 32f).addTo(this)
              // The school id is part of each model key, so the spacer, title and row stay
              // distinct across schools.
              KeyedLargeSectionModel(
                  "SchoolName" + school.id,
                  CellData(
                      text = school.name.uppercase(Locale.getDefault()),
                      textColorResId = R.color.light_gray
                  )
              ).addTo(this)
              OsCellCheckbox.OsCellCheckboxModel(
                  OsCellCheckbox.CellCheckboxConfig(
                      style = OsCellCheckbox.CheckboxStyle.RADIO,
                      textRes = R.string.text_share_with_teachers,
                      imageUrl = school.imageUrlOrDefault,
                      roundedImage = false,
                      checked = selectedReadingContext == schoolContext
                  ).apply {
                    // The click does nothing while the school has no id.
                    onClick = { cell ->
                      school.id?.let {
                        cell.setChecked(true)
                        onReadingContextClicked(schoolContext)
                      }
                    }
                  }
              ).addTo(this)
              // A course is nested here when its school id equals this school context's schoolId.
              courseContexts
                  .filter { courseContext ->
                    props.courses?.get(courseContext)?.school?.id == schoolContext.schoolId
                  }
                  .forEach { courseContext ->
                    props.courses?.get(courseContext)?.let { course ->
                      OsCellCheckbox.OsCellCheckboxModel(
                          OsCellCheckbox.CellCheckboxConfig(
                              style = OsCellCheckbox.CheckboxStyle.RADIO,
                              name = course.name,
                              imageUrl = course.imageUrlOrDefault,
                              roundedImage = false,
                              checked = selectedReadingContext == courseContext
                          ).apply {
                            onClick = { cell ->
                              cell.setChecked(true)
                              onReadingContextClicked(courseContext)
                            }
                          }
                      ).addTo(this)
                    }
                  }
            }
          }
      // Courses without a school, or whose school is not among the listed ones
      courseContexts
          .filter { courseContext ->
            val schoolId = props.courses?.get(courseContext)?.school?.id
            // For example, a course whose school id is 7 with no School context for 7, or a course
            // with no school, lands in this trailing section.
            schoolId == null || schoolContexts.none { it.schoolId == schoolId }
          }
          .also {
            // With school sections above, this group gets its own "others" title; without them,
            // only a shorter spacer separates it from earlier rows.
            if (it.isNotEmpty()) {
              if (schoolContexts.isNotEmpty()) {
                SpacerCell("SchoollessCoursesSpacer", 32f).addTo(this)
                KeyedLargeSectionModel(
                    "SchoollessCoursesTitle",
                    CellData(
                        text = getAppContext().getString(R.string.text_share_with_others).uppercase(Locale.getDefault()),
                        textColorResId = R.color.light_gray
                    )
                ).addTo(this)
              } else {
                SpacerCell("SchoollessCoursesSpacer", 16f).addTo(this)
              }
            }
          }
          .forEach { courseContext ->
            props.courses?.get(courseContext)?.let { course ->
              OsCellCheckbox.OsCellCheckboxModel(
                  OsCellCheckbox.CellCheckboxConfig(
                      style = OsCellCheckbox.CheckboxStyle.RADIO,
                      name = course.name,
                      imageUrl = course.imageUrlOrDefault,
                      roundedImage = false,
                      checked = selectedReadingContext == courseContext
                  ).apply {
                    onClick = { cell ->
                      cell.setChecked(true)
                      onReadingContextClicked(courseContext)
                    }
                  }
              ).addTo(this)
            }
          }
      // Trailing space closes the list.
      SpacerCell("FooterSpacer", 24f).addTo(this)
    }

    // BaseConnectedEpoxyController
    override fun mapStateToProps(state: AppState): EpoxyControllerProps {
      // Reads the form id from the fragment's arguments, the same key the fragment's own props
      // use.
      val formId: String? = this@ReadingContextSelectorFragment.arguments?.readFormId()
      // Stays null until the fetch for this form id has stored a list.
      val readingContexts: List<ReadingContext>? = formId?.let { state.forms.readingContexts[it] }
      // Each map pairs a context with its store entity; mapNotNull drops contexts whose entity is
      // not yet in the store.
      return EpoxyControllerProps(
          readingContexts = readingContexts,
          readerReadingContext = state.reader.readingContext,
          readingGroups = readingContexts
              ?.filterIsInstance<ReadingContext.Group>()
              ?.mapNotNull { state.groups.readingGroups[it.groupId]?.let { group -> it to group } }
              ?.toMap(),
          courses = readingContexts
              ?.filterIsInstance<ReadingContext.Course>()
              ?.mapNotNull { state.courses.courses[it.courseId]?.let { course -> it to course } }
              ?.toMap(),
          schools = readingContexts
              ?.filterIsInstance<ReadingContext.School>()
              ?.mapNotNull { state.schools.schools[it.schoolId]?.let { school -> it to school } }
              ?.toMap()
      )
    }
  }

  /**
   * Built from state by createProps; a null form id or a form not yet fetched gives a null list.
   */
  data class Props(
      val formReadingContexts: List<ReadingContext>?
  ) {
    companion object Companion {
      fun createProps(state: AppState, formId: String?): ReadingContextSelectorFragment.Props {
        return Props(
            formReadingContexts = state.forms.readingContexts[formId]
        )
      }
    }
  }

  /**
   * Everything buildModels needs, with lookups already resolved from the store so the controller
   * does no state access while building rows.
   */
  data class EpoxyControllerProps(
      val readingContexts: List<ReadingContext>?,
      val readerReadingContext: ReadingContext?,
      val readingGroups: Map<ReadingContext.Group, Group>?,
      val courses: Map<ReadingContext.Course, Course>?,
      val schools: Map<ReadingContext.School, School>?
  )
}
