/*
 * Shows one reading group as a row with a round image, a name and a divider. GroupItemModel looks
 * up the group by id through Props.createProps. bindItem then loads the group's image resized to
 * the image view's width. If the view has not been laid out yet, the load waits for the next
 * layout in an ImageLoadOnLayoutListener. pendingLayoutListener holds that listener so that
 * bindItem and unbind can remove it. A click calls Data.onClick with the group id.
 */
package com.garvira.android.components

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Group
import com.garvira.android.ui.DividerView
import com.garvira.android.ui.base.SelectableListItem
import app.auth.AppComponent
import app.auth.AppDependencies
import de.hdodenhof.circleimageview.CircleImageView
import images.ImageUrls
import app.resources.DrawableIds
import app.resources.ResourceIds
import app.resources.ViewIds

class GroupItemView
  constructor(context: Context, attrs: AttributeSet? = null
) :
  FrameLayout(context, attrs), AppComponent {
  data class Data(val groupId: String) {
    /**
     * onClick is declared outside the constructor, so the data class leaves it out of equals,
     * hashCode and toString.
     */
    var onClick: ((String) -> Unit)? = null
  }

  class GroupItemModel(owner: LifecycleOwner, private val data: Data, isSelected: Boolean) :
    SelectableListItem<Props>(owner, isSelected, true) {

    override val tag: Data
      get() = data

    /**
     * At most one waiting listener is tracked. It is set in bindItem and cleared in both bindItem
     * and unbind.
     */
    private var pendingLayoutListener: View.OnLayoutChangeListener? = null

    override fun bind(view: View) {
      super.bind(view)

      // Set visibilities
      view.findViewById<DividerView>(ViewIds.dividerView).visibility = View.VISIBLE
    }

    override fun unbind(view: View) {
      pendingLayoutListener?.let {
        view.findViewById<CircleImageView>(ViewIds.image).removeOnLayoutChangeListener(it)
      }
      pendingLayoutListener = null
      // Both the waiting listener and the request for the image view are dropped before the view
      // is released.
      AppDependencies.requireUserSession().cancelRequest(view.findViewById<CircleImageView>(ViewIds.image))
      super.unbind(view)
    }

    override fun createContentView(context: Context): View {
      return GroupItemView(context)
    }

    override fun onItemClick(context: Context) {
      tag.onClick?.invoke(tag.groupId)
    }

    override fun mapStateToProps(state: AppState): Props {
      return Props.createProps(state, tag)
    }

    override fun bindItem(props: Props, oldProps: Props?, view: View) {
      // Removing the earlier listener first keeps a layout pending from a previous bind from
      // loading an image with old props.
      pendingLayoutListener?.let {
        view.findViewById<CircleImageView>(ViewIds.image).removeOnLayoutChangeListener(it)
      }
      pendingLayoutListener = null
      if (props.group?.imageUrlOrDefault != null) {
        // A width or height of 0, or a pending layout, means the size is not final and the resize
        // would use a wrong width such as 0. In that case the load waits for layout.
        if (view.findViewById<CircleImageView>(ViewIds.image).width > 0 &&
          view.findViewById<CircleImageView>(ViewIds.image).height > 0 &&
          !view.findViewById<CircleImageView>(ViewIds.image).isLayoutRequested
        ) {
          AppDependencies.requireUserSession()
            .load(
              ImageUrls.resize(
                props.group!!.imageUrlOrDefault,
                view.findViewById<CircleImageView>(ViewIds.image).width
              )
            )
            .placeholder(DrawableIds.groupPlaceholder)
            .into(
              view.findViewById<CircleImageView>(ViewIds.image)
            )
        } else {
          // also stores the listener in pendingLayoutListener, so it can be removed if the view is
          // rebound or unbound before layout happens.
          view.findViewById<CircleImageView>(ViewIds.image).addOnLayoutChangeListener(
            ImageLoadOnLayoutListener(
              props,
              view
            ).also { pendingLayoutListener = it }
          )
        }
      } else {
        // With no image URL, any earlier request is cancelled and the image is cleared with
        // resource 0, so a reused row does not keep another group's picture.
        AppDependencies.requireUserSession().cancelRequest(view.findViewById<CircleImageView>(ViewIds.image))
        view.findViewById<CircleImageView>(ViewIds.image).setImageResource(0)
      }
      // A missing group or name gives an empty string.
      view.findViewById<TextView>(ViewIds.nameView).text = props.group?.name?.toString().orEmpty()
    }

    class ImageLoadOnLayoutListener(
      private val props: Props,
      private val view: View
    ) :
      View.OnLayoutChangeListener {
      override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int
      ) {
        // Removing itself first means the image loads once, not on every later layout. The
        // parameter view is the image view that fired. The row view kept by the listener is
        // reached through the qualified this. group!! holds because the listener is only added
        // when group?.imageUrlOrDefault is non-null.
        view.removeOnLayoutChangeListener(this)
        AppDependencies.requireUserSession()
          .load(
            ImageUrls.resize(
              props.group!!.imageUrlOrDefault,
              this@ImageLoadOnLayoutListener.view.findViewById<CircleImageView>(ViewIds.image).width
            )
          )
          .placeholder(DrawableIds.groupPlaceholder)
          .into(
            this@ImageLoadOnLayoutListener.view.findViewById<CircleImageView>(ViewIds.image)
          )
      }
    }
  }

  data class Props(val group: Group?) {
    companion object {
      /**
       * An id missing from readingGroups gives Props(null), which bindItem shows as no image and
       * an empty name.
       */
      fun createProps(state: AppState, data: Data): Props {
        return Props(
          state.groups.readingGroups[data.groupId]
        )
      }
    }
  }

  init {
    // Inflates the groupItem layout into this FrameLayout, so the ids that bindItem looks up are
    // found under it.
    View.inflate(context, ResourceIds.groupItem, this)
  }
}
