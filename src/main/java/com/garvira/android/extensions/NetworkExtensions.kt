/*
 * Bridges Retrofit calls into coroutines and reads response bodies, the app's custom headers and
 * transient network failures. enqueueSuspending links cancelling the Deferred back to the HTTP
 * call. The header helpers return null when their header is absent.
 */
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
import okhttp3.Headers
import okhttp3.ResponseBody
import okhttp3.internal.Util
import okhttp3.internal.http2.ConnectionShutdownException
import okhttp3.internal.http2.StreamResetException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

fun <T> Call<T>.enqueueSuspending(): Deferred<Response<T>>
{
	val deferred = CompletableDeferred<Response<T>>()
	// Cancelling the returned Deferred cancels the call too; an error while cancelling is only
	// logged, not thrown from the handler.
	deferred.invokeOnCompletion {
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
	// Retrofit calls onResponse for any HTTP reply, error codes included, so only transport
	// failures reach onFailure.
	this.enqueue(object: Callback<T> {
		override fun onResponse(call: Call<T>, response: Response<T>?)
		{
			if (response == null) {
				deferred.completeExceptionally(IllegalStateException("response is null"))
			} else {
				deferred.complete(response)
			}
		}

		override fun onFailure(call: Call<T>, e: Throwable?)
		{
			deferred.completeExceptionally(e ?: IllegalStateException())
		}
	})
	return deferred
}

/**
 * Only the language code is sent, so en_GB gives "en".
 */
fun Locale.toAcceptLanguage() = "${this.language}"

fun ResponseBody.readBodyAsString() = this.source().run {
	// Buffers the whole body; reading a clone leaves the source's buffer unconsumed.
	this.request(Long.MAX_VALUE)
	val charset = this@readBodyAsString.contentType()?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
	// A byte-order mark overrides the content-type charset, which defaults to UTF-8.
	val bomCharset = Util.bomAwareCharset(this, charset)
	this.buffer().clone().readString(bomCharset)
}

fun Headers.xGarviraCount(): Int? = this.xGarviraCountRelative()?.value

fun Headers.xGarviraCountRelative(): RelativeCount? = this.get("X-Garvira-Count")?.let {
	RelativeCount.fromXGarviraCount(it)
}

/**
 * Splits on bare commas, so spaces around items are kept.
 */
fun Headers.getGarviraDependencies(): List<String>? = this.get("X-Garvira-Dependencies")?.split(",")

fun Headers.xGarviraDeprecated(): Date? = this.get("X-Garvira-Deprecated")?.toDoubleOrNull()?.let {
	// The value is taken as possibly fractional seconds: 1.5 becomes 1500 ms.
	Date((it * 1000.0).roundToLong())
}

val Headers.xGarviraNewSegmentation get() = this.get("X-Garvira-New-Segmentation")

fun Headers.getGarviraPassword() = this.get("X-Garvira-Password")

val Headers.xGarviraPrivacy get() = this.get("X-Garvira-Privacy")?.let {
	try {
		// An unknown name yields null instead of throwing.
		PrivacyValue.valueOf(it)
	} catch (ex: IllegalArgumentException) {
		null
	}
}

fun Headers.getGarviraViewport() = this.get("X-Garvira-Viewport")

/**
 * Connection, timeout, unknown-host and SSL failures, plus the two HTTP/2 ones, count as transient;
 * everything else does not.
 */
val Throwable.isTransientNetworkError: Boolean get() = when(this) {
	is ConnectException, is ConnectionShutdownException, is SocketTimeoutException, is SSLException, is StreamResetException, is UnknownHostException -> true
	else -> false
}
