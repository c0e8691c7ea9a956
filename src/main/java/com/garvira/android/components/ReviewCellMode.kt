package com.garvira.android.components

/** Which header a ReviewCell shows: the reviewer (USER_INFO) or the reviewed book (FORM_INFO). */
enum class ReviewCellMode { USER_INFO, FORM_INFO }
