package com.garvira.android.features.bookpurchase

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import app.resources.AnimIds
import java.io.Serializable

/**
 * What the purchase flow has chosen so far: the form, who pays ("user" or "school" and its id),
 * and who receives it. Each screen passes it on to the next in its arguments.
 */
data class BookPurchaseParams(
    val formId: String,
    val purchaserKind: String? = null,
    val purchaserId: String? = null,
    val recipientIds: List<String>? = null,
    val recipientsCount: Int = 0,
) : Serializable

private const val BOOK_PURCHASE_PARAMS = "bookPurchaseParams"

fun Bundle.writeBookPurchaseParams(params: BookPurchaseParams) = putSerializable(BOOK_PURCHASE_PARAMS, params)

fun Bundle.readBookPurchaseParams(): BookPurchaseParams? = getSerializable(BOOK_PURCHASE_PARAMS) as? BookPurchaseParams

fun Bundle.putBookPurchaseParams(params: BookPurchaseParams) = writeBookPurchaseParams(params)

fun Bundle.getBookPurchaseParams(): BookPurchaseParams? = readBookPurchaseParams()

/**
 * Moves to the next screen of the purchase graph, entering with [enterAnim] (0 for none); [options]
 * adds to the navigation options, such as popping the current screen.
 */
fun NavController.navigateToBookPurchaseDestination(
    @IdRes destinationId: Int,
    args: Bundle?,
    options: NavOptions.Builder.() -> Unit = {},
    enterAnim: Int = AnimIds.defaultEnter,
) {
    val navOptions = NavOptions.Builder()
        .setEnterAnim(enterAnim)
        .setExitAnim(AnimIds.defaultExit)
        .apply(options)
        .build()
    navigate(destinationId, args, navOptions)
}
