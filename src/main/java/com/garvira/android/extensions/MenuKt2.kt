/*
 * Edit shows only if allowed and not a template, delete only if allowed; a null ACL hides both.
 */
package com.garvira.android.extensions

import android.view.Menu
import app.resources.ViewIds
import com.garvira.android.models.Acl

fun Menu.setMenuItemsVisibility(can: Acl.Can?, isTemplate: Boolean) {
    findItem(ViewIds.actionEdit)?.let { it.isVisible = can?.edit == true && !isTemplate }
    findItem(ViewIds.actionDelete)?.let { it.isVisible = can?.delete == true }
}
