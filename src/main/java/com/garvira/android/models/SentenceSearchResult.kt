package com.garvira.android.models

/** A sentence found in a form: where it is (segmentation, asset, sentence id) and its text. */
data class SentenceSearchResult(
    val id: String = "",
    val text: String = "",
    val sentence: Int = 0,
    val asset: String = "",
    val segmentation: String = "",
    val form: FormSearchResult = FormSearchResult(),
)
