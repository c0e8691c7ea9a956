package pager

import com.garvira.android.models.Segmentation

/** Holds the segmentation the reader's pages are made from. */
interface SegmentationSource {
    val segmentation: Segmentation?
}
