/*
 * Immutable description of a fold, holding its bounds, type and state. It is validated on
 * construction and compared by all three values.
 */
package window.layout

import geometry.BoundingBox

class HardwareFoldingFeature(
    val bounds: BoundingBox,
    val type: LayoutElement,
    val state: LayoutElement
) {

    init {
        // Rejects only when both width and height are zero, so a zero-width strip with some height
        // is accepted.
        if (bounds.right - bounds.left == 0 && bounds.bottom - bounds.top == 0) {
            throw IllegalArgumentException("Bounds must be non zero")
        }
        // Passes when either left or top is 0. For example, left 0 and top 500 is accepted, but
        // left 10 and top 500 is rejected.
        if (bounds.left != 0 && bounds.top != 0) {
            throw IllegalArgumentException(
                "Bounding rectangle must start at the top or left window edge for folding features"
            )
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as HardwareFoldingFeature
        if (bounds != other.bounds) return false
        if (type != other.type) return false
        if (state != other.state) return false
        return true
    }

    override fun hashCode(): Int {
        var result = bounds.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + state.hashCode()
        return result
    }

    override fun toString(): String {
        return "${HardwareFoldingFeature::class.java.simpleName} { $bounds, type=$type, " +
            "state=$state }"
    }
}
