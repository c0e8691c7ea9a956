/*
 * Binds a course's students and forms from the app state to two spinners and dispatches the chosen
 * student or form id back to the store. mapStateToProps resolves the course's ids against the user
 * and form maps and drops ids with no entry. render rebuilds an adapter and selection listener
 * only when a list differs from the previous props. The student spinner is shown only for teacher
 * accounts.
 */
package app.course.ui

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import androidx.lifecycle.LifecycleOwner
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.flux.actions.CourseActions
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Form
import com.garvira.android.models.User
import com.garvira.android.ui.base.StoreEpoxyModel

class CoursePickerModel(
  owner: LifecycleOwner,
  private val courseId: String
) : StoreEpoxyModel<CoursePickerModel.Props>(owner, ResourceIds.statsPicker) {

  init {
    // Every instance gets the same fixed id.
    id("StatsPickerEpoxyModel")
  }

  data class Props(
    val students: List<User>?,
    val forms: List<Form>?,
    val accountType: AccountType?
  )

  override fun mapStateToProps(state: AppState): Props {
    /**
     * An unknown courseId yields null lists, and render then leaves both spinners untouched.
     */
    val course = state.courses.courses[courseId]
    return Props(
        course?.studentIds?.mapNotNull { state.users.objects[it] },
        course?.formIds?.mapNotNull { state.forms.objects[it] },
        state.currentUser?.accountType
    )
  }

  override fun render(props: Props, oldProps: Props?, view: View) {
    // Lists are compared by content, so an equal new list keeps the existing adapter and listener;
    // the first render always builds them because oldProps is null.
    if(props.students != oldProps?.students) props.students?.let { students ->
      val adapter = PickerAdapter(view.context, students.map { PickerAdapter.PickerItem(it.id, it.name.toString(), it.image) }, PickerAdapter.PickerType.STUDENTS)

      // The student picker is only shown to teachers
      view.findViewById<Spinner>(ViewIds.spinnerStudents).visibility = if(props.accountType == AccountType.TEACHER) View.VISIBLE else View.GONE
      view.findViewById<Spinner>(ViewIds.spinnerStudents).adapter = adapter

      view.findViewById<Spinner>(ViewIds.spinnerStudents).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, position: Int, id: Long) {
          val student = adapter.getItem(position)
          // The listener reads from the adapter captured here, so a position maps to the student
          // list this listener was built with.
          store.dispatch(CourseActions.SetSelectedStudentId(student?.id))
        }
        override fun onNothingSelected(parent: AdapterView<*>?) {}
      }
    }

    // Account type can load or change after the student list, so visibility follows it on every render
    if(props.students != null) view.findViewById<Spinner>(ViewIds.spinnerStudents).visibility = if(props.accountType == AccountType.TEACHER) View.VISIBLE else View.GONE

    // The forms spinner follows the same pattern but is shown to every account type.
    if(props.forms != oldProps?.forms) props.forms?.let { forms ->
      val adapter = PickerAdapter(view.context, forms.map { PickerAdapter.PickerItem(it.id, it.title, it.imageUrlOrDefault) }, PickerAdapter.PickerType.FORMS)

      view.findViewById<Spinner>(ViewIds.spinnerForms).adapter = adapter

      view.findViewById<Spinner>(ViewIds.spinnerForms).onItemSelectedListener = object: AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, selectedView: View?, position: Int, id: Long) {
          val form = adapter.getItem(position)
          store.dispatch(CourseActions.SetSelectedFormId(form?.id))
        }
        override fun onNothingSelected(parent: AdapterView<*>?) {}
      }
    }
  }
}
