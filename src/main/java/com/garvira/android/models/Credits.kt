package com.garvira.android.models

/** A teacher's balance of credits for buying forms for a class. */
data class Credits(val amount: Int = 0)
