/*
 * Checks the inset hit test for each shape, and the functions that step the corner and shape
 * settings round and parse them from stored names. The circle's area is the ellipse inside the
 * rectangle. The plain and rounded shapes take in a point near the box's top-left corner.
 */
package com.meldenor.stream.core.gl

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class InsetTest {

    @Test
    fun hitTestFollowsTheShape() {
        val rect = InsetScreenRect(100f, 100f, 300f, 200f)
        for (shape in InsetShape.entries) {
            assertTrue(shape.name, insetContainsPoint(rect, 200f, 150f, shape))
            assertFalse(shape.name, insetContainsPoint(rect, 99f, 150f, shape))
            assertFalse(shape.name, insetContainsPoint(InsetScreenRect.UNSET, 0f, 0f, shape))
        }
        // A box corner is on the plain and rounded inset, but outside the circle's ellipse.
        assertTrue(insetContainsPoint(rect, 105f, 105f, InsetShape.FILL))
        assertTrue(insetContainsPoint(rect, 105f, 105f, InsetShape.ROUNDED))
        // Against the ellipse centred at (200, 150) with radii 100 and 50, the point (105, 105)
        // gives 0.95² + 0.9² ≈ 1.71, which is outside. The point (295, 150) gives 0.9025, which is
        // inside.
        assertFalse(insetContainsPoint(rect, 105f, 105f, InsetShape.CIRCLE))
        assertTrue(insetContainsPoint(rect, 295f, 150f, InsetShape.CIRCLE))
    }

    @Test
    fun cornerAndShapeCycleThroughEveryValue() {
        assertEquals(InsetCorner.BOTTOM_LEFT, nextInsetCorner(InsetCorner.BOTTOM_RIGHT))
        assertEquals(InsetCorner.TOP_LEFT, nextInsetCorner(InsetCorner.BOTTOM_LEFT))
        val corners = generateSequence(InsetCorner.TOP_LEFT, ::nextInsetCorner).take(5).toList()
        assertEquals(InsetCorner.entries.toSet(), corners.take(4).toSet())
        assertEquals(InsetCorner.TOP_LEFT, corners[4])
        val shapes = generateSequence(InsetShape.FILL, ::nextInsetShape).take(4).toList()
        // Four steps from FILL equal the entries plus FILL, so there are three shapes and they
        // cycle in declaration order.
        assertEquals(InsetShape.entries + InsetShape.FILL, shapes)
        // A null corner name gives BOTTOM_RIGHT, and an unknown shape name gives FILL.
        assertEquals(InsetCorner.BOTTOM_RIGHT, InsetCorner.fromName(null))
        assertEquals(InsetShape.CIRCLE, InsetShape.fromName("CIRCLE"))
        assertEquals(InsetShape.FILL, InsetShape.fromName("HEART"))
    }
}
