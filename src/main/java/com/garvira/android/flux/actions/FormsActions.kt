package com.garvira.android.flux.actions

import tw.geothings.rekotlin.Action

object FormsActions {
    /** Forgets form [formId] and deletes its downloaded assets (appMiddleware). */
    data class ClearForm(val formId: String) : Action
    /** Deletes the downloaded assets of form [formId] (appMiddleware). */
    data class DeleteFormAssets(val formId: String) : Action
    /** Reads again which forms are downloaded. */
    class RefreshDownloadStates : Action
}
