/*
 * Builds the paged list of reading activities for one set of params. The header shows filter
 * chips, a loading cell or an empty-state placeholder, chosen by the props the state holds for
 * those exact params. Each item becomes a QuoteCell or a 1dp spacer. A fetch request for the
 * params is dispatched when the controller is attached to a RecyclerView and again on every params
 * change; mapStateToProps reads the current params, so each rebuild looks up the matching state
 * entry.
 */
package com.garvira.android.features.readingactivity

import androidx.fragment.app.FragmentManager
import androidx.lifecycle.LifecycleOwner
import androidx.paging.DataSource
import androidx.recyclerview.widget.RecyclerView
import app.analytics.TagAction
import app.auth.AppConfig
import app.resources.DrawableIds
import app.resources.StringIds
import com.airbnb.epoxy.EpoxyModel
import com.garvira.android.components.EmptyDataSourcePlaceholder
import com.garvira.android.components.FilterChipsBinder
import com.garvira.android.components.LoadingCell
import com.garvira.android.components.QuoteCell
import com.garvira.android.components.ReadingActivityArgs
import com.garvira.android.components.ReadingActivityWithParams
import com.garvira.android.components.SpacerCell
import com.garvira.android.flux.requests.ReadingActivityRequests
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingActivity
import com.garvira.android.models.ReadingActivityParams
import com.garvira.android.models.ReadingActivitySource
import com.garvira.android.ui.base.BaseConnectedPagedEpoxyController
import com.garvira.android.ui.base.PagedListings

/**
 * The fragmentManager and the update callback are only used by the filter chips, which report a
 * new params value and a TagAction through updateReadingActivityParams.
 */
class ReadingActivityEpoxyController(
  owner: LifecycleOwner,
  private val fragmentManager: FragmentManager,
  readingActivityParams: ReadingActivityParams,
  private val updateReadingActivityParams: (
    ReadingActivityParams,
    TagAction
  ) -> Unit
) : BaseConnectedPagedEpoxyController<ReadingActivityEpoxyController.Props, ReadingActivity>(
  owner
) {
  data class Props(
    val readingActivities: List<ReadingActivity>?
  ) {
    companion object {
      /**
       * The state map is keyed by the whole params object, so null means nothing is stored yet for
       * this exact filter combination.
       */
      fun create(state: AppState, readingActivityParams: ReadingActivityParams) = Props(
        readingActivities = state.readingActivities.readingActivities[readingActivityParams]
      )
    }
  }

  var readingActivityParams = readingActivityParams
    set(value) {
      // The field is assigned first, so the Fetch request and the rebuild triggered by invalidate
      // both use the new params.
      field = value

      store.dispatch(ReadingActivityRequests.Fetch(readingActivityParams = value))
      invalidate()
    }

  override fun addHeaderModels(totalCount: Int) {
    super.addHeaderModels(totalCount)

    // Inside apply, the unqualified isNullOrEmpty refers to this list.
    props.readingActivities.apply {
      when {
        // We either have at least one Reading Activity to display or there is at least one active filter.
        !isNullOrEmpty() ||
          readingActivityParams.types.isNotEmpty() ||
          readingActivityParams.annotationKinds.isNotEmpty() ||
          readingActivityParams.formId != null ||
          readingActivityParams.colors.isNotEmpty() -> {
          // The chips stay visible when the list is empty but a filter is set, so the user can
          // still clear it. For example, a null list with a non-empty types set shows both the
          // chips and the loading cell.
          FilterChipsBinder(
            owner,
            fragmentManager,
            ReadingActivityArgs(readingActivityParams).apply {
              callback = updateReadingActivityParams
            }
          ).addTo(this@ReadingActivityEpoxyController)
        }
        else -> Unit
      }

      when {
        // A null list means no result yet for these params, so a loading cell is shown instead of
        // a placeholder.
        props.readingActivities == null -> {
          LoadingCell("LoadIndicator").addTo(this@ReadingActivityEpoxyController)
        }
        props.readingActivities.isNullOrEmpty() -> {
          when {
            // A Form source with no type, annotation kind or color filter gets the form-specific
            // empty state. formId is not checked here, while a Form source with colors set falls
            // to the generic empty state.
            readingActivityParams.readingActivitySource is ReadingActivitySource.Form &&
              readingActivityParams.types.isEmpty() &&
              readingActivityParams.annotationKinds.isEmpty() &&
              readingActivityParams.colors.isEmpty() -> {
              EmptyDataSourcePlaceholder.PlaceholderModel(
                EmptyDataSourcePlaceholder.PlaceholderData(
                  subtitleResId = StringIds.reading_activity_empty_form,
                  imageResId = DrawableIds.reading_activity_empty_form
                )
              ).addTo(this@ReadingActivityEpoxyController)
            }
            else -> {
              EmptyDataSourcePlaceholder.PlaceholderModel(
                EmptyDataSourcePlaceholder.PlaceholderData(
                  titleResId = StringIds.reading_activity_empty_title,
                  subtitleResId = StringIds.reading_activity_empty_subtitle,
                  imageResId = DrawableIds.reading_activity_empty
                )
              ).addTo(this@ReadingActivityEpoxyController)
            }
          }
        }
        else -> Unit
      }
    }
  }

  override fun buildDataSourceFactory(): DataSource.Factory<Int, ReadingActivity> {
    // Built from the current params, so the data source matches the filters in effect.
    return PagedListings.readingActivities(owner, readingActivityParams)
  }

  override fun buildItemModel(currentPosition: Int, item: ReadingActivity?): EpoxyModel<*> {
    // A null item throws IllegalArgumentException.
    require(item != null)
    when {
      // Display a spacer instead of quotes without highlight, annotation or reaction.
      !AppConfig.isEducationPreRelease && item.highlights.all {
        it.color == null && it.annotationsIds.isNullOrEmpty() && it.reactions.isNullOrEmpty()
      } -> {
        return SpacerCell(heightDp = 1f)
      }
      else -> {
        return QuoteCell(owner, ReadingActivityWithParams(item, readingActivityParams))
      }
    }
  }

  override fun mapStateToProps(state: AppState) = Props.create(
    state = state,
    readingActivityParams = this.readingActivityParams
  )

  override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
    super.onAttachedToRecyclerView(recyclerView)
    // Requests data for the initial params when the controller is attached; later params changes
    // send their own request from the setter.
    this@ReadingActivityEpoxyController.store.dispatch(
      ReadingActivityRequests.Fetch(
        readingActivityParams = this@ReadingActivityEpoxyController.readingActivityParams
      )
    )
  }
}
