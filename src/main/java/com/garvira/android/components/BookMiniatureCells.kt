/*
 * Renders a book cover tile in an Epoxy list, driven by store state. BookMiniatureCell maps the
 * app state to props holding the form for its formId, and hands binding, unbinding and rendering
 * to the companion renderer. On bind the renderer applies any size overrides and dispatches a
 * fetch when the form is not yet in the store; while props.form is null, renderForm clears the
 * tile. A tap builds shared-element extras from the cover container and passes them to the data's
 * onClick callback, which by default opens the book.
 */
package com.garvira.android.components

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.Navigator
import androidx.navigation.fragment.FragmentNavigatorExtras
import app.auth.AppComponent
import app.auth.AppDependencies
import app.resources.ResourceIds
import app.resources.ViewIds
import com.garvira.android.extensions.loadUrlWithOffset
import com.garvira.android.extensions.openBook
import com.garvira.android.extensions.setTextOrHide
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.models.FormType
import com.garvira.android.models.UploadedKind
import com.garvira.android.ui.base.StoreEpoxyModel
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

class BookMiniatureCells {
  class BookMiniatureCell(owner: LifecycleOwner, val data: BookMiniatureData) : StoreEpoxyModel<BookMiniatureProps>(owner, ResourceIds.bookMiniature) {
    init {
      // The id comes from data.toString(), which for a data class covers only the constructor
      // properties, so onClick does not affect it; two cells with the same form and settings get
      // the same id.
      id("BookMiniature", data.toString())
    }

    override fun mapStateToProps(state: AppState): BookMiniatureProps {
      return BookMiniatureProps.create(data.formId, state)
    }

    override fun bind(view: View) {
      super.bind(view)
      fetchFormIfMissing(view, data)
    }

    override fun unbind(view: View) {
      // The view is cleared before the base unbind so pending image loads and the click listener
      // do not carry over into the recycled view.
      clearForm(view)
      super.unbind(view)
    }

    override fun render(props: BookMiniatureProps, previousProps: BookMiniatureProps?, view: View) {
      renderForm(view, data, props, previousProps)
    }
  }

  companion object BookMiniatureRenderer : AppComponent {
    private fun fetchFormIfMissing(view: View, data: BookMiniatureData) {
      if (data.viewWidth != null) {
        view.layoutParams.width = data.viewWidth
      }
      if (data.viewHeight != null) {
        view.layoutParams.height = data.viewHeight
      }
      // Only a missing form triggers a fetch; a form already in the store is not fetched again.
      val form = store.state.forms.objects[data.formId]
      if (form == null) {
        store.dispatch(FormsRequests.Fetch(data.formId))
      }
    }

    fun renderForm(view: View, data: BookMiniatureData, props: BookMiniatureProps, previousProps: BookMiniatureProps?) {
      val form = props.form
      if (form == null) {
        clearForm(view)
        return
      }

      // Only articles shown with their source get a title, a publisher and a cropped cover; every
      // other case hides the labels and stretches the cover with FIT_XY.
      if (form.uploaded?.kind == UploadedKind.ARTICLE && data.showSource) {
        view.findViewById<TextView>(ViewIds.bookTitleLabel).setTextOrHide(form.title)
        view.findViewById<TextView>(ViewIds.bookAuthorLabel).setTextOrHide(form.publisher)
        view.findViewById<View>(ViewIds.bookInfoGroup).visibility = View.VISIBLE
        view.findViewById<ImageView>(ViewIds.bookCover).scaleType = ImageView.ScaleType.CENTER_CROP
      } else {
        view.findViewById<TextView>(ViewIds.bookTitleLabel).visibility = View.GONE
        view.findViewById<TextView>(ViewIds.bookAuthorLabel).visibility = View.GONE
        view.findViewById<View>(ViewIds.bookInfoGroup).visibility = View.GONE
        view.findViewById<ImageView>(ViewIds.bookCover).scaleType = ImageView.ScaleType.FIT_XY
      }
      // The cover is reloaded only when its URL differs from the previous render; on the first
      // render previousProps is null, so the comparison is against null and the image always
      // loads.
      if (form.imageUrlOrDefault != previousProps?.form?.imageUrlOrDefault) {
        AppDependencies.imageLoader()
          .loadUrlWithOffset(form.imageUrlOrDefault)
          .into(view.findViewById<ImageView>(ViewIds.bookCover))

        // The transition name is the form id, which matches the key paired with the cover
        // container in the navigation extras built on click.
        view.findViewById<ConstraintLayout>(ViewIds.bookCoverContainer)?.transitionName = form.id
      }

      if (data.showProgress) {
        val progress = form.readingProgress?.toFloat() ?: 0f
        if (progress > 0) {
          val progressBar = view.findViewById<ProgressBar>(ViewIds.progressBar)
          // Progress is a fraction scaled to percent and clamped to 3..100, so any started book
          // shows a sliver: 0.004 rounds to 0 and shows 3, 0.5 shows 50, 1.2 shows 100.
          progressBar.progress = max(3, min((progress * 100).roundToInt(), 100))
          progressBar.visibility = View.VISIBLE
          view.findViewById<View>(ViewIds.progressLabel).visibility = View.VISIBLE
        }
      } else {
        view.findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
      }

      view.findViewById<ImageView>(ViewIds.audio_icon)
        .setVisibility(if (form.formType == FormType.AUDIO) View.VISIBLE else View.GONE)

      if (data.onClick != null) {
        view.setOnClickListener { clickedView -> navigateToForm(data, form, props, view, clickedView) }
      }
    }

    fun clearForm(view: View) {
      val imageLoader = AppDependencies.imageLoader()
      imageLoader.cancelRequest(view.findViewById<ImageView>(ViewIds.bookCover))
      view.findViewById<ImageView>(ViewIds.bookCover).setImageResource(0)

      view.findViewById<View>(ViewIds.progressLabel).visibility = View.GONE

      view.findViewById<ProgressBar>(ViewIds.progressBar).visibility = View.GONE
      view.setOnClickListener(null)
    }

    private fun navigateToForm(data: BookMiniatureData, form: Form, props: BookMiniatureProps, view: View, clickedView: View) {
      val bookCover = view.findViewById<ConstraintLayout>(ViewIds.bookCoverContainer)
      // The cover container is paired with the form id for a shared-element transition; without
      // that container, empty extras are passed.
      val extras = bookCover?.let { FragmentNavigatorExtras(bookCover to form.id) } ?: FragmentNavigatorExtras()
      if (data.onClick != null) {
        data.onClick!!.invoke(form, view.context, extras)
      }
    }

    fun defaultOnClick(form: Form, context: Context, extras: Navigator.Extras) {
      context.openBook(form.id, extras = extras)
    }

  }

  data class BookMiniatureData(
    val formId: String,
    val viewWidth: Int? = null,
    val viewHeight: Int? = null,
    val showSource: Boolean = false,
    val showProgress: Boolean = true
  ) {
    /**
     * Declared in the body, so it is left out of equals, hashCode and toString; setting it to null
     * leaves the tile without a click listener.
     */
    var onClick: (Form.(Context, Navigator.Extras) -> Unit)? = BookMiniatureRenderer::defaultOnClick
  }

  data class BookMiniatureProps(val form: Form? = null) {

    companion object BookMiniaturePropsFactory {
      fun create(formId: String, state: AppState) : BookMiniatureProps {
        // The form is null until it has been loaded into the store.
        return BookMiniatureProps(form = state.forms.objects[formId])
      }
    }
  }
}
