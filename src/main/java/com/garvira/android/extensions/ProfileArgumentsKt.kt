package com.garvira.android.extensions

import android.os.Bundle
import com.garvira.android.features.user.fragments.UserFragment

// The readers the profile and shelf screens use for the keys the routes write (putUserId,
// putUserTab, putShelfTitle, putFormId).

fun Bundle.getUserId(): String? = getString("user_id")

val Bundle.userTab: UserFragment.UserTab? get() = getSerializable("user_tab") as? UserFragment.UserTab

val Bundle.shelfTitle: String? get() = getString("shelf_title")

fun Bundle.getFormId(): String? = getString("form_id")
