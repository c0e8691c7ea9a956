package com.garvira.android.components

import androidx.lifecycle.LifecycleOwner
import com.garvira.android.ui.base.BaseEpoxyController

internal class InnerEpoxyController(
    private val owner: LifecycleOwner
) : BaseEpoxyController() {
    /**
     * Ids of the users whose avatars are shown on the component.
     * Setting it rebuilds the models.
     */
    var userIds: List<String> = emptyList()
        set(value) {
            field = value
            // Every assignment rebuilds, even with an equal list.
            requestModelBuild()
        }

    override fun buildModels() {
        SizedCell("HeaderSpacer", 8f).addTo(this)
        for (pid in userIds) {
            // The user id keeps each separator's model id unique; duplicate ids would collide.
            SizedCell("UserSeparator$pid", 8f).addTo(this)
            UserAvatarItem(owner, pid).addTo(this)
        }
        SizedCell("FooterSpacer", 16f).addTo(this)
    }

    override val recycleChildrenOnDetach: Boolean
        get() = false
}
