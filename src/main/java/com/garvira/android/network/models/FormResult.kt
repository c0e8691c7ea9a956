package com.garvira.android.network.models

/** One entry of a list of forms (a shelf's, an author's): the form's id. */
data class FormResult(val form: String)
