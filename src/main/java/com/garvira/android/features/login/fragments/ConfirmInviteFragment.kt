/*
 * Shows the screen where a signed-in user confirms an invite to a course or school. On creation
 * the fragment connects to the store: each state change is mapped through Props.fromState and
 * handed to render together with the previous Props. render chooses one of three outcomes: a
 * shimmering placeholder while the invite or user is missing, an account-type mismatch screen, or
 * bindInvite, which fills in text, images and buttons. Button clicks only dispatch store actions
 * or open a course or school, so any later screen change comes back through render.
 */
package com.garvira.android.features.login.fragments

import app.analytics.accountTypeName
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.facebook.shimmer.ShimmerFrameLayout
import com.garvira.android.R
import com.garvira.android.extensions.openCourse
import com.garvira.android.extensions.openSchool
import com.garvira.android.flux.actions.AuthActions
import com.garvira.android.flux.connect
import com.garvira.android.flux.requests.AuthRequests
import com.garvira.android.flux.requests.CoursesRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.AccountType
import com.garvira.android.models.Course
import com.garvira.android.models.Invite
import com.garvira.android.models.User
import com.garvira.android.ui.BlockTextView
import de.hdodenhof.circleimageview.CircleImageView
import app.formatting.getRichText
import app.auth.AppDependencies
import app.auth.RichTextSpanProvider
import images.ImageUrls
import tw.geothings.rekotlin.Action

class ConfirmInviteFragment : BaseLoginFragment() {
    /**
     * Holds only the state this screen reads; every field defaults to null, and null means not
     * loaded yet or not applicable.
     */
    data class Props(
        val invite: Invite? = null,
        val user: User? = null,
        val course: Course? = null,
        val isAlreadyMember: Boolean? = null
    ) {
        companion object {
            /**
             * The course and school are looked up in their state maps by the invite's ids.
             * Example: an invite for course id "c1" that is not yet in state.courses gives course
             * = null and isAlreadyMember = null until the fetch in render fills the map.
             */
            fun fromState(state: AppState): Props {
                val invite = state.auth.invite
                val course = state.auth.invite?.action?.course?.courseId?.let { courseId ->
                    state.courses.courses[courseId]
                }
                val school = state.auth.invite?.action?.school?.id?.let { schoolId ->
                    state.schools.schools[schoolId]
                }
                val user = state.currentUser
                // isAlreadyMember has three values. For a course invite it reads the course's
                // membership even when the course is absent, giving null. For a school invite it
                // needs the school to be loaded. Any other invite yields null, and bindInvite
                // treats both null and false as "not a member".
                val isAlreadyMember = if (invite?.action?.course != null) {
                    course?.me?.member
                } else if (invite?.action?.school != null && school != null) {
                    school.me?.member
                } else {
                    null
                }

                return Props(
                    invite = invite,
                    user = user,
                    course = course,
                    isAlreadyMember = isAlreadyMember
                )
            }
        }
    }

    override fun getInitialAction(): Action = AuthActions.ShowConfirmInvite

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The render callback also receives the previous Props, which render uses to avoid
        // refetching a course whose id has not changed.
        connect(store, this,
            { state -> Props.fromState(state) },
            { props, prev -> render(props, prev) }
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_confirm_invite, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clips the cover image to its background's outline, for example rounded corners in the
        // background drawable. This is set up once for each created view rather than on every
        // render.
        requireView().findViewById<ImageView>(R.id.targetCoverImage).outlineProvider = ViewOutlineProvider.BACKGROUND
        requireView().findViewById<ImageView>(R.id.targetCoverImage).clipToOutline = true
    }

    private fun render(props: Props, prev: Props?) {
        // The course is fetched only when its id differs from the previous render. On the first
        // render prev is null, so it is fetched once. When the fetched course lands in state,
        // fromState picks it up and render runs again with the same id, so no fetch loop forms.
        props.invite?.action?.course?.courseId?.let { courseId ->
            if (courseId != prev?.invite?.action?.course?.courseId) {
                store.dispatch(CoursesRequests.Fetch(courseId))
            }
        }

        // Both the invite and the user must be present before anything is bound. Otherwise the
        // screen is reset to its loading look.
        if (props.invite != null && props.user != null) {
            // Stops the loading shimmer that the else branch starts.
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerContainer).hideShimmer()
            requireView().findViewById<BlockTextView>(R.id.error_message).visibility = View.GONE
            requireView().findViewById<BlockTextView>(R.id.not_found_text).visibility = View.GONE

            // 1. Verify student accounts
            if (props.invite.action.type == "student" && props.user.accountType !== AccountType.STUDENT) { // Mismatch
                // The account type is compared by identity, which for an enum behaves like
                // inequality. A user whose accountType is null also fails this check. Example: a
                // "student" invite opened by a TEACHER account shows this screen.
                showStudentMismatch()
                // Returning skips bindInvite, so the redeem button keeps the logout listener set
                // by the mismatch screen.
                return
            }

            // 2. Verify teacher accounts
            if (props.invite.action.type == "teacher" && props.user.accountType !== AccountType.TEACHER) { // Mismatch
                showTeacherMismatch()
                return
            }

            bindInvite(props)
        } else {
            // Reset and handle
            val headerImage = requireView().findViewById<CircleImageView>(R.id.headerImage)
            // A pending header load is cancelled before the image is cleared, so a late result
            // cannot overwrite the transparent image.
            AppDependencies.imageLoader().cancelRequest(headerImage)
            headerImage.setImageResource(R.color.transparent)
            requireView().findViewById<TextView>(R.id.title).visibility = View.GONE
            requireView().findViewById<BlockTextView>(R.id.error_message).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.subtitle).visibility = View.GONE
            requireView().findViewById<BlockTextView>(R.id.not_found_text).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.cl_course_school).visibility = View.GONE
            requireView().findViewById<Button>(R.id.redeem_button).visibility = View.GONE
            // Click listeners are removed while loading, so buttons bound for an earlier invite
            // cannot fire.
            requireView().findViewById<Button>(R.id.redeem_button).setOnClickListener(null)
            requireView().findViewById<Button>(R.id.use_another_account_button).visibility = View.GONE
            requireView().findViewById<Button>(R.id.use_another_account_button).setOnClickListener(null)
            requireView().findViewById<ShimmerFrameLayout>(R.id.shimmerContainer).startShimmer()
        }
    }

    private fun bindInvite(props: Props) {
        // These guards repeat render's null check so the method can be called on its own. With
        // null data it returns without touching the view.
        val invite = props.invite ?: return
        val user = props.user ?: return

        // The header image loads only when the user has an image URL. Otherwise the header is left
        // as it is.
        user.image?.let { userImageUrl ->
            val headerImage = requireView().findViewById<CircleImageView>(R.id.headerImage)
            // Load right away if the view is already measured, otherwise wait for the next layout pass
            if (headerImage.width > 0 && headerImage.height > 0 && !headerImage.isLayoutRequested) {
                // The image is requested at the view's measured width so the URL asks for a size
                // that fits the header.
                AppDependencies.imageLoader().load(
                    ImageUrls.resize(userImageUrl, headerImage.width)
                )
                    .placeholder(R.color.transparent)
                    .into(headerImage)
            } else {
                // Before layout the width is 0, so loading waits for the first layout change. The
                // listener removes itself right away, so the image loads once and not on every
                // relayout.
                headerImage.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        v.removeOnLayoutChangeListener(this)
                        AppDependencies.imageLoader().load(
                            ImageUrls.resize(userImageUrl, headerImage.width)
                        )
                            .placeholder(R.color.transparent)
                            .into(headerImage)
                    }
                })
            }
        }

        requireView().findViewById<TextView>(R.id.title).text = getString(
            R.string.confirm_invite_greeting,
            user.name
        )
        requireView().findViewById<TextView>(R.id.title).visibility = View.VISIBLE

        // Members get an "already a member" line for a course or school. Others get an invite
        // message with the target's name and the user's name. An invite with neither course nor
        // school shows an empty subtitle.
        val subtitle = if (props.isAlreadyMember == true) {
            if (invite.action.course != null) {
                getString(R.string.confirm_invite_already_course_member)
            } else if (invite.action.school != null) {
                getString(R.string.confirm_invite_already_school_member)
            } else {
                ""
            }
        } else {
            if (invite.action.course != null) {
                getString(
                    R.string.confirm_invite_course_message,
                    invite.action.course.name,
                    user.name
                )
            } else if (invite.action.school != null) {
                getString(
                    R.string.confirm_invite_school_message,
                    invite.action.school.name,
                    user.name
                )
            } else {
                ""
            }
        }

        requireView().findViewById<TextView>(R.id.subtitle).text = subtitle
        requireView().findViewById<TextView>(R.id.subtitle).visibility = View.VISIBLE

        // For course invites the name comes from the invite at once. The cover and avatar come
        // from the fetched course, so they appear only after props.course is loaded.
        if (invite.action.course != null) {
            if (props.course != null) {
                // Render course
                val targetCoverImage = requireView().findViewById<ImageView>(R.id.targetCoverImage)

                // The cover is resized by height, unlike the avatars, which are resized by width.
                if (targetCoverImage.width > 0 && targetCoverImage.height > 0 && !targetCoverImage.isLayoutRequested) {
                    AppDependencies.imageLoader().load(
                        ImageUrls.resize(props.course.coverUrlOrDefault, height = targetCoverImage.height)
                    ).into(targetCoverImage)
                } else {
                    // Same one-shot deferral as the header: the image loads after the first
                    // layout, when the height is known.
                    targetCoverImage.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                            v.removeOnLayoutChangeListener(this)
                            AppDependencies.imageLoader().load(
                                ImageUrls.resize(props.course.coverUrlOrDefault, height = targetCoverImage.height)
                            ).into(targetCoverImage)
                        }
                    })
                }

                // This is the round course avatar, loaded the same way as the header image.
                val id = requireView().findViewById<CircleImageView>(R.id.courseAvatarImage)

                if (id.width > 0 && id.height > 0 && !id.isLayoutRequested) {
                    AppDependencies.imageLoader().load(
                        ImageUrls.resize(props.course.imageUrlOrDefault, id.width)
                    ).into(id)
                } else {
                    id.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                            v.removeOnLayoutChangeListener(this)
                            AppDependencies.imageLoader().load(
                                ImageUrls.resize(props.course.imageUrlOrDefault, id.width)
                            ).into(id)
                        }
                    })
                }
            }
            requireView().findViewById<CircleImageView>(R.id.courseAvatarImage).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.course_school_name).text = invite.action.course.name
            // The card is shared by course and school invites, so the school avatar's pending load
            // is cancelled and the school-only views are hidden.
            AppDependencies.imageLoader().cancelRequest(requireView().findViewById<ImageView>(R.id.schoolAvatarImage))
            requireView().findViewById<ImageView>(R.id.schoolAvatarImage).visibility = View.GONE
            requireView().findViewById<View>(R.id.secondary_school_image_overlay).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.author).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.cl_course_school).visibility = View.VISIBLE
        } else if (invite.action.school != null) {
            // Render School

            val targetCoverImage = requireView().findViewById<ImageView>(R.id.targetCoverImage)

            // School invites use the school data carried in the invite itself, not the
            // state.schools entry, so the images do not wait for a fetch.
            if (targetCoverImage.width > 0 && targetCoverImage.height > 0 && !targetCoverImage.isLayoutRequested) {
                AppDependencies.imageLoader().load(
                    ImageUrls.resize(invite.action.school.coverUrlOrDefault, height = targetCoverImage.height)
                )
                    .into(targetCoverImage)
            } else {
                targetCoverImage.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        v.removeOnLayoutChangeListener(this)
                        AppDependencies.imageLoader().load(
                            ImageUrls.resize(invite.action.school.coverUrlOrDefault, height = targetCoverImage.height)
                        )
                            .into(targetCoverImage)
                    }
                })
            }

            val id = requireView().findViewById<ImageView>(R.id.schoolAvatarImage)

            if (id.width > 0 && id.height > 0 && !id.isLayoutRequested) {
                AppDependencies.imageLoader().load(
                    ImageUrls.resize(invite.action.school.imageUrlOrDefault, id.width)
                )
                    .placeholder(R.color.transparent)
                    .into(id)
            } else {
                id.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                    override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                        v.removeOnLayoutChangeListener(this)
                        AppDependencies.imageLoader().load(
                            ImageUrls.resize(invite.action.school.imageUrlOrDefault, id.width)
                        )
                            .placeholder(R.color.transparent)
                            .into(id)
                    }
                })
            }

            requireView().findViewById<ImageView>(R.id.schoolAvatarImage).visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.secondary_school_image_overlay).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.course_school_name).text = invite.action.school.name
            requireView().findViewById<TextView>(R.id.author).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.cl_course_school).visibility = View.VISIBLE
            // This mirrors the course branch: the course avatar's pending load is cancelled and
            // the avatar is hidden so it cannot show through on a school card.
            AppDependencies.imageLoader().cancelRequest(requireView().findViewById<CircleImageView>(R.id.courseAvatarImage))
            requireView().findViewById<CircleImageView>(R.id.courseAvatarImage).visibility = View.GONE
        } else {
            // Reset image views and layout
            AppDependencies.imageLoader().cancelRequest(requireView().findViewById<ImageView>(R.id.targetCoverImage))

            AppDependencies.imageLoader().cancelRequest(requireView().findViewById<ImageView>(R.id.schoolAvatarImage))

            AppDependencies.imageLoader().cancelRequest(requireView().findViewById<CircleImageView>(R.id.courseAvatarImage))

            requireView().findViewById<ConstraintLayout>(R.id.cl_course_school).visibility = View.GONE
        }

        // Only an explicit true counts as membership. Members get a single button that opens the
        // course or school, and the alternate-account button is hidden.
        if (props.isAlreadyMember == true) {
            if (invite.action.course != null) {
                requireView().findViewById<Button>(R.id.redeem_button).also {
                    it.text = getString(R.string.confirm_invite_open_course)
                    it.setOnClickListener { view ->
                        onCourseJoinClick(
                            invite,
                            view
                        )
                    }
                }
            } else if (invite.action.school?.id != null) {
                requireView().findViewById<Button>(R.id.redeem_button).also {
                    it.text = getString(R.string.confirm_invite_open_school)
                    it.setOnClickListener { view ->
                        onSchoolJoinClick(
                            invite,
                            view
                        )
                    }
                }
            }

            requireView().findViewById<Button>(R.id.redeem_button).visibility = View.VISIBLE

            requireView().findViewById<Button>(R.id.use_another_account_button).visibility = View.GONE
        } else {
            // Non-members see a styled redeem label built from the string resource through the
            // span provider, plus an option to switch accounts.
            requireView().findViewById<Button>(R.id.redeem_button).also {
                it.text = getRichText(
                    R.string.confirm_invite_redeem,
                    RichTextSpanProvider(requireContext())
                )
                it.setOnClickListener { view ->
                    onRedeemClick(
                        user,
                        invite,
                        view
                    )
                }
            }
            requireView().findViewById<Button>(R.id.redeem_button).visibility = View.VISIBLE

            requireView().findViewById<Button>(R.id.use_another_account_button).also {
                it.setOnClickListener { view ->
                    onUseAnotherAccountClick(
                        view
                    )
                }
            }
            requireView().findViewById<Button>(R.id.use_another_account_button).visibility = View.VISIBLE
        }
    }

    /**
     * This listener is attached only when the invite's course is non-null, so the assertion holds.
     * The hosting activity finishes after the course opens.
     */
    private fun onCourseJoinClick(invite: Invite, view: View) {
        context?.openCourse(invite.action.course!!.courseId)
        activity?.finish()
    }

    /**
     * This listener is attached only when the school id is non-null.
     */
    private fun onSchoolJoinClick(invite: Invite, view: View) {
        context?.openSchool(invite.action.school!!.id)
        activity?.finish()
    }

    private fun onRedeemClick(user: User, invite: Invite, view: View) {
        // The account type is sent as the event's "kind". A null accountType sends a null value.
        eventReporter.trackNamedEvent(
            "Onboarding - Account Confirmation",
            mapOf(
                "kind" to user.accountType?.let { accountTypeName(it) }
            )
        )

        // Redeeming only dispatches a request; any resulting screen change arrives through the
        // store and render.
        store.dispatch(AuthRequests.RedeemInvite(invite))
    }

    private fun onUseAnotherAccountClick(view: View) {
        eventReporter.trackNamedEvent(
            "Onboarding - Use Another Account"
        )

        // Logout is dispatched before the login selector is shown, so the selector appears for a
        // signed-out session.
        store.dispatch(AuthActions.Logout())
        store.dispatch(AuthActions.ShowEduLoginSelector)
    }

    /**
     * The mismatch screen reuses the header, title, subtitle and redeem button, and rewires the
     * button to log out.
     */
    private fun showStudentMismatch() {
        requireView().findViewById<CircleImageView>(R.id.headerImage).setImageResource(R.drawable.account_type_mismatch)
        requireView().findViewById<TextView>(R.id.title).text = getString(R.string.account_type_mismatch_title)
        requireView().findViewById<TextView>(R.id.title).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.subtitle).text = getString(R.string.account_type_mismatch_student_message)
        requireView().findViewById<TextView>(R.id.subtitle).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.redeem_button).text = getString(R.string.account_type_mismatch_student_button)
        requireView().findViewById<Button>(R.id.redeem_button).setOnClickListener { view ->
            onStudentLogoutClick(
                view
            )
        }
        requireView().findViewById<Button>(R.id.redeem_button).visibility = View.VISIBLE
    }

    /**
     * This repeats the logout flow of onUseAnotherAccountClick but without tracking an event.
     */
    private fun onStudentLogoutClick(view: View) {
        store.dispatch(AuthActions.Logout())
        store.dispatch(AuthActions.ShowEduLoginSelector)
    }

    /**
     * Same layout as showStudentMismatch, with the teacher strings.
     */
    private fun showTeacherMismatch() {
        requireView().findViewById<CircleImageView>(R.id.headerImage).setImageResource(R.drawable.account_type_mismatch)
        requireView().findViewById<TextView>(R.id.title).text = getString(R.string.account_type_mismatch_title)
        requireView().findViewById<TextView>(R.id.title).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.subtitle).text = getString(R.string.account_type_mismatch_teacher_message)
        requireView().findViewById<TextView>(R.id.subtitle).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.redeem_button).text = getString(R.string.account_type_mismatch_teacher_button)
        requireView().findViewById<Button>(R.id.redeem_button).setOnClickListener { view ->
            onTeacherLogoutClick(
                view
            )
        }
        requireView().findViewById<Button>(R.id.redeem_button).visibility = View.VISIBLE
    }

    /**
     * This repeats the same logout-then-selector order used for student mismatches.
     */
    private fun onTeacherLogoutClick(view: View) {
        store.dispatch(AuthActions.Logout())
        store.dispatch(AuthActions.ShowEduLoginSelector)
    }
}
