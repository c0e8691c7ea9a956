package com.garvira.android.network.models

/** What POST upload answers: the id of the stored file, which audio content names as its uuid. */
data class UploadResponse(val uuid: String)
