package com.meldenor.stream.core.gl

/** Corner of the canvas the picture-in-picture inset is anchored to, in clockwise order. */
enum class InsetCorner {
    TOP_LEFT, TOP_RIGHT, BOTTOM_RIGHT, BOTTOM_LEFT;

    companion object {
        fun fromName(name: String?): InsetCorner =
            entries.firstOrNull { it.name == name } ?: BOTTOM_RIGHT
    }
}

/** Outline of the inset: the plain box, the box with rounded corners, or a circle. */
enum class InsetShape {
    FILL, ROUNDED, CIRCLE;

    companion object {
        fun fromName(name: String?): InsetShape =
            entries.firstOrNull { it.name == name } ?: FILL
    }
}

/** The next corner clockwise. */
fun nextInsetCorner(corner: InsetCorner): InsetCorner =
    InsetCorner.entries[(corner.ordinal + 1) % InsetCorner.entries.size]

fun nextInsetShape(shape: InsetShape): InsetShape =
    InsetShape.entries[(shape.ordinal + 1) % InsetShape.entries.size]

/** The inset's box in view pixels; [UNSET] while no inset is on screen. */
data class InsetScreenRect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    companion object {
        val UNSET = InsetScreenRect(0f, 0f, 0f, 0f)
    }
}

/** Whether (x, y) in view pixels falls on the inset; a circle inset is hit inside its ellipse only. */
fun insetContainsPoint(rect: InsetScreenRect, x: Float, y: Float, shape: InsetShape): Boolean {
    if (rect.right <= rect.left || rect.bottom <= rect.top) return false
    if (x < rect.left || x > rect.right || y < rect.top || y > rect.bottom) return false
    if (shape != InsetShape.CIRCLE) return true
    val rx = (rect.right - rect.left) / 2f
    val ry = (rect.bottom - rect.top) / 2f
    val dx = (x - (rect.left + rx)) / rx
    val dy = (y - (rect.top + ry)) / ry
    return dx * dx + dy * dy <= 1f
}
