/*
 * Shows a bottom-sheet list of reading-activity sort and filter options, rebuilt with Epoxy each
 * time a choice changes. onViewCreated picks one of three controllers by the kind of
 * readingActivitySource. Each controller calls buildFilterModels for the shared sort, color,
 * annotation-kind and type rows, and the course and user controllers add course, group, teacher or
 * student cards drawn from AppState. Handlers replace readingActivityParams with an updated copy,
 * and most then request a model build so every row reads its checked state from the new params.
 */
package com.garvira.android.features.readingactivity

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LifecycleOwner
import androidx.paging.DataSource
import androidx.recyclerview.widget.RecyclerView
import app.auth.AppConfig
import app.resources.PluralIds
import app.resources.ResourceIds
import app.resources.StringIds
import app.resources.ViewIds
import com.airbnb.epoxy.EpoxyController
import com.airbnb.epoxy.EpoxyModel
import com.airbnb.epoxy.EpoxyModelGroup
import com.garvira.android.components.CourseCard
import com.garvira.android.components.GroupItemView
import com.garvira.android.components.LargeSectionView.LargeSectionData
import com.garvira.android.components.LargeSectionView.LargeSectionModel
import com.garvira.android.components.OsCellCheckbox
import com.garvira.android.components.OsCellCheckbox.CellCheckboxConfig
import com.garvira.android.components.OsCellCheckbox.OsCellCheckboxModel
import com.garvira.android.components.ProfileCard
import com.garvira.android.components.SectionMedium.SectionMediumData
import com.garvira.android.components.SectionMedium.SectionMediumModel
import com.garvira.android.components.SpacerCell
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Course
import com.garvira.android.models.Group
import com.garvira.android.models.ReadingActivityFilter
import com.garvira.android.models.ReadingActivityParams
import com.garvira.android.models.ReadingActivitySortKey
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.models.User
import com.garvira.android.models.addOrRemoveAllColors
import com.garvira.android.models.addOrRemoveAllKinds
import com.garvira.android.models.addOrRemoveColorFilters
import com.garvira.android.models.addOrRemoveCourseFilters
import com.garvira.android.models.addOrRemoveGroupsFilters
import com.garvira.android.models.addOrRemoveKind
import com.garvira.android.models.addOrRemoveStudentFilters
import com.garvira.android.models.addOrRemoveTeacherFilters
import com.garvira.android.models.addOrRemoveTypeFilters
import com.garvira.android.ui.base.BaseConnectedEpoxyController
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.PagedListings

class FilterBottomSheetDialogFragment() : ReadingActivityBottomSheetDialogFragment() {

  /**
   * Delegates to the no-argument constructor, then stores the params that onViewCreated and every
   * controller read.
   */
  constructor(readingActivityParams: ReadingActivityParams) : this() {
    this.readingActivityParams = readingActivityParams
  }

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(ResourceIds.fragment_reading_activity_bottom_sheet_list, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // The when is used as an expression without an else, so it must cover every
    // ReadingActivitySource kind. Course shows the course roster, User shows a paged course list
    // plus groups, and Form shows only the filter rows.
    val controller: EpoxyController = when (readingActivityParams.readingActivitySource) {
      is ReadingActivitySource.Course ->
        CourseEpoxyController(view.context, this@FilterBottomSheetDialogFragment)
      is ReadingActivitySource.User ->
        UserEpoxyController(view.context, this@FilterBottomSheetDialogFragment)
      is ReadingActivitySource.Form -> FormEpoxyController(view.context)
    }
    // The adapter is attached before the first build, so the models from that build go straight
    // into the list.
    view.findViewById<RecyclerView>(ViewIds.reading_activity_bottom_sheet_list).adapter = controller.adapter
    controller.requestModelBuild()

    // remove item animations on the list
    view.findViewById<RecyclerView>(ViewIds.reading_activity_bottom_sheet_list).itemAnimator = null
  }

  /**
   * Adds the shared sort and filter rows to whichever controller is building, reading checked
   * states from readingActivityParams. Each controller calls it from inside its own build. The
   * handlers therefore capture that controller and rebuild it after changing the params.
   */
  private fun buildFilterModels(controller: EpoxyController, context: Context) {
    // Every row here uses RADIO style, including the multi-select filters. Only the sort handler
    // limits the choice to one, because it writes a single sortKey.
    val checkboxStyle = OsCellCheckbox.CheckboxStyle.RADIO
    // contains below matches these objects against readingActivityParams.colors. A color only
    // shows as checked when an equal Color is already in the params.
    val colorOptions = listOf(
      ReadingActivityFilter.Color("yellow", context.getString(StringIds.yellow)),
      ReadingActivityFilter.Color("red", context.getString(StringIds.red)),
      ReadingActivityFilter.Color("green", context.getString(StringIds.green)),
      ReadingActivityFilter.Color("blue", context.getString(StringIds.blue))
    )
    val annotationOptions = listOf(
      ReadingActivityFilter.AnnotationKind("audio", context.getString(StringIds.audio)),
      ReadingActivityFilter.AnnotationKind("text", context.getString(StringIds.text))
    )

    /** Sort section. */
    LargeSectionModel(
        LargeSectionData(
            titleResId = StringIds.sort_title
        )
    ).addTo(controller)
    // One sort row per key, in this fixed order.
    listOf(ReadingActivitySortKey.FORM, ReadingActivitySortKey.LATEST, ReadingActivitySortKey.POPULARITY).forEach { tab ->
      val isSelected = readingActivityParams.sortKey == tab
      OsCellCheckboxModel(
          CellCheckboxConfig(
              style = checkboxStyle,
              name = context.getString(tab.nameResId),
              checked = isSelected
          ).apply {
            // Only a check changes anything; unchecking a row leaves the params as they are.
            // sortKey holds one value, so checking a row replaces the previous choice.
            onCheckedChange = { cell ->
              if (cell.isChecked()) {
                readingActivityParams = readingActivityParams.copy(sortKey = tab)
                controller.requestModelBuild()
              }
            }
          }
      ).apply {
        // The id joins the key name and its checked state. If LATEST is selected, its id ends in
        // "true"; after FORM is picked it ends in "false". Epoxy then sees a different model
        // rather than an update to the same one.
        id(tab.serializedName, isSelected.toString())
      }.addTo(controller)
    }

    /** Filter section headers. */
    LargeSectionModel(
        LargeSectionData(
            titleResId = StringIds.filter_title
        )
    ).addTo(controller)
    SectionMediumModel(
        SectionMediumData(
            titleResId = StringIds.filter_subtitle
        )
    ).addTo(controller)

    /** Color section. */
    val showAllColors = readingActivityParams.colors.isNotEmpty()
    // The Highlights master row is checked when at least one color is selected. Toggling it passes
    // the full colorOptions list and the new checked state to addOrRemoveAllColors.
    OsCellCheckboxModel(
        CellCheckboxConfig(
            style = checkboxStyle,
            name = context.getString(StringIds.highlights),
            checked = showAllColors
        ).apply {
          onCheckedChange = { cell ->
            readingActivityParams = readingActivityParams.addOrRemoveAllColors(
                cell.isChecked(),
                colorOptions
            )
            controller.requestModelBuild()
          }
        }
    ).apply {
      // Including showAllColors in the id makes the master row a new model whenever it flips
      // between some colors and none.
      id(ReadingActivityFilter.Type.Highlights.toString(), showAllColors.toString())
    }.addTo(controller)
    // Per-color rows are wrapped in one group using the filter_options_group layout. Each row
    // toggles only its own color.
    EpoxyModelGroup(
        ResourceIds.filter_options_group,
        colorOptions.map { color ->
          val isSelected = readingActivityParams.colors.contains(color)
          OsCellCheckboxModel(
              CellCheckboxConfig(
                  style = checkboxStyle,
                  name = color.name,
                  checked = isSelected
              ).apply {
                onCheckedChange = { cell ->
                  readingActivityParams = readingActivityParams.addOrRemoveColorFilters(cell.isChecked(), color)
                  controller.requestModelBuild()
                }
              }
          ).apply {
            // Keyed by the displayed label plus checked state, so checking a color swaps in a new
            // model for that row.
            id(color.name, isSelected.toString())
          }
        }
    ).addTo(controller)
    /// *** end color section

    /** Annotation kinds section. */
    val showAllAnnotations = readingActivityParams.annotationKinds.isNotEmpty()
    // Checked when any annotation kind is selected. Toggling it adds or removes both
    // annotationOptions together through addOrRemoveAllKinds.
    OsCellCheckboxModel(
        CellCheckboxConfig(
            style = checkboxStyle,
            name = context.getString(StringIds.annotations),
            checked = showAllAnnotations
        ).apply {
          onCheckedChange = { cell ->
            readingActivityParams = readingActivityParams.addOrRemoveAllKinds(
                cell.isChecked(),
                annotationOptions
            )
            controller.requestModelBuild()
          }
        }
    ).apply {
      id(ReadingActivityFilter.Type.Annotations.toString(), showAllAnnotations.toString())
    }.addTo(controller)
    // Per-kind rows, grouped with the same layout as the colors. Each row toggles one
    // AnnotationKind in readingActivityParams.annotationKinds.
    EpoxyModelGroup(
        ResourceIds.filter_options_group,
        annotationOptions.map { kind ->
          val isSelected = readingActivityParams.annotationKinds.contains(kind)
          OsCellCheckboxModel(
              CellCheckboxConfig(
                  style = checkboxStyle,
                  name = kind.name,
                  checked = isSelected
              ).apply {
                onCheckedChange = { cell ->
                  readingActivityParams = readingActivityParams.addOrRemoveKind(cell.isChecked(), kind)
                  controller.requestModelBuild()
                }
              }
          ).apply {
            id(kind.name, isSelected.toString())
          }
        }
    ).addTo(controller)
    /** *** end annotation kinds section. */

    /** Other filters section. */
    OsCellCheckboxModel(
        CellCheckboxConfig(
            style = checkboxStyle,
            name = context.getString(StringIds.reactions),
            checked = readingActivityParams.types.contains(ReadingActivityFilter.Type.Reactions)
        ).apply {
          onCheckedChange = { cell ->
            readingActivityParams = readingActivityParams.addOrRemoveTypeFilters(
                cell.isChecked(),
                ReadingActivityFilter.Type.Reactions
            )
          }
        }
    ).apply {
      id(ReadingActivityFilter.Type.Reactions.toString())
    }.addTo(controller)
    // The read-alouds row is built only when AppConfig.isEducationPreRelease is true.
    if (AppConfig.isEducationPreRelease) {
      OsCellCheckboxModel(
          CellCheckboxConfig(
              style = checkboxStyle,
              name = context.getString(StringIds.read_alouds),
              checked = readingActivityParams.types.contains(ReadingActivityFilter.Type.ReadAlouds)
          ).apply {
            onCheckedChange = { cell ->
              readingActivityParams = readingActivityParams.addOrRemoveTypeFilters(
                  cell.isChecked(),
                  ReadingActivityFilter.Type.ReadAlouds
              )
            }
          }
      ).apply {
        id(ReadingActivityFilter.Type.ReadAlouds.toString())
      }.addTo(controller)
    }
    /** *** end other filters section. */

    SpacerCell(
        key = "Filter Spacer",
        heightDp = 16F
    ).addTo(controller)
  }

  /**
   * Pages the user's course ids, which are String items with Int keys, sorted by latest activity.
   * The filter rows are placed in the header and the user's reading groups in the footer. The cast
   * to ReadingActivitySource.User throws ClassCastException for any other source. onViewCreated
   * only builds this controller for User sources.
   */
  inner class UserEpoxyController(
    val context: Context,
    owner: LifecycleOwner
  ) : BaseConnectedPagedEpoxyController<UserProps, String>(owner) {
    override fun mapStateToProps(state: AppState) =
        UserProps.create(state, readingActivityParams.readingActivitySource as ReadingActivitySource.User)

    /**
     * The listing is built from the user id in the current params, with owner passed on as the
     * lifecycle owner.
     */
    override fun buildDataSourceFactory(): DataSource.Factory<Int, String> = PagedListings.userCourses(
            owner, (readingActivityParams.readingActivitySource as ReadingActivitySource.User).userId,
            Course.Sort.LatestActivity
        )

    override fun buildItemModel(
      currentPosition: Int,
      item: String?
    ): EpoxyModel<*> {
      // A null item, such as a placeholder if the paged list supplies them, makes require throw
      // IllegalArgumentException.
      require(item != null)
      return addCourseFilter(
          courseId = item,
          isSelected = readingActivityParams.courseIds.contains(item)
      )
    }

    private fun addCourseFilter(
      courseId: String,
      isSelected: Boolean
    ): CourseCard.CourseCardHolder {
      return CourseCard.CourseCardHolder(
          owner = owner,
          data = CourseCard.Data(courseId).apply {
            // The card reports its own course id. addOrRemoveCourseFilters toggles it in the
            // params before a forced rebuild.
            onClick = { selectedCourseId ->
              readingActivityParams = readingActivityParams.addOrRemoveCourseFilters(selectedCourseId)
              requestForcedModelBuild()
            }
          },
          isHighlighted = isSelected
      ).apply {
        // The id includes the whole params string. Any change to the params gives every course
        // card a new id, so all of them are rebuilt, not only the one clicked.
        id(courseId, readingActivityParams.toString())
      }
    }

    /**
     * Unlike addCourseFilter, which returns its model to the paging base, this adds the group card
     * straight into this controller.
     */
    private fun addGroupFilter(
      group: Group,
      isSelected: Boolean
    ) {
      GroupItemView.GroupItemModel(
          owner = owner,
          data = GroupItemView.Data(group.id).apply {
            onClick = { groupId ->
              readingActivityParams = readingActivityParams.addOrRemoveGroupsFilters(groupId)
              requestForcedModelBuild()
            }
          },
          isSelected = isSelected
      ).apply {
        id(group.id, isSelected.toString())
      }.addTo(this)
    }

    /**
     * Header order is the base headers, then the filter rows, then a course-count title. With
     * totalCount 3, the plural string for 3 courses is chosen. When totalCount is 0, no title is
     * shown.
     */
    override fun addHeaderModels(totalCount: Int) {
      super.addHeaderModels(totalCount)
      buildFilterModels(this, context)
      if (totalCount > 0) {
        SectionMediumModel(
            SectionMediumData(
                title = context.resources.getQuantityString(PluralIds.courses, totalCount)
            )
        ).addTo(this)
      }
    }

    /**
     * Group heading and group cards follow the paged courses. Nothing is added when props.groups
     * is null or empty.
     */
    override fun addFooterModels(totalCount: Int) {
      super.addFooterModels(totalCount)
      val groups = props.groups
      if (groups.isNullOrEmpty()) return
      SectionMediumModel(
          SectionMediumData(
              title = context.resources.getQuantityString(PluralIds.groups, groups.size)
          )
      ).addTo(this)
      for (group in groups) {
        addGroupFilter(
            group = group,
            isSelected = readingActivityParams.groupIds.contains(group.id)
        )
      }
    }
  }

  /**
   * Non-paged controller that lists the course's teachers and students, given as user id strings
   * from CourseProps. Clicking a card toggles that user in the teacher or student filter.
   */
  inner class CourseEpoxyController(
    val context: Context,
    owner: LifecycleOwner
  ) : BaseConnectedEpoxyController<CourseProps>(owner) {
    override fun mapStateToProps(state: AppState): CourseProps {
      return CourseProps.create(
          state,
          readingActivityParams.readingActivitySource as ReadingActivitySource.Course
      )
    }

    /**
     * Build order is the filter rows, then the teacher heading and cards, an 8dp spacer, then the
     * student heading and cards. The spacer is added even when both lists are empty.
     */
    override fun buildModels() {
      buildFilterModels(this, context)
      val teachers = props.teachers
      // Comparing with true treats a null list the same as an empty one, so no heading appears.
      if (teachers?.isNotEmpty() == true) {
        val size = teachers.size
        SectionMediumModel(
            SectionMediumData(
                title = context.resources.getQuantityString(PluralIds.teachers, size)
            )
        ).addTo(this)
      }
      teachers?.forEach { teacherId ->
        val isSelected = readingActivityParams.teacherIds.contains(teacherId)
        addUserFilter(teacherId, AccountType.TEACHER, isSelected)
      }
      SpacerCell(
          key = "Students Spacer",
          heightDp = 8F
      ).addTo(this)
      val students = props.students
      if (students?.isNotEmpty() == true) {
        val size = students.size
        SectionMediumModel(
            SectionMediumData(
                title = context.resources.getQuantityString(PluralIds.students, size)
            )
        ).addTo(this)
      }
      props.students?.forEach { studentId ->
        val isSelected = readingActivityParams.studentIds.contains(studentId)
        addUserFilter(studentId, AccountType.STUDENT, isSelected)
      }
    }

    /**
     * type picks which id set the click toggles. Any other AccountType leaves the params unchanged
     * but still triggers a plain, non-forced rebuild.
     */
    private fun addUserFilter(
      userId: String,
      type: AccountType,
      isSelected: Boolean
    ) {
      ProfileCard.ProfileCardHolder(
          owner = owner,
          data = ProfileCard.Data(userId).apply {
            onClick = { selectedUserId ->
              readingActivityParams = when (type) {
                AccountType.TEACHER -> readingActivityParams.addOrRemoveTeacherFilters(selectedUserId)
                AccountType.STUDENT -> readingActivityParams.addOrRemoveStudentFilters(selectedUserId)
                else -> readingActivityParams
              }
              requestModelBuild()
            }
          },
          isHighlighted = isSelected
      ).apply {
        // Checked state is part of the id, so selecting a user replaces that card's model.
        id(userId, isSelected.toString())
      }.addTo(this)
    }
  }

  /**
   * Has no AppState props; the only models it builds are the shared filter rows.
   */
  private inner class FormEpoxyController(val context: Context) : BaseEpoxyController() {
    override fun buildModels() {
      buildFilterModels(this, context)
    }
  }

  /**
   * Props for the user controller, holding the reading groups shown in its footer.
   */
  data class UserProps(
    val groups: List<Group>? = null
  ) {
    companion object UserMapper {
      fun create(
        state: AppState,
        readingActivitySource: ReadingActivitySource.User
      ): UserProps {
        // When the user is not in state, groups is null and the footer adds nothing.
        val user: User? = state.users.objects[readingActivitySource.userId]
        return UserProps(
            groups = user?.readingGroups
        )
      }
    }
  }

  /**
   * Teacher and student id lists for the course controller. Either list is null when the course is
   * missing from state.
   */
  data class CourseProps(
    val teachers: List<String>?,
    val students: List<String>?
  ) {
    companion object CourseMapper {
      fun create(
        state: AppState,
        readingActivitySource: ReadingActivitySource.Course
      ): CourseProps {
        // If the course is not in state, both lists are null, and buildModels adds no headings or
        // user cards.
        val course: Course? = state.courses.courses[readingActivitySource.courseId]
        return CourseProps(
            teachers = course?.teacherIds,
            students = state.courses.courses[readingActivitySource.courseId]?.studentIds
        )
      }
    }
  }

  /**
   * Builds the fragment through the constructor that stores the given params.
   */
  companion object Factory {
    fun create(
      readingActivityParams: ReadingActivityParams
    ) = FilterBottomSheetDialogFragment(readingActivityParams)
  }
}
