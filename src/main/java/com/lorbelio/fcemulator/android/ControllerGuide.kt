/*
 * Draws a static controller legend into a given rectangle of a canvas. It paints a bordered panel,
 * a title, a cross-shaped directional pad, a diamond of four face buttons and three labelled
 * system chips, with wording switched between arcade and NES. Positions are fixed pixel offsets
 * from the top of the bounds, so draw returns without drawing when the bounds are narrower than
 * 130 or shorter than 500, and whatever falls outside is clipped. The caller's Paint is changed in
 * style, color, size and typeface, and keeps its last state.
 */
package com.lorbelio.fcemulator.android

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

import kotlin.jvm.JvmStatic

object ControllerGuide {
    @JvmStatic
    fun draw(canvas: Canvas, paint: Paint, bounds: RectF, arcade: Boolean) {
        if ((bounds.width() < 130f) || (bounds.height() < 500f)) return
        canvas.save()
        canvas.clipRect(bounds)
        val cx = bounds.centerX()
        // Sets the arm size of the pad as 18% of the width, held between 22 and 34. A width of 150
        // gives 27.
        val u = minOf(34f, maxOf(22f, bounds.width() * 0.18f))

        paint.style = Paint.Style.FILL
        paint.color = Color.rgb(25, 27, 29)
        canvas.drawRoundRect(bounds, 22f, 22f, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 2f
        paint.color = Color.rgb(86, 94, 96)
        canvas.drawRoundRect(bounds, 22f, 22f, paint)
        paint.style = Paint.Style.FILL

        label(canvas, paint, if (arcade) "ARCADE" else "NES", cx, bounds.top + 54f, 21f, Color.rgb(225, 228, 226))

        val dx = cx
        val dy = bounds.top + 200f
        paint.color = Color.rgb(61, 65, 67)
        // Two overlapping rounded bars, each 0.96u thick and 2.9u long, form the cross.
        canvas.drawRoundRect(dx - u * 0.48f, dy - u * 1.45f, dx + u * 0.48f, dy + u * 1.45f, 7f, 7f, paint)
        canvas.drawRoundRect(dx - u * 1.45f, dy - u * 0.48f, dx + u * 1.45f, dy + u * 0.48f, 7f, 7f, paint)

        val buttonsY = bounds.top + 445f
        // buttonR is the offset of each button center from the cluster center, while the circles
        // keep a fixed radius of 25. A width of 150 gives an offset of 36.
        val buttonR = minOf(42f, bounds.width() * 0.24f)
        circle(canvas, paint, cx, buttonsY + buttonR, if (arcade) "1" else "A", Color.rgb(60, 155, 106))
        circle(canvas, paint, cx + buttonR, buttonsY, if (arcade) "2" else "B", Color.rgb(197, 86, 75))
        circle(canvas, paint, cx - buttonR, buttonsY, if (arcade) "3" else "", Color.rgb(87, 129, 190))
        circle(canvas, paint, cx, buttonsY - buttonR, if (arcade) "4" else "", Color.rgb(205, 163, 65))

        val systemY = bounds.top + 590f
        chip(canvas, paint, bounds, systemY, if (arcade) "COIN  −" else "SELECT  −")
        chip(canvas, paint, bounds, systemY + 78f, "START  + / R")
        chip(canvas, paint, bounds, systemY + 156f, "MENU  L / BACK")
        label(canvas, paint, "↑  ↓  ←  →", cx, bounds.bottom - 42f, 18f, Color.rgb(150, 158, 158))
        canvas.restore()
    }

    private fun circle(canvas: Canvas, paint: Paint, x: Float, y: Float, text: String, color: Int) {
        paint.color = color
        canvas.drawCircle(x, y, 25f, paint)
        // An empty label draws the circle alone, which leaves the NES left and top buttons blank.
        if (text.length > 0) label(canvas, paint, text, x, y + 7f, 18f, Color.WHITE)
    }

    private fun chip(canvas: Canvas, paint: Paint, bounds: RectF, y: Float, text: String) {
        val inset = maxOf(10f, bounds.width() * 0.08f)
        paint.color = Color.rgb(47, 51, 53)
        canvas.drawRoundRect(bounds.left + inset, y, bounds.right - inset, y + 58f, 12f, 12f, paint)
        // Text shrinks to 12 in bounds narrower than 190, with the baseline 37 below the chip top.
        label(canvas, paint, text, bounds.centerX(), y + 37f, if (bounds.width() < 190f) 12f else 15f, Color.rgb(174, 230, 199))
    }

    private fun label(canvas: Canvas, paint: Paint, text: String, cx: Float, baseline: Float, textSize: Float, color: Int) {
        paint.color = color
        paint.textSize = textSize
        paint.setTypeface(AppFont.of(700))
        // Centers the text horizontally by subtracting half its measured width, with `baseline` as
        // the text baseline.
        canvas.drawText(text, cx - paint.measureText(text) / 2f, baseline, paint)
    }
}
