package com.garvira.android.models

import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.annotations.JsonAdapter
import java.lang.reflect.Type
import java.text.NumberFormat
import java.util.Currency

/**
 * Prices in JSON are objects whose "method" names the kind: "free", "stripe",
 * "publisher-credits", "simonschuster", "medium-employee". Any other method reads as Unknown.
 * Amounts of Stripe are in hundredths of the currency; amounts of publisher credits are credits.
 */
sealed class Price {

    /** The terms of the licence a price grants: from [after], until [before], for [durationSeconds]. */
    data class Licence(
        val after: EpochTimestamp? = null,
        val before: EpochTimestamp? = null,
        val durationSeconds: Int? = null,
    )

    /** A way a form is offered in the store; [key] names it in the purchase calls. */
    @JsonAdapter(Store.Adapter::class)
    sealed class Store(val method: String) : Price() {
        abstract val key: String
        abstract val licence: Licence?

        /** grantedByCatalog lists the catalogs through which the form is free. */
        data class Free(
            override val key: String = "",
            override val licence: Licence? = null,
            val grantedByCatalog: List<String>? = null,
        ) : Store("free")

        /** [maxAmount] is the former price, shown struck through. */
        data class Stripe(
            override val key: String = "",
            override val licence: Licence? = null,
            val amount: Int = 0,
            val currency: String? = null,
            val credits: Int? = null,
            val maxAmount: Int? = null,
        ) : Store("stripe") {
            val formattedPrice: String
                get() = formatAmount(amount, currency)

            val formattedMaxAmount: String?
                get() = maxAmount?.let { formatAmount(it, currency) }
        }

        data class PublisherCredits(
            override val key: String = "",
            override val licence: Licence? = null,
            val amount: Int = 0,
            val publisherCurrency: String = "",
        ) : Store("publisher-credits")

        data class SimonSchuster(override val key: String = "", override val licence: Licence? = null) : Store("simonschuster")

        data class MediumEmployee(override val key: String = "", override val licence: Licence? = null) : Store("medium-employee")

        data class Unknown(override val key: String = "", override val licence: Licence? = null) : Store("unknown")

        /** The order prices are listed in: by kind as declared above, then cheapest first. */
        class DisplayComparator : Comparator<Store> {
            override fun compare(a: Store, b: Store): Int =
                compareValuesBy(a, b, { STORE_KINDS.indexOf(it.javaClass) }, { amountOf(it) })

            private fun amountOf(price: Store) = when (price) {
                is Stripe -> price.amount
                is PublisherCredits -> price.amount
                else -> 0
            }
        }

        class Adapter : MethodAdapter<Store>(STORE_KINDS, Unknown::class.java)
    }

    /** What was paid for a purchase. */
    @JsonAdapter(Paid.Adapter::class)
    sealed class Paid(val method: String) : Price() {
        data class Stripe(val amount: Int = 0, val currency: String? = null, val credits: Int? = null) : Paid("stripe")

        data class PublisherCredits(val amount: Int = 0, val publisherCurrency: String? = null) : Paid("publisher-credits")

        class Unknown : Paid("unknown") {
            override fun equals(other: Any?) = other is Unknown
            override fun hashCode() = 0
        }

        class Adapter : MethodAdapter<Paid>(listOf(Stripe::class.java, PublisherCredits::class.java), Unknown::class.java)
    }

    /** Reads and writes the subclasses of [T] by their "method"; unknown methods give [unknown]. */
    abstract class MethodAdapter<T : Price>(
        private val kinds: List<Class<out T>>,
        private val unknown: Class<out T>,
    ) : JsonSerializer<T>, JsonDeserializer<T> {
        private val gson = Gson()

        override fun serialize(src: T, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
            gson.toJsonTree(src).asJsonObject.apply { addProperty("method", methodOf(src)) }

        override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): T {
            val method = (json as? JsonObject)?.get("method")?.takeIf { it.isJsonPrimitive }?.asString
            val kind = kinds.firstOrNull { METHODS[it.simpleName] == method } ?: unknown
            return gson.fromJson(json, kind)
        }
    }

    private companion object {
        val STORE_KINDS = listOf(
            Store.Free::class.java, Store.Stripe::class.java, Store.PublisherCredits::class.java,
            Store.SimonSchuster::class.java, Store.MediumEmployee::class.java, Store.Unknown::class.java,
        )

        val METHODS = mapOf(
            "Free" to "free",
            "Stripe" to "stripe",
            "PublisherCredits" to "publisher-credits",
            "SimonSchuster" to "simonschuster",
            "MediumEmployee" to "medium-employee",
        )

        fun methodOf(price: Price) = when (price) {
            is Store -> price.method
            is Paid -> price.method
        }

        /** An amount in hundredths, in the currency's format where the currency is known. */
        fun formatAmount(amount: Int, currency: String?): String {
            val formatter = try {
                currency?.let { NumberFormat.getCurrencyInstance().apply { this.currency = Currency.getInstance(it) } }
            } catch (e: IllegalArgumentException) {
                null
            } ?: NumberFormat.getNumberInstance()
            return formatter.format(amount / 100.0).replace(' ', '\u00A0')
        }
    }
}
