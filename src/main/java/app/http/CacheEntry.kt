package app.http

import coil.util.i_2
import okio.f_2
import okio.g_2
import xe.b0
import xe.d_2
import xe.t_2
import xe.w_2

/** A cached HTTP response entry. */
class CacheEntry {

    /**
     * With LazyThreadSafetyMode.NONE this parses once on first access, but the result is not
     * synchronised across threads.
     */
    private val lazyCacheControl = lazy(LazyThreadSafetyMode.NONE) { d_2.n.b(headers) }
    private val lazyContentType = lazy(LazyThreadSafetyMode.NONE) { headers.a("Content-Type")?.let { w_2.e.b(it) } }
    val sentRequestMillis: Long
    val receivedResponseMillis: Long

    val cacheControl: d_2 get() = lazyCacheControl.value
    val contentType: w_2? get() = lazyContentType.value
    val headers: t_2
    val hasHandshake: Boolean

    /**
     * The fields are read in the same order writeTo emits them: two timestamps, a handshake flag,
     * a header count, then that many header lines. Both methods must change together.
     */
    constructor(source: g_2) {
        sentRequestMillis = source.n0().toLong()
        receivedResponseMillis = source.n0().toLong()
        // Any value above zero means a handshake was recorded. writeTo writes only 1 or 0.
        hasHandshake = source.n0().toInt() > 0
        headers = t_2.a_2().apply {
            repeat(source.n0().toInt()) {
                i_2.b(this, source.n0())
            }
        }.e()
    }

    constructor(response: b0) {
        sentRequestMillis = response.L0()
        receivedResponseMillis = response.J0()
        hasHandshake = response.u() != null
        headers = response.y()
    }

    fun writeTo(sink: f_2) {
        sink.I(sentRequestMillis).writeByte('\n'.code)
        sink.I(receivedResponseMillis).writeByte('\n'.code)
        sink.I(if (hasHandshake) 1L else 0L).writeByte('\n'.code)
        sink.I(headers.size.toLong()).writeByte('\n'.code)
        repeat(headers.size) { i ->
            sink.j0(headers.e(i)).j0(": ").j0(headers.h(i)).writeByte('\n'.code)
        }
    }
}
