package com.garvira.android.flux.actions

import asset.Asset
import com.garvira.android.models.Segmentation
import tw.geothings.rekotlin.Action

object AudioBookPlayerActions {
    /** Opens the player on form [formId]; audioBookPlayerMiddleware fetches its segmentations. */
    data class Open(val formId: String) : Action
    /** Asset [asset] of [segmentation] was fetched (AudioBookRequest). */
    data class SetAsset(val asset: Asset, val segmentation: Segmentation, val error: Throwable?) : Action
}
