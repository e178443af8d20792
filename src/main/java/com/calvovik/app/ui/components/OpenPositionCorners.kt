package com.calvovik.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Four rounded L-brackets, one per corner of [modifier]'s bounds — the
 * "this trade is currently open" marker drawn around an entry block.
 * The host supplies its own padding/alignment; this fills whatever it's given.
 *
 * @param color stroke colour.
 * @param cornerRadius radius of each bracket's rounded corner.
 * @param extendBy straight extension past each rounded corner, along both adjacent edges.
 * @param stroke stroke width of the bracket line.
 * @param inset how far the brackets sit inside the bounds on every side.
 */
@Composable
fun OpenPositionCorners(
    modifier: Modifier,
    color: Color,
    cornerRadius: Dp = 14.dp,
    extendBy: Dp = 3.dp,
    stroke: Dp = 4.dp,
    inset: Dp = 0.dp,
) {
    Canvas(modifier = modifier) {
        val r = cornerRadius.toPx()
        val e = extendBy.toPx()
        val s = stroke.toPx()
        val o = inset.toPx()
        val w = size.width
        val h = size.height
        // The stroke is centred on the path, so with inset 0 half its width lies outside the
        // bounds; round caps add s/2 past each leg end.
        val p = Stroke(width = s, cap = StrokeCap.Round)

        // Distances from the left/top edge: end of the rounded corner, end of the extension.
        val cornerEnd = o + r
        // With defaults (r 14dp, e 3dp, inset 0) each bracket reaches 17dp along both edges.
        // Nothing clamps these, so a box narrower than 2 × legEnd makes brackets meet or overlap.
        val legEnd = cornerEnd + e

        // Top-left
        val topLeft = Path()
        // Each bracket is one continuous path from one leg end, around the corner, to the other,
        // so it strokes as a single line.
        topLeft.moveTo(o, legEnd)
        topLeft.lineTo(o, cornerEnd)
        // A quadratic with its control point at the box corner approximates, not exactly traces, a
        // quarter circle of radius r.
        topLeft.quadraticBezierTo(o, o, cornerEnd, o)
        topLeft.lineTo(legEnd, o)
        drawPath(topLeft, color, style = p)

        // Top-right
        val right = w - o
        // The other corners mirror the top-left, measuring r and e inward from the right and
        // bottom edges.
        val rightCornerEnd = right - r
        val rightLegEnd = rightCornerEnd - e
        val topRight = Path()
        topRight.moveTo(rightLegEnd, o)
        topRight.lineTo(rightCornerEnd, o)
        topRight.quadraticBezierTo(right, o, right, cornerEnd)
        topRight.lineTo(right, legEnd)
        drawPath(topRight, color, style = p)

        // Bottom-right
        val bottom = h - o
        val bottomCornerEnd = bottom - r
        val bottomLegEnd = bottomCornerEnd - e
        val bottomRight = Path()
        bottomRight.moveTo(right, bottomLegEnd)
        bottomRight.lineTo(right, bottomCornerEnd)
        bottomRight.quadraticBezierTo(right, bottom, rightCornerEnd, bottom)
        bottomRight.lineTo(rightLegEnd, bottom)
        drawPath(bottomRight, color, style = p)

        // Bottom-left
        val bottomLeft = Path()
        bottomLeft.moveTo(legEnd, bottom)
        bottomLeft.lineTo(cornerEnd, bottom)
        bottomLeft.quadraticBezierTo(o, bottom, o, bottomCornerEnd)
        bottomLeft.lineTo(o, bottomLegEnd)
        drawPath(bottomLeft, color, style = p)
    }
}
