package com.garvira.android.features.author.controllers

import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import app.auth.AppComponent
import app.resources.FontIds
import com.garvira.android.components.CellData
import com.garvira.android.components.KeyedDataCell2
import com.garvira.android.components.SpacerCell
import com.garvira.android.ui.UnpredictiveLinearLayoutManager
import com.garvira.android.ui.base.BaseEpoxyController
import com.garvira.android.ui.base.LifecycleCallbacks
import java.util.Locale

/**
 * The author page's About tab: the author's biography, in the device language when there is one,
 * else in English, else in the first language given. The host builds a new one on each render.
 */
class AboutController(
    private val authorId: String,
    recyclerView: RecyclerView,
) : LifecycleCallbacks, AppComponent {

    private val controller = object : BaseEpoxyController() {
        override fun buildModels() {
            val biography = store.state.authors.authors[authorId]?.biography ?: return
            val text = biography[Locale.getDefault().language]?.takeIf { it.isNotBlank() }
                ?: biography["en"]?.takeIf { it.isNotBlank() }
                ?: biography.values.firstOrNull { it.isNotBlank() }
                ?: return
            SpacerCell(key = "AboutTopSpacer", heightDp = 16f).addTo(this)
            KeyedDataCell2(
                key = "AuthorBiography",
                data = CellData(text = HtmlCompat.fromHtml(text, 0), fontId = FontIds.body),
            ).addTo(this)
        }
    }

    init {
        recyclerView.layoutManager = UnpredictiveLinearLayoutManager(recyclerView.context)
        recyclerView.adapter = controller.adapter
    }

    override fun onStart() {
        controller.requestModelBuild()
    }
}
