/*
 * Zero-fills a byte buffer from position 0 to its limit, in chunks of up to 1000 bytes, then
 * rewinds it.
 */
package com.garvira.android.extensions

import java.nio.Buffer
import java.nio.ByteBuffer

fun ByteBuffer.clearBuffer()
{
	(this as Buffer).position(0)
	while (this.remaining() >= 1)
	{
		this.put(zeroBytes, 0, zeroBytes.size.coerceAtMost(this.remaining()))
	}
	(this as Buffer).position(0)
}

private val zeroBytes = ByteArray(1000)
