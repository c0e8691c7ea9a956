package com.garvira.android.components

import android.app.Application
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import app.resources.StringIds
import app.resources.ViewIds
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import com.garvira.android.R
import com.garvira.android.models.Form
import com.garvira.android.ui.base.views.DownloadedBadge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CellsTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun bound(model: com.garvira.android.ui.base.ViewEpoxyModel): View =
        model.buildView(FrameLayout(context)).also { model.bind(it) }

    @Test fun aDataCellShowsItsTextBeforeItsResource() {
        val view = bound(KeyedDataCell("k", CellData(text = "Literal", textResId = StringIds.pagesReadHeader, maxLines = 2)))
        val text = view.findViewById<TextView>(ViewIds.text)
        assertEquals("Literal", text.text.toString())
        assertEquals(2, text.maxLines)
    }

    @Test fun aDataCellWithoutTextShowsItsResource() {
        val view = bound(HeaderCell("k", CellData(textResId = StringIds.pagesReadHeader)))
        assertEquals("Pages read", view.findViewById<TextView>(ViewIds.text).text.toString())
    }

    @Test fun aDefaultCellHidesWhatItHasNoTextForAndTakesNoTapWithoutAnAction() {
        val view = bound(CellView.DefaultCell(CellView.CellData(titleResId = StringIds.contributionsHeader)))
        assertEquals("Contributions", view.findViewById<TextView>(ViewIds.titleView).text.toString())
        assertEquals(View.GONE, view.findViewById<TextView>(ViewIds.labelView).visibility)
        assertFalse(view.hasOnClickListeners())
    }

    @Test fun aSpacerTakesItsHeightInDp() {
        val view = bound(SpacerCell("s", heightDp = 10f))
        val density = context.resources.displayMetrics.density
        assertEquals(Math.round(10f * density), view.findViewById<View>(ViewIds.spacer).layoutParams.height)
    }

    @Test fun aDownloadBadgeReboundToABookWithoutAccessHidesItsButton() {
        val badge = DownloadedBadge(ContextThemeWrapper(context, R.style.Theme_Garvira), Robolectric.buildAttributeSet().build())
        badge.updateDownloadState(null, Form(id = "f1", access = true))
        badge.updateDownloadState(null, Form(id = "f2"))
        val button = badge.findViewById<View>(R.id.button_download)
        assertEquals(View.GONE, button.visibility)
        assertFalse(button.hasOnClickListeners())
    }
}
