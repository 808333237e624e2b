/*
 * Holds a cached HTTP response's timestamps, handshake flag and headers, and round-trips them
 * through a line-based text form. One constructor copies them from an OkHttp Response. The other
 * reads back, in the same order, the lines writeTo emits: sent millis, received millis, flag,
 * header count, then one header per line.
 */
package app.http

import coil.util.i_2
import okhttp3.CacheControl
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import okio.BufferedSink
import okio.BufferedSource

/** A cached HTTP response entry. */
class CacheEntry {

    /**
     * Parsed on first access only; the lambda reads headers, which each constructor has set by
     * then.
     */
    private val lazyCacheControl = lazy(LazyThreadSafetyMode.NONE) { CacheControl.parse(headers) }
    private val lazyContentType = lazy(LazyThreadSafetyMode.NONE) { headers["Content-Type"]?.toMediaTypeOrNull() }
    val sentRequestMillis: Long
    val receivedResponseMillis: Long

    val cacheControl: CacheControl get() = lazyCacheControl.value
    val contentType: MediaType? get() = lazyContentType.value
    val headers: Headers
    val hasHandshake: Boolean

    constructor(source: BufferedSource) {
        sentRequestMillis = source.readUtf8LineStrict().toLong()
        receivedResponseMillis = source.readUtf8LineStrict().toLong()
        // Any positive number counts as true; writeTo writes only 1 or 0.
        hasHandshake = source.readUtf8LineStrict().toInt() > 0
        headers = Headers.Builder().apply {
            // Reads the count line, then exactly that many header lines; a non-numeric line or an
            // early end of input throws.
            repeat(source.readUtf8LineStrict().toInt()) {
                i_2.b(this, source.readUtf8LineStrict())
            }
        }.build()
    }

    constructor(response: Response) {
        sentRequestMillis = response.sentRequestAtMillis
        receivedResponseMillis = response.receivedResponseAtMillis
        hasHandshake = response.handshake != null
        headers = response.headers
    }

    fun writeTo(sink: BufferedSink) {
        sink.writeDecimalLong(sentRequestMillis).writeByte('\n'.code)
        sink.writeDecimalLong(receivedResponseMillis).writeByte('\n'.code)
        sink.writeDecimalLong(if (hasHandshake) 1L else 0L).writeByte('\n'.code)
        sink.writeDecimalLong(headers.size.toLong()).writeByte('\n'.code)
        repeat(headers.size) { i ->
            sink.writeUtf8(headers.name(i)).writeUtf8(": ").writeUtf8(headers.value(i)).writeByte('\n'.code)
        }
    }
}
