package pager

import androidx.fragment.app.FragmentManager
import com.garvira.android.models.ReaderPosition
import com.garvira.android.models.Segmentation

/**
 * Asks the page stack for the page that holds [position] in [segmentation]; [replace] drops the
 * pages around the current one and starts the stack again from the requested page.
 */
data class PageRequest(
    val position: ReaderPosition,
    val segmentation: Segmentation?,
    val replace: Boolean,
    val fragmentManager: FragmentManager,
)
