/*
 * Builds classroom list rows from a ClassroomCellData, whose action picks the kind of row. The
 * model reads the app state: mapStateToProps looks the title up as a course id in
 * state.courses.courses, and render fills the row from that course or from fixed strings and
 * icons. A tap opens the course, shows a code dialog that dispatches AuthRequests.RedeemInvite to
 * the store, or calls the Custom callback with the view's context. unbind cancels the image load
 * and removes the listener.
 */
package com.garvira.android.components

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import app.auth.AppDependencies
import com.garvira.android.extensions.openCourse
import com.garvira.android.extensions.openCreateClassroom
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Course
import com.garvira.android.models.Invite
import com.garvira.android.ui.base.StoreEpoxyModel
import images.ImageUrls
import resources.R

/**
 * One row of a user's classrooms: a course (title holds its id) that opens on tap, the
 * "join a class with a code" row, or a row with its own action. Without an action the row is a
 * blank placeholder.
 */
object ClassroomCell {

    /**
     * Open rows show a course, Redeem rows join a class by code, and Custom rows hand the tap to
     * their own callback.
     */
    sealed class ClassroomCellAction {
        object Open : ClassroomCellAction()
        object Redeem : ClassroomCellAction()
        class Custom(val onClick: (Context) -> Unit) : ClassroomCellAction()
    }

    /**
     * For Open rows, title is the course id; it is also part of the model id.
     */
    data class ClassroomCellData(
        val title: String? = null,
        val action: ClassroomCellAction? = null
    )

    data class Props(val course: Course?)

    class ClassroomCellModel(
        owner: LifecycleOwner,
        private val data: ClassroomCellData
    ) : StoreEpoxyModel<Props>(owner, R.layout.cell_classroom) {

        init {
            // The id is "Classroom" plus the title, else the action's class name (an untitled
            // Redeem row gets "Redeem"), else "". Two untitled rows with the same action therefore
            // share one id.
            id("Classroom", data.title ?: data.action?.javaClass?.simpleName ?: "")
        }

        override val tag: ClassroomCellData get() = data

        /**
         * A row without a title, or with a title missing from the courses map, gets Props(null).
         */
        override fun mapStateToProps(state: AppState) = Props(data.title?.let { state.courses.courses[it] })

        override fun unbind(view: View) {
            AppDependencies.imageLoader().cancelRequest(view.findViewById<ImageView>(R.id.classroomImage))
            view.setOnClickListener(null)
            super.unbind(view)
        }

        override fun render(props: Props, oldProps: Props?, view: View) {
            val image = view.findViewById<ImageView>(R.id.classroomImage)
            val title = view.findViewById<TextView>(R.id.classroomTitle)
            when (val action = data.action) {
                ClassroomCellAction.Open -> {
                    title.text = props.course?.name
                    props.course?.imageUrlOrDefault?.let {
                        // The image reloads only when its URL differs from the previous props, so
                        // a state update that keeps the same course does not restart the load.
                        if (it != oldProps?.course?.imageUrlOrDefault) {
                            AppDependencies.imageLoader()
                                .load(ImageUrls.resize(it, view.resources.getDimensionPixelSize(R.dimen.classroomImageSize)))
                                .placeholder(R.color.placeholder_grey)
                                .into(image)
                        }
                    }
                    // data.title is read at tap time and passed to openCourse as the course id.
                    view.setOnClickListener { v -> data.title?.let { v.context.openCourse(it) } }
                }
                ClassroomCellAction.Redeem -> {
                    title.setText(R.string.joinClassWithCode)
                    image.setImageResource(R.drawable.ic_add)
                    view.setOnClickListener { v -> showRedeemDialog(v.context) }
                }
                is ClassroomCellAction.Custom -> {
                    // Every Custom row shows the createClassroom text and the add icon; only its
                    // click differs.
                    title.setText(R.string.createClassroom)
                    image.setImageResource(R.drawable.ic_add)
                    view.setOnClickListener { v -> action.onClick(v.context) }
                }
                null -> {
                    title.text = null
                    // Setting the placeholder colour as the image blanks a reused row.
                    image.setImageResource(R.color.placeholder_grey)
                    view.setOnClickListener(null)
                }
            }
        }

        /** Asks for the class code and redeems it for the signed-in student. */
        private fun showRedeemDialog(context: Context) {
            val codeField = EditText(context).apply { setHint(R.string.classCode) }
            AlertDialog.Builder(context)
                .setTitle(R.string.joinClassWithCode)
                .setView(codeField)
                .setPositiveButton(R.string.join) { _, _ ->
                    val code = codeField.text.toString().trim()
                    // A blank or whitespace-only code dispatches nothing, yet the dialog still
                    // closes.
                    if (code.isNotEmpty()) store.dispatch(AuthRequests.RedeemInvite(Invite(code = code)))
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    /**
     * Its (Context) signature fits ClassroomCellAction.Custom, so it can serve as that action's
     * onClick.
     */
    fun openCreateClassroom(context: Context) {
        context.openCreateClassroom()
    }
}
