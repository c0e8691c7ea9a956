/*
 * Store-page blocks are modelled as a sealed class, and each subclass passes the base the same
 * type string that the Adapter's map pairs it with. Those two strings must be changed together, or
 * blocks of that kind read as Unknown. Carousel and the crossline kinds nest their own item
 * classes, and their links go through BookstoreTarget.
 */
package com.garvira.android.models

import com.google.gson.annotations.JsonAdapter

/**
 * One block of a store page. In JSON the kind is under "type": "carousel", "crossline-forms",
 * "crossline-authors", "crossline-users", "crossline-cards", "embedded-form", "image",
 * "separator"; anything else reads as Unknown.
 */
@JsonAdapter(BookstoreContent.Adapter::class)
sealed class BookstoreContent(val type: String) {

    /** Slides, each with the variant shown on phones. */
    data class Carousel(val items: List<Item> = emptyList()) : BookstoreContent("carousel") {
        /**
         * Only the phone variant is modelled, and it is null when the slide has none.
         */
        data class Item(val mobile: Variant? = null)

        /**
         * Any of the image, the tap target and the buttons may be absent.
         */
        data class Variant(
            val imageUrl: String? = null,
            val target: BookstoreTarget? = null,
            val buttonGroup: ButtonGroup? = null,
        )

        /**
         * When the JSON gives no main button or position, the default is an empty-titled button on
         * the LEFT.
         */
        data class ButtonGroup(
            val main: Button = Button(),
            val secondary: Button? = null,
            val position: Position = Position.LEFT,
        ) {
            enum class Position { LEFT, CENTER, RIGHT }
        }

        /**
         * target is nullable, so a button may lead nowhere.
         */
        data class Button(val title: String = "", val target: BookstoreTarget? = null)
    }

    /** A horizontal row with an optional header and a "see all" target. */
    sealed class Crossline(type: String) : BookstoreContent(type) {
        /**
         * All four crossline kinds share header and seeAll, and each adds only its own list.
         */
        abstract val header: Header?
        abstract val seeAll: BookstoreTarget?

        data class Header(val title: String = "", val description: String? = null)

        /**
         * Holds only form ids, which are resolved to forms elsewhere.
         */
        data class Forms(
            override val header: Header? = null,
            override val seeAll: BookstoreTarget? = null,
            val formIds: List<String> = emptyList(),
        ) : Crossline("crossline-forms")

        data class Authors(
            override val header: Header? = null,
            override val seeAll: BookstoreTarget? = null,
            val authorIds: List<String> = emptyList(),
        ) : Crossline("crossline-authors")

        data class Users(
            override val header: Header? = null,
            override val seeAll: BookstoreTarget? = null,
            val userIds: List<String> = emptyList(),
        ) : Crossline("crossline-users")

        /**
         * Unlike the other crosslines, Cards holds full items rather than ids.
         */
        data class Cards(
            override val header: Header? = null,
            override val seeAll: BookstoreTarget? = null,
            val items: List<Item> = emptyList(),
        ) : Crossline("crossline-cards") {
            // Each field is optional, so a card may lack a title, an image or a target.
            data class Item(val title: String? = null, val imageUrl: String? = null, val target: BookstoreTarget? = null)
        }
    }

    /**
     * A single form by id, with "" when the JSON gives none.
     */
    data class EmbeddedForm(val formId: String = "") : BookstoreContent("embedded-form")

    data class Image(val imageUrl: String? = null) : BookstoreContent("image")

    /** A full-width separating line; it carries no data. */
    data object Separator : BookstoreContent("separator")

    /**
     * The Adapter's fallback class, which holds no data.
     */
    object Unknown : BookstoreContent("unknown")

    /**
     * The map's keys must equal the type strings the subclasses pass to the base, and Unknown
     * catches every other value.
     */
    class Adapter : TypedJsonAdapter<BookstoreContent>(
        "type",
        mapOf(
            "carousel" to Carousel::class.java, "crossline-forms" to Crossline.Forms::class.java,
            "crossline-authors" to Crossline.Authors::class.java, "crossline-users" to Crossline.Users::class.java,
            "crossline-cards" to Crossline.Cards::class.java, "embedded-form" to EmbeddedForm::class.java,
            "image" to Image::class.java, "separator" to Separator::class.java,
        ),
        Unknown::class.java,
    )
}
