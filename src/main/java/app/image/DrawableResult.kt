/*
 * Holds a loaded drawable, whether it came from cache, and the ImageSource that supplied it, and
 * compares results by value over those three fields.
 */
package app.image

import android.graphics.drawable.Drawable
import source.ImageSource

class DrawableResult(
    val drawable: Drawable,
    val fromCache: Boolean,
    val dataSource: ImageSource,
) : ImageResult()
{
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        return other is DrawableResult && drawable == other.drawable &&
                fromCache == other.fromCache && dataSource == other.dataSource
    }

    /**
     * Mixes the same three fields that equals compares, so equal results always get equal hash
     * codes.
     */
    override fun hashCode(): Int {
        var result = drawable.hashCode()
        result = 31 * result + fromCache.hashCode()
        result = 31 * result + dataSource.hashCode()
        return result
    }
}
