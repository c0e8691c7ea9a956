/*
 * User id and form pair; the body-declared listener is excluded from equality.
 */
package com.garvira.android.components

import com.garvira.android.models.Form

data class UserFormData(val userId: String, val form: Form) {
  var listener: ((String) -> Unit)? = null

  override fun toString(): String = "Data(userId=$userId, form=$form)"
}
