/*
 * Validates a div by visiting it, and every type except a grid passes. A grid's items are placed
 * in order into its columns while tracking how long each column stays occupied. The grid fails on
 * an overrun, an overlap, a wrap-content axis whose children all match the parent, or uneven final
 * rows.
 */
package com.yandex.div.core.view2

import com.yandex.div.internal.Assert
import com.yandex.div.internal.core.DivVisitor
import com.yandex.div.json.expressions.ExpressionResolver
import com.yandex.div2.Div
import com.yandex.div2.DivSize
import kotlin.math.max

open class DivValidator : DivVisitor<Boolean>() {

    open fun validate(div: Div, resolver: ExpressionResolver): Boolean {
        return visit(div, resolver)
    }

    override fun defaultVisit(data: Div, resolver: ExpressionResolver): Boolean = true

    override fun visit(data: Div.Grid, resolver: ExpressionResolver): Boolean {
        // Each slot holds how many more rows its column stays occupied, where 0 means free.
        val columnCount = data.value.columnCount.evaluate(resolver).toIntSafely()
        val columns = IntArray(columnCount)

        var emptyItemCountHorizontal = 0
        var emptyItemCountVertical = 0

        data.value.items.forEach { div ->
            val row = columns.minOrNull() ?: 0

            // Advance by the smallest count so the item lands in the first column to free up. For
            // example, at [2,1] row is 1, column is 1, and the array becomes [1,0].
            var column = columns.indexOf(row)
            for (i in columns.indices) {
                columns[i] -= row
                columns[i] = max(0, columns[i])
            }

            val childDiv = div.value()
            val columnSpan = childDiv.columnSpan?.evaluate(resolver)?.toIntSafely() ?: 1
            val rowSpan = childDiv.rowSpan?.evaluate(resolver)?.toIntSafely() ?: 1

            val columnEnd = column + columnSpan
            if (columnEnd > columnCount) {
                return false
            }

            // A cell still held by an earlier row span fails the grid.
            while (column < columnEnd) {
                if (columns[column] > 0) {
                    return false
                }
                columns[column] = rowSpan
                column++
            }

            if (childDiv.width is DivSize.MatchParent) emptyItemCountHorizontal++
            if (childDiv.height is DivSize.MatchParent) emptyItemCountVertical++
        }

        // With no items both counts are 0, so an empty wrap-content grid fails as well.
        if (data.value.width is DivSize.WrapContent && emptyItemCountHorizontal == data.value.items.size) return false
        if (data.value.height is DivSize.WrapContent && emptyItemCountVertical == data.value.items.size) return false

        // Different leftover counts mean the last rows end unevenly.
        for (column in columns.indices) {
            if (columns[column] != columns.first()) {
                return false
            }
        }

        return true
    }
}

// Converts to Int; values outside the Int range are reported and clamped to its bounds.
private inline fun Long.toIntSafely(): Int {
    // Shifting by 31 leaves 0 or -1 only for values that fit an Int, so 2^31 gives 1 and clamps to
    // Int.MAX_VALUE.
    val highBits = this shr 31
    return if (highBits == 0L || highBits == -1L) {
        toInt()
    } else {
        if (Assert.isEnabled()) {
            Assert.fail("Unable convert '$this' to Int")
        }
        if (this > 0L) Int.MAX_VALUE else Int.MIN_VALUE
    }
}
