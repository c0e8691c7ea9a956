/*
 * Defines analytics actions as a sealed type whose only subclass, MapAction, pairs an event name
 * with optional metadata and compares by both. Its companion builds the reading-context event by
 * first mapping the context to a label, then adding form metadata and finally context-specific
 * metadata; putAll lets later keys overwrite earlier ones.
 */
package app.analytics

import com.garvira.android.flux.states.AppState
import com.garvira.android.models.ReadingContext

sealed class Action {

  abstract fun getName(): String

  abstract fun getMetadata(): Map<String, Any?>?

  fun requireName(): String = when (this) {
    is MapAction -> getName()
  }

  class MapAction(private val name: String, private val metadata: Map<String, Any?>? = null) : Action() {

    override fun getName() = name

    override fun getMetadata() = metadata

    override fun equals(other: Any?): Boolean {
      if (this === other) return true
      if (other !is MapAction) return false
      if (getName() != other.getName()) return false
      if (getMetadata() != other.getMetadata()) return false
      return true
    }

    /**
     * Hashes the same two fields that equals compares, so equal actions hash alike; null metadata
     * contributes 0.
     */
    override fun hashCode(): Int = getName().hashCode() * 31 + (getMetadata()?.hashCode() ?: 0)

    override fun toString(): String = "Action(name=${getName()}, metadata=${getMetadata()})"

    companion object ReadingContextFactory {
      fun createReadingContextAction(formId: String, readingContext: ReadingContext, state: AppState): MapAction {
        val metadata:MutableMap<String, Any> = mutableMapOf()
        val context = when (readingContext) {
          is ReadingContext.Everybody -> "Everybody"
          is ReadingContext.Friends -> "Friends"
          is ReadingContext.Me -> "Me"
          is ReadingContext.Group -> "Reading Group"
          is ReadingContext.Course -> "Course"
          is ReadingContext.School -> "School"
          is ReadingContext.Unknown -> "Unknown"
        }
        metadata["context"] = context

        val form = state.forms.objects[formId]
        // Nothing is added when formId has no entry in state.forms.objects.
        form?.let { formMetadata(it) }?.let { metadata.putAll(it) }

        metadata.putAll(readingContextMetadata(readingContext, state))

        return MapAction("Set Reading Context", metadata)
      }
    }
  }
}
