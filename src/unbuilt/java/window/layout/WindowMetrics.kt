/*
 * Value holder that pairs window bounds with their insets. Equality and hash cover both fields,
 * and toString prints the insets under the label windowInsetsCompat.
 */
package window.layout

import androidx.core.view.WindowInsetsCompat
import geometry.BoundingBox

class WindowMetrics(
    val bounds: BoundingBox,
    _windowInsetsCompat: WindowInsetsCompat
) {
    val insets: WindowInsetsCompat = _windowInsetsCompat

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as WindowMetrics
        if (bounds != other.bounds) return false
        if (insets != other.insets) return false
        return true
    }

    /**
     * Combines the fields with multiplier 31 in the same order that equals compares them, so equal
     * metrics give equal hashes.
     */
    override fun hashCode(): Int {
        var result = bounds.hashCode()
        result = 31 * result + insets.hashCode()
        return result
    }

    override fun toString(): String {
        return "WindowMetrics( bounds=$bounds, " +
            "windowInsetsCompat=$insets)"
    }
}
