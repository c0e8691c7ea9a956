package com.garvira.android.extensions

import com.garvira.android.models.PrivacyValue
import com.garvira.android.models.RelativeCount
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Date
import java.util.Locale
import javax.net.ssl.SSLException
import kotlin.math.roundToLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import logging.Logger

/**
 * Cancelling the returned Deferred calls cancel() on the receiver; errors from that cancel are
 * logged, not rethrown.
 */
fun <T> bf.b_2<T>.enqueueSuspending(): Deferred<bf.y_2<T>>
{
	val deferred = CompletableDeferred<bf.y_2<T>>()
	deferred.invokeOnCompletion {
		// Only cancellation reaches the receiver; normal or failed completion leaves it alone.
		if (deferred.isCancelled)
		{
			try
			{
				this@enqueueSuspending.cancel()
			}
			catch (cancelError: Throwable)
			{
				Logger.error(cancelError, "Failed to cancel request call")
			}
		}
	}
	this.H(object: bf.d_2<T> {
		override fun a(call: bf.b_2<T>, response: bf.y_2<T>?)
		{
			// A null response fails the Deferred instead of completing with null.
			if (response == null) {
				deferred.completeExceptionally(IllegalStateException("response is null"))
			} else {
				deferred.complete(response)
			}
		}

		override fun b(call: bf.b_2<T>, e: Throwable?)
		{
			// A null throwable still fails it, with a bare IllegalStateException.
			deferred.completeExceptionally(e ?: IllegalStateException())
		}
	})
	return deferred
}

/**
 * Only the language code, no region, e.g. en_US gives "en".
 */
fun Locale.asAcceptLanguage() = "${this.language}"

fun rd.d0_2.stringRetained() = this.source().run {
	this.h0(Long.MAX_VALUE)
	val charset = this@stringRetained.contentType()?.b(Charsets.UTF_8) ?: Charsets.UTF_8
	val bomCharset = sd.c_2.c(this, charset)
	this.e().clone().Y(bomCharset)
}

fun rd.s_2.xGarviraCount(): Int? = this.xGarviraCountRelative()?.value

fun rd.s_2.xGarviraCountRelative(): RelativeCount? = this.c("X-Garvira-Count")?.let {
	RelativeCount.fromXGarviraCount(it)
}

/**
 * Split on commas without trimming, so spaces after commas stay in the names.
 */
fun rd.s_2.xGarviraDependencies(): List<String>? = this.c("X-Garvira-Dependencies")?.split(",")

/**
 * The header holds seconds, possibly fractional, e.g. 1.5 becomes 1500 ms; a non-numeric value
 * gives null.
 */
fun rd.s_2.xGarviraDeprecated(): Date? = this.c("X-Garvira-Deprecated")?.toDoubleOrNull()?.let {
	Date((it * 1000.0).roundToLong())
}

val rd.s_2.xGarviraNewSegmentation get() = this.c("X-Garvira-New-Segmentation")

val rd.s_2.xGarviraPassword get() = this.c("X-Garvira-Password")

/**
 * Must match a PrivacyValue name exactly, case included; anything else gives null.
 */
val rd.s_2.xGarviraPrivacy get() = this.c("X-Garvira-Privacy")?.let {
	try {
		PrivacyValue.valueOf(it)
	} catch (ex: IllegalArgumentException) {
		null
	}
}

val rd.s_2.xGarviraViewport get() = this.c("X-Garvira-Viewport")

/**
 * Connection, timeout, unknown-host and SSL failures, plus the two xd types, count as transient;
 * everything else does not.
 */
val Throwable.isTransientNetworkError: Boolean get() = when(this) {
	is ConnectException, is xd.a_2, is SocketTimeoutException, is SSLException, is xd.n_2, is UnknownHostException -> true
	else -> false
}
