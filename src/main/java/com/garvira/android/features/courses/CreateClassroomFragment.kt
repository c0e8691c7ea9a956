/*
 * Screen that creates a course in a chosen school or edits an existing course, depending on the
 * mode in its arguments. onViewCreated sets up the toolbar, the form fields and the default
 * images. It then connects to the store, so each state change builds Props (the user's schools and
 * the edited course) and bindProps fills in the school and the course fields. The picked school
 * and images come back through onActivityResult and are kept in schoolId, image and cover until
 * Save is tapped. Save validates the name, dispatches a CreateCourse request or image uploads plus
 * an UpdateCourse request, and then navigates up.
 */
package com.garvira.android.features.courses

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.garvira.android.R
import com.garvira.android.components.FormField
import com.garvira.android.extensions.courseIdFrom
import com.garvira.android.extensions.modeFrom
import com.garvira.android.extensions.schoolIdFrom
import com.garvira.android.extensions.hideKeyboard
import com.garvira.android.extensions.setToolbarBackNavigation
import com.garvira.android.features.more.activities.SchoolsListActivity
import com.garvira.android.flux.actions.FeedbackAction
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.requests.ImageRequests
import com.garvira.android.flux.requests.SchoolRequests
import com.garvira.android.flux.requests.UserRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Course
import com.garvira.android.models.Group
import com.garvira.android.models.School
import com.garvira.android.ui.ImagePicker
import com.garvira.android.ui.base.CoroutineFragment

import de.hdodenhof.circleimageview.CircleImageView

import app.auth.AppDependencies
import app.auth.RequestCode

import images.ImageUrls

class CreateClassroomFragment : CoroutineFragment() {

    /**
     * Latest props from the store connection; null until the first callback. updateSchoolName
     * reads the schools list from it.
     */
    private var props: Props? = null
    private val imagePicker: ImagePicker = ImagePicker()

    /**
     * School for a new course, set from the arguments, a picked school or bindProps; changed only
     * through setSchoolId so the button label follows it.
     */
    private var schoolId : String? = null
    private fun setSchoolId(value : String?) {
        // Only a real change refreshes the label, so calling this on every state change does no
        // extra work when the id is the same.
        if (this.schoolId != value) {
            this.schoolId = value
            updateSchoolName()
        }
    }
    
    private fun updateSchoolName() {
        // With no school, or before the view exists, the button keeps its current text.
        val schoolId = this.schoolId ?: return
        val button = view?.findViewById<Button>(R.id.schoolButton) ?: return
        // If the id is not yet among the loaded schools, the label becomes empty until a later
        // call finds it in newer props.
        button.text = this.props?.schools?.firstOrNull { it.id == schoolId }?.name
    }
    
    
    
    
    // The circle image (class photo)
    private var image: Bitmap? = null
    // The cover image
    private var cover: Bitmap? = null

    /**
     * Create shows the school picker and dispatches CreateCourse; Edit hides the school controls
     * and updates the course whose id is in the arguments.
     */
    enum class Mode {
        Create,
        Edit
    }
    
    /**
     * Missing arguments or a missing mode fall back to Create.
     */
    private fun getMode(): Mode = 
        arguments?.modeFrom() ?: Mode.Create
    
    /**
     * Used only in Edit mode; a null id there makes Save return without dispatching or navigating.
     */
    private fun getCourseId(): String? = 
        arguments?.courseIdFrom()
    
    
    /**
     * Runs once from onViewCreated before the store connection, so default images show until
     * bindProps loads the course's own images.
     */
    private fun setupViews()
    {
        // All three fields hide the keyboard on the Done action instead of moving to the next
        // field.
        requireView().findViewById<FormField>(R.id.classroomName).populate(
            inputHintResId = R.string.courseNameHint,
            action = FormField.FormAction.Done { requireView().hideKeyboard() }
        )

        requireView().findViewById<FormField>(R.id.level).populate(
            inputHintResId = R.string.levelHint,
            action = FormField.FormAction.Done { requireView().hideKeyboard() }
        )

        requireView().findViewById<FormField>(R.id.field).populate(
            inputHintResId = R.string.subjectHint,
            action = FormField.FormAction.Done { requireView().hideKeyboard() }
        )

        when (this.getMode()) {
            Mode.Create -> {
                requireView().findViewById<Button?>(R.id.schoolButton)?.setOnClickListener {
                    this.onChooseSchoolClick()
                }
            }

            // An edited course cannot move to another school, so its school label and button are
            // hidden.
            Mode.Edit -> {
                requireView().findViewById<TextView>(R.id.schoolLabel).visibility = View.GONE
                requireView().findViewById<Button>(R.id.schoolButton).visibility = View.GONE
            }
        }

        requireView().findViewById<ImageButton>(R.id.coverEditButton).setOnClickListener {
            this.onCoverClick()
        }
        requireView().findViewById<ImageButton>(R.id.imageEditButton).setOnClickListener {
            this.onImageClick()
        }

        // The cover usually has width 0 here because layout has not happened yet, so a fixed width
        // of 300 is requested instead.
        val imageLoader = AppDependencies.requireImageLoader()
        val cover = requireView().findViewById<ImageView>(R.id.classroomCover)
        val coverUrl = ImageUrls.resize(
            Group.DEFAULT_COVER,
            if (cover.width == 0) {
                300
            }
            else {
                cover.width
            }
        )
        imageLoader.load(coverUrl).into(cover)

        // The round image is sized from the avatarSize dimension rather than its measured width,
        // so it does not depend on layout.
        val image = requireView().findViewById<CircleImageView>(R.id.classroomImage)
        val defaultImage = ImageUrls.resize(
            Group.DEFAULT_IMAGE,
            resources.getDimensionPixelSize(R.dimen.avatarSize),
        )
        imageLoader.load(defaultImage).into(image)

        
        // Set the menu
        
        val toolbar = requireView().findViewById<Toolbar?>(R.id.toolbar)
        
        // The toolbar or the save item may be missing from the layout; in that case the title step
        // is skipped.
        val menuItem = toolbar?.menu?.findItem(R.id.saveMenuItem)
        if (menuItem != null) {
            val menuItemTitle = getString(
                when (this.getMode()) {
                    Mode.Create -> R.string.menuCreateTitle
                    Mode.Edit -> R.string.menuSaveTitle
                }
            )
            menuItem.title = menuItemTitle
        }

        if (toolbar != null) {
            val titleResourceId = when (this.getMode()) {
                Mode.Create -> R.string.toolbarCreateTitle
                Mode.Edit -> R.string.toolbarEditTitle
            }
            toolbar.title = getString(titleResourceId)
        }
    }




    /**
     * The chosen school returns through onActivityResult under the CHOOSE_SCHOOL request code.
     */
    private fun onChooseSchoolClick() {
        SchoolsListActivity.startForResult(this, RequestCode.CHOOSE_SCHOOL.requestCode)
    }

    /**
     * Camera or gallery results for the cover return with their own request codes and are handled
     * by handleImageResult.
     */
    private fun onCoverClick() {
        this.imagePicker.showPickerDialog(
            fragment = this,
            title = getString(R.string.change_course_cover),
            source = ImagePicker.PickerSource.CREATE_COURSE_COVER
        )
    }

    /**
     * Camera or gallery results for the round image return with their own request codes and are
     * handled by handleImageResult.
     */
    private fun onImageClick() {
        this.imagePicker.showPickerDialog(
            fragment = this,
            title = getString(R.string.choose_course_image),
            source = ImagePicker.PickerSource.CREATE_COURSE_IMAGE
        )
    }
    
    
    
    
    
    
    /**
     * Valid means non-null, not blank and at least 4 characters long, spaces included: "Art"
     * fails, while " ab " (4 characters) passes. On failure it also shows the error dialog, so
     * callers only need to return.
     */
    private fun validateName(courseName: String?): Boolean {
        val valid = 
            courseName != null
            && !courseName.isBlank()
            && courseName.length >= 4

        if (!valid) {
            this.store.dispatch(FeedbackAction.ShowDialog(CourseNameErrorDialogFactory))
        }

        return valid
    }



    /**
     * A school result is consumed whatever its result code, and a cancel keeps the current school.
     * Other codes go to handleImageResult, and only codes it rejects reach the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RequestCode.CHOOSE_SCHOOL.requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                // The picked school id comes as the result intent's data URI and is stored as its
                // string form.
                val schoolId = data?.data
                this.setSchoolId(schoolId?.toString())
            }
            return
        }
        else if (this.handleImageResult(requestCode, resultCode, data)) {
            // handled
        }
        else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Returns true when the request code is one of the four image picker codes, even when the
     * result failed. Returns false for other codes or when the fragment has no context.
     */
    private fun handleImageResult(requestCode : Int, resultCode : Int, data: Intent?): Boolean {
        val context = this.context ?: return false

        val imageView: ImageView
        val bitmap : Bitmap?
        if (requestCode == RequestCode.IMAGE_PICKER_CAMERA_CREATE_COURSE_IMAGE.requestCode
            || requestCode == RequestCode.IMAGE_PICKER_GALLERY_CREATE_COURSE_IMAGE.requestCode) {
            imageView = requireView().findViewById<CircleImageView>(R.id.classroomImage)
            // The extracted bitmap replaces the held one only on RESULT_OK with a bitmap, as the
            // on-screen view does.
            bitmap = this.imagePicker.extractBitmap(context, data)
            if (resultCode == Activity.RESULT_OK && bitmap != null) this.image = bitmap
        } else if (requestCode == RequestCode.IMAGE_PICKER_CAMERA_CREATE_COURSE_COVER.requestCode
            || requestCode == RequestCode.IMAGE_PICKER_GALLERY_CREATE_COURSE_COVER.requestCode) {
            imageView = requireView().findViewById<ImageView>(R.id.classroomCover)
            // Same rule as for the round image: the cover bitmap held here is what Save uploads.
            bitmap = this.imagePicker.extractBitmap(context, data)
            if (resultCode == Activity.RESULT_OK && bitmap != null) this.cover = bitmap
        } else {
            return false
        }

        // Any result code other than OK or CANCELED shows an error toast; an OK result with no
        // bitmap changes nothing.
        when(resultCode) {
            Activity.RESULT_CANCELED -> {
                // Nothing to show when the user cancels.
            }
            Activity.RESULT_OK -> {
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap)
                }
            }
            else -> {
                this.store.dispatch(
                    FeedbackAction.ShowToast(
                        getString(R.string.toastError)
                    )
                )
            }
        }
        
        return true
    }

    
    
    
    
    /**
     * Only inflates the layout; all setup happens in onViewCreated once the view exists.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_create_classroom, container, false)
    }
    
    /**
     * Handles toolbar taps and always consumes a tap on the save item. A failed validation, a
     * missing school or a missing course id returns early and keeps the screen open. Otherwise the
     * requests are dispatched and the screen navigates up without waiting for them.
     */
    private fun onMenuItemClick(item: MenuItem): Boolean {
        if (item.itemId == R.id.saveMenuItem) {
            // Null when the field or its text is missing; validateName then rejects it.
            val courseName = requireView().findViewById<FormField?>(R.id.classroomName)?.input?.text?.toString()
            when (this.getMode()) {
                Mode.Create -> {
                    if (!this.validateName(courseName)) {
                        return true
                    }
                    // With no school chosen yet, Save is ignored without any message.
                    val schoolId = this.schoolId ?: return true
                    // courseName is non-null after validation; field and level are passed as read,
                    // so they may be empty strings.
                    this.store.dispatch(
                        SchoolRequests.CreateCourse(
                            schoolId,
                            courseName.toString(),
                            this.image,
                            this.cover,
                            requireView().findViewById<FormField>(R.id.field).input.text?.toString(),
                            requireView().findViewById<FormField>(R.id.level).input.text?.toString()
                        )
                    )
                }
                
                Mode.Edit -> {
                    val id = this.getCourseId() ?: return true
                    if (!this.validateName(courseName)) {
                        return true
                    }
                    
                    // Each image is uploaded on its own, and only if a new one was picked on this
                    // screen.
                    val image = this.image
                    if (image != null) {
                        this.store.dispatch(
                            ImageRequests.UploadImage(
                                id,
                                image,
                                ImageRequests.UploadImage.UploadImageType.COURSE_IMAGE,
                                false
                            )
                        )
                    }

                    val cover = this.cover
                    if (cover != null) {
                        this.store.dispatch(
                            ImageRequests.UploadImage(
                                id,
                                cover,
                                ImageRequests.UploadImage.UploadImageType.COURSE_COVER,
                                false
                            )
                        )
                    }

                    // Only non-empty values go into the map, so clearing level or subject leaves
                    // the stored value unchanged. For example, name "Biology", level "" and
                    // subject "Cells" give {name=Biology, subject=Cells}.
                    val updates = mutableMapOf<String, String>()
                    val name =
                        requireView().findViewById<FormField>(R.id.classroomName).input.text.toString()
                    if (name.isNotEmpty()) {
                        updates["name"] = name
                    }
                    val level =
                        requireView().findViewById<FormField>(R.id.level).input.text.toString()
                    if (level.isNotEmpty()) {
                        updates["level"] = level
                    }
                    val subject =
                        requireView().findViewById<FormField>(R.id.field).input.text.toString()
                    if (subject.isNotEmpty()) {
                        updates["subject"] = subject
                    }

                    if (updates.isNotEmpty()) {
                        this.store.dispatch(
                            CoursesRequests.UpdateCourse(
                                id,
                                updates
                            )
                        )
                    }
                }
            }

            // Runs right after dispatching, so the screen closes before any request finishes.
            this.navigateUp()
            return true
        }
        else {
            // Invoke the superclass to handle it.
            return super.onOptionsItemSelected(item)
        }
    }




    // Lifecycle callbacks
    

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Seeds the school from the arguments before props arrive. In Create mode bindProps keeps
        // it, because it falls back to the first school only when this is null.
        this.setSchoolId(this.arguments?.schoolIdFrom())
        
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbar.setToolbarBackNavigation(this)
        // Menu taps go through onMenuItemClick instead of the options-menu callback.
        toolbar.setOnMenuItemClickListener {
            this.onMenuItemClick(it)
        }

        this.setupViews()

        // On each store change, state is mapped to Props for this course id and bound. props is
        // stored first so updateSchoolName sees the new schools list, and prev lets bindProps skip
        // course data that has not changed.
        store.connect(
            this,
            { state -> Props.create(state, getCourseId()) },
            { props, prev ->
                this.props = props
                this.bindProps(props, prev)
            }
        )
    }

    override fun onStart() {
        super.onStart()

        // Refetches the user's schools on every start so the list in props stays current; nothing
        // is fetched when there is no signed-in id.
        val userId = (
            this.store.state as AppState
        ).auth.id

        if (userId != null) {
            // Load the schools that the current user is a member of.
            this.store.dispatch(
                UserRequests.FetchSchools(userId)
            )
        }
    }
    

    /**
     * Applies new props to the screen: it syncs the school, fills the form from the course, and
     * reloads the cover or round image only when its URL changes.
     */
    private fun bindProps(props: Props, prev: Props?) {

        // Create keeps a school that is already chosen and otherwise defaults to the user's first
        // school. Edit always follows the course's school, which overrides any school from the
        // arguments.
        val schoolId = 
            when (this.getMode()) {
                Mode.Create -> {
                    this.schoolId ?: props.schools?.firstOrNull()?.id
                }
                Mode.Edit -> {
                    props.course?.school?.id
                }
            }
        
        this.setSchoolId(schoolId)
        // Called even when the id did not change, because the schools list may have just loaded
        // and the label still needs the name.
        this.updateSchoolName()

        val course = props.course
        // The form is rewritten only when the course differs from the previous props, so unrelated
        // state updates do not reset what the user typed.
        if (course != prev?.course) {
            if (course != null)
            {
                val classroomInput = requireView().findViewById<FormField>(R.id.classroomName)
                classroomInput.input.setText(course.name)
                // Puts the cursor after the filled-in name.
                classroomInput.input.setSelection(course.name.length)

                requireView().findViewById<FormField?>(R.id.level)?.input?.setText(course.level)
                requireView().findViewById<FormField?>(R.id.field)?.input?.setText(course.subject)

                var coverUrl = course.coverUrlOrDefault
                if (coverUrl != prev?.course?.coverUrlOrDefault) {
                    val imageLoader = AppDependencies.requireImageLoader()

                    val cover = requireView().findViewById<ImageView>(R.id.classroomCover)
                    // Cancels any pending load on this view so an older request cannot replace the
                    // new cover.
                    imageLoader.cancelRequest(cover)
                    
                    // Loads now only when the view has a real size and no layout pending.
                    // Otherwise it waits for layout so the resize uses the real width instead of
                    // 0.
                    if (cover.width > 0 && cover.height > 0 && !cover.isLayoutRequested) {
                        coverUrl = ImageUrls.resize(coverUrl, cover.width)
                        imageLoader.load(coverUrl).into(cover)
                    }
                    else {
                        // Register a layout listener and update the cover when we're laid out.
                        cover.addOnLayoutChangeListener(
                            ClassroomCoverLayoutListener(this, url = coverUrl)
                        )
                    }
                }

                var imageUrl = course.imageUrlOrDefault
                if (imageUrl != prev?.course?.imageUrlOrDefault) {
                    val imageLoader = AppDependencies.requireImageLoader()

                    val image = requireView().findViewById<CircleImageView>(R.id.classroomImage)
                    // Cancels any pending load on this view so an older request cannot replace the
                    // new image.
                    imageLoader.cancelRequest(image)

                    // Same size check as the cover: load now at the measured width, or wait for
                    // the next layout.
                    if (image.width > 0 && image.height > 0 && !image.isLayoutRequested) {
                        imageUrl = ImageUrls.resize(imageUrl, image.width)
                        imageLoader.load(imageUrl).into(image)
                    }
                    else {
                        // Register a layout listener and update the image when we're laid out.
                        image.addOnLayoutChangeListener(ClassroomImageLayoutListener(fragment = this, url = imageUrl))
                    }
                }
            }
        }
    }

    /**
     * Snapshot of the store data this screen reads; bindProps compares it with the previous
     * snapshot.
     */
    data class Props(
        val schools: List<School>?,
        val course: Course?,
    ) {
        companion object {
            /**
             * Maps the current user's school ids to loaded school records, skipping ids not yet in
             * the schools map; the list is null when the user has no entry. The course is null
             * when courseId is null or the course is not loaded.
             */
            fun create(state: AppState, courseId: String?): Props {
                val schools =
                    state.users.schools[state.auth.id]
                        ?.mapNotNull {schoolId -> state.schools.schools[schoolId]}

                val course = state.courses.courses[courseId]

                return Props(
                    schools,
                    course
                )
            }
        }
    }
}
