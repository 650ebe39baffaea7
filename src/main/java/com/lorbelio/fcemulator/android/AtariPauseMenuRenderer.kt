/*
 * Paints the pause menu over the canvas from the geometry that AtariPauseMenu.layout returns: a
 * translucent scrim, a rounded panel, a centred title, row labels, a rounded box per item, and a
 * metrics line below. The highlight comes from comparing each placed item with the menu's current
 * row and column, so draw must run again after move. The shared Paint is mutated throughout,
 * ending with FILL style and LEFT alignment.
 */
package com.lorbelio.fcemulator.android

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface

object AtariPauseMenuRenderer {
    fun draw(
        canvas: Canvas,
        paint: Paint,
        menu: AtariPauseMenu,
        title: String,
        metrics: String,
        canvasWidth: Float,
        canvasHeight: Float,
    ) {
        val layout = menu.layout(canvasWidth, canvasHeight)
        paint.style = Paint.Style.FILL
        paint.color = Color.argb(215, 0, 0, 0)
        canvas.drawRect(0f, 0f, canvasWidth, canvasHeight, paint)
        val panel = layout.panel
        paint.color = Color.rgb(25, 27, 29)
        canvas.drawRoundRect(panel.left, panel.top, panel.right, panel.bottom, 28f, 28f, paint)
        paint.textAlign = Paint.Align.CENTER
        // The title may shrink to fit the panel width minus PADDING on each side.
        text(canvas, paint, title, (panel.left + panel.right) / 2f, layout.titleBaseline, 32f, true, Color.WHITE, panel.width - AtariPauseMenu.PADDING * 2)
        paint.textAlign = Paint.Align.LEFT
        layout.labels.forEach { label ->
            text(canvas, paint, label.text, label.x, label.baseline, 18f, false, Color.rgb(160, 166, 170), Float.MAX_VALUE)
        }
        layout.items.forEach { placed ->
            val box = placed.box
            val item = placed.item
            // Only the placed item at the menu's cursor matches.
            val selected = placed.row == menu.row && placed.column == menu.column
            paint.style = Paint.Style.FILL
            paint.color = when {
                selected -> Color.rgb(45, 116, 82)
                item.prominent -> Color.rgb(232, 234, 236)
                else -> Color.rgb(48, 51, 54)
            }
            // Boxes shorter than BUTTON_HEIGHT are grid keys (KEY_HEIGHT), which get a smaller
            // radius and smaller text.
            val radius = if (box.height < AtariPauseMenu.BUTTON_HEIGHT) 10f else 14f
            canvas.drawRoundRect(box.left, box.top, box.right, box.bottom, radius, radius, paint)
            if (selected) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = 3f
                paint.color = Color.WHITE
                // The stroke is inset by half its width so the 3px outline stays inside the box.
                canvas.drawRoundRect(box.left + 1.5f, box.top + 1.5f, box.right - 1.5f, box.bottom - 1.5f, radius, radius, paint)
                paint.style = Paint.Style.FILL
            }
            // Destructive text colour wins over the others. Prominent items have a light fill, so
            // their text is black unless selected, since the selected fill is green.
            val color = when {
                item.destructive -> Color.rgb(255, 145, 135)
                item.prominent && !selected -> Color.BLACK
                else -> Color.WHITE
            }
            val textSize = if (box.height < AtariPauseMenu.BUTTON_HEIGHT) 21f else 24f
            paint.textAlign = Paint.Align.CENTER
            // Offsetting the baseline by 0.36 of the text size roughly centres it vertically: 24
            // gives 8.64 below the middle.
            text(canvas, paint, item.title, (box.left + box.right) / 2f, (box.top + box.bottom) / 2f + textSize * 0.36f, textSize, true, color, box.width - 16f)
            paint.textAlign = Paint.Align.LEFT
        }
        text(canvas, paint, metrics, panel.left + AtariPauseMenu.PADDING, layout.metricsBaseline, 16f, false, Color.rgb(160, 166, 170), Float.MAX_VALUE)
    }

    private fun text(
        canvas: Canvas,
        paint: Paint,
        value: String,
        x: Float,
        y: Float,
        size: Float,
        bold: Boolean,
        color: Int,
        maxWidth: Float,
    ) {
        paint.color = color
        paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        paint.textSize = size
        val measured = paint.measureText(value)
        // Text shrinks to fit but not below 70%. Size 24 with measured 200 and maxWidth 100 gives
        // max(16.8, 12) = 16.8, so long text can still overflow. Float.MAX_VALUE turns shrinking
        // off.
        if (measured > maxWidth) paint.textSize = maxOf(size * 0.7f, size * maxWidth / measured)
        canvas.drawText(value, x, y, paint)
    }
}
