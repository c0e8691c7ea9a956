/*
 * Builds a Framer over a two-asset segmentation with 30-character pages. Each asset's HTML goes
 * through frameAsset, and buildPages then runs once every asset is framed, because the tests
 * dereference pages with !!. The tests check three things: sentence ids numbered from each asset's
 * first id, sentences laid onto pages by length, and positions located to pages. A
 * TextPageRenderer must also show one page's sentences and remove its view from the container on
 * release.
 */
package pager

import android.widget.FrameLayout
import org.robolectric.RuntimeEnvironment
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.Segmentation
import com.garvira.gutenberg.PageRenderer
import com.garvira.gutenberg.html.style.Style
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FramerTest {

    /**
     * Asset a1 owns sentence ids 10..12 and a2 owns 13..14, matching the three and two sentences
     * in the HTML framed below.
     */
    private val segmentation = Segmentation(
        id = "seg",
        spine = listOf("a1", "a2"),
        resources = mapOf(
            "a1" to Segmentation.Resource(firstSentenceId = 10, lastSentenceId = 12),
            "a2" to Segmentation.Resource(firstSentenceId = 13, lastSentenceId = 14),
        ),
    )

    private fun framed(): Framer = Framer(segmentation, segmentation.spine, charsPerPage = 30).apply {
        // The head's title must yield no sentence, so a1's ids go to the two sentences of the
        // first paragraph and the one of the second.
        frameAsset("a1", "<html><head><title>Skip me</title></head><body><p>One fish swims here. Two fish swim there!</p><p>Red fish?</p></body></html>")
        frameAsset("a2", "<p>Blue fish. Old fish.</p>")
        buildPages()
    }

    @Test fun sentencesAreNumberedFromTheAssetsFirstIdAndLaidOnPagesByLength() {
        val framer = framed()
        val sentences = framer.metadata.getValue("a1").sentences
        assertEquals(listOf(10, 11, 12), sentences.map { it.sentenceId })
        assertEquals("One fish swims here.", sentences[0].text)
        // 21 + 20 characters do not fit a 30-character page, so the second sentence starts page 1.
        assertEquals(listOf(0, 1, 1), sentences.map { it.firstPageIndex })
        // Sentence 10 fills page 0, sentences 11 and 12 share page 1, and a2 starts page 2, as the
        // locate test confirms for sentence 14.
        assertEquals(3, framer.pages!!.size)
    }

    @Test fun aPositionIsLocatedOnThePageThatHoldsItsSentence() {
        val framer = framed()
        val page = framer.locate(ReaderPosition.Sentence(14, ReaderPosition.Source.Navigation)) as SentencePage
        assertEquals("a2", page.assetId)
        assertSame(page, framer.pages!!.items[2])
        assertSame(framer.pages!!.items[1], page.previous)
        // An id outside every asset's range gives null rather than a page.
        assertNull(framer.locate(ReaderPosition.Sentence(99, ReaderPosition.Source.Navigation)))
    }

    @Test fun thePageRendererShowsThePagesSentences() = runBlocking {
        val page = framed().pages!!.items[1] as SentencePage
        val container = FrameLayout(RuntimeEnvironment.getApplication())
        val rendered = TextPageRenderer(page.metadata, Style.create(), 0).renderPage(
            PageRenderer.Params(page.pageIndex), container, TextPageRenderer.EMPTY
        ) as TextPageRenderer.TextPage
        assertEquals("Two fish swim there! Red fish?", rendered.text)
        // The rendered text puts "Red fish?" at offset 21, after "Two fish swim there! ", so
        // offset 22 falls in sentence 12.
        assertEquals(12, rendered.sentenceAt(22)?.sentenceId)
        assertEquals(1, container.childCount)
        // Release must take back the one view the renderer added to the container.
        rendered.release()
        assertEquals(0, container.childCount)
    }
}
