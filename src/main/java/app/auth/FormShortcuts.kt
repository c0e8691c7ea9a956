/*
 * Keeps the launcher's dynamic app shortcuts in step with the user's last-read shelf, on API 25
 * and above. observeStore connects a selector, which turns app state into the last three read
 * forms (or null when there is no such shelf), to an updater that rebuilds the shortcuts from that
 * list. Each form becomes a shortcut with a cached bitmap icon or a bundled drawable, and an
 * intent that opens the tab bar activity with the form's id.
 */
package app.auth

import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.os.Build

import androidx.lifecycle.LifecycleOwner

import app.resources.DimenIds
import app.resources.DrawableIds

import com.garvira.android.extensions.getAppContext
import com.garvira.android.extensions.setFormId
import com.garvira.android.flux.connect
import com.garvira.android.flux.states.AppState
import com.garvira.android.models.Form
import com.garvira.android.models.Shelf
import com.garvira.android.tabbar.TabbarMainActivity

import images.ImageUrls

object FormShortcuts : AppComponent {
    fun observeStore(owner: LifecycleOwner) {
        // Shortcut APIs only exist from N_MR1, so older devices never connect to the store.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            store.connect(owner, LastReadFormsSelector, ShortcutsUpdater)
        }
    }

    @TargetApi(Build.VERSION_CODES.N_MR1)
    fun updateShortcuts(forms: List<Form>?) {
        val shortcutManager = getAppContext().getSystemService(ShortcutManager::class.java)
        // Null removes every dynamic shortcut, while an empty list sets an empty shortcut list.
        if (forms == null) {
            shortcutManager.removeAllDynamicShortcuts()
        } else {
            // The assignment replaces the whole dynamic set on each update.
            shortcutManager.dynamicShortcuts = forms.map { form ->
                // cache key: the sized image URL followed by a newline
                val imageUrl = ImageUrls.resize(
                    form.imageUrlOrDefault,
                    getAppContext().resources.getDimensionPixelOffset(DimenIds.shortcut_icon_size)
                ) + "\n"
                // A cache miss uses the bundled drawable.
                val iconBitmap = AppDependencies.requireReadingSettings()[imageUrl]
                val icon = if (iconBitmap != null) {
                    Icon.createWithBitmap(iconBitmap) ?: Icon.createWithResource(
                        getAppContext(),
                        DrawableIds.ic_book_shortcut
                    )
                } else {
                    Icon.createWithResource(getAppContext(), DrawableIds.ic_book_shortcut)
                }
                // The form id is the shortcut id, so the same form keeps the same shortcut across
                // updates.
                ShortcutInfo.Builder(getAppContext(), form.id)
                    .setShortLabel(form.shortTitle ?: "")
                    .setLongLabel(form.title)
                    .setIcon(icon)
                    .setIntent(Intent(getAppContext(), TabbarMainActivity::class.java).apply {
                        // The action and the form id are what the activity receives to open this
                        // form.
                        action = "FORM_SHORTCUT"
                        setFormId(form.id)
                    })
                    .build()
            }
        }
    }

    private object LastReadFormsSelector : (AppState) -> List<Form>? {
        override fun invoke(state: AppState): List<Form>? {
            val formIds = with(state) {
                // Null when the user has no shelves under auth.id or no LAST_READ shelf, which
                // clears the shortcuts.
                shelves.slugUserShelves[auth.id]?.get(Shelf.Slug.LAST_READ)?.items
            } ?: return null

            // Ids with no loaded form are dropped.
            val formList = formIds.mapNotNullTo(mutableListOf()) { formId ->
                state.forms.objects[formId]
            }

            // With five resolved forms, those at indices 2 to 4 are kept in shelf order; fewer
            // than three are returned as they are.
            return formList.takeLast(3)
        }
    }

    private object ShortcutsUpdater : (List<Form>?, List<Form>?) -> Unit {
        /**
         * Only the first list drives the update; the second is ignored.
         */
        override fun invoke(forms: List<Form>?, otherForms: List<Form>?) = onFormsChanged(forms, otherForms)

        private fun onFormsChanged(forms: List<Form>?, otherForms: List<Form>?) =
            updateShortcuts(forms)
    }
}
