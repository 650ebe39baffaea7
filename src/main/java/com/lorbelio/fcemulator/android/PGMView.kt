/*
 * Shows 448x224 PGM frames that another thread hands in, fitted to the view at 4:3, or 3:4 when
 * the display is turned a quarter turn. submit copies each frame into a pending buffer under a
 * lock and marks it dirty. The next drawPicture moves the buffer into the bitmap, then fits,
 * centres and rotates it. setDisplayRotation turns a Surface rotation constant into degrees.
 * historyThumbnailPng encodes the latest pending pixels as a PNG.
 */
package com.lorbelio.fcemulator.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.view.Surface
import android.view.View
import kotlin.math.min

internal class PGMView(context: Context) : GameSurfaceView(context) {
    private val bitmap = Bitmap.createBitmap(448, 224, Bitmap.Config.ARGB_8888)
    /**
     * Written by submit and read by drawPicture and historyThumbnailPng, always while holding
     * lock.
     */
    private val pending = IntArray(448 * 224)
    private val frameSource = Rect(0, 0, 448, 224)
    private val frameTarget = RectF()
    private val bitmapTarget = RectF()
    private val lock = Any()
    private var dirty = false
    /**
     * Stays false until the first dirty buffer is uploaded, and until then drawPicture draws
     * nothing.
     */
    private var hasFrame = false
    private var quarterTurn = false
    private var rotationDegrees = 0

    init {
        paint.isFilterBitmap = false
        setBackgroundColor(Color.BLACK)
        setLayerType(View.LAYER_TYPE_HARDWARE, null)
        keepScreenOn = true
        contentDescription = t("PGM 游戏画面", "PGM game screen")
    }

    fun submit(pixels: IntArray?) {
        if (pixels == null || pixels.size != pending.size)
            throw IllegalArgumentException("Invalid PGM frame")
        synchronized(lock) {
            System.arraycopy(pixels, 0, pending, 0, pending.size)
            dirty = true
        }
        postInvalidateOnAnimation()
    }

    fun historyThumbnailPng(): ByteArray? {
        val pixels = synchronized(lock) {
            // Null only when no frame was ever submitted. pending keeps the latest frame even
            // after it is uploaded.
            if (!hasFrame && !dirty) return null
            pending.copyOf()
        }
        return SaveHistoryThumbnail.png(pixels, 448, 224)
    }

    fun setDisplayRotation(rotation: Int) {
        quarterTurn = rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270
        rotationDegrees = when (rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        invalidate()
    }

    fun displayRotationDegreesForTesting() = rotationDegrees

    override fun drawPicture(canvas: Canvas) {
        synchronized(lock) {
            if (dirty) {
                bitmap.setPixels(pending, 0, 448, 0, 0, 448, 224)
                dirty = false
                hasFrame = true
            }
        }
        if (!hasFrame) return
        val aspect = if (quarterTurn) 3f / 4f else 4f / 3f
        // Example: on a 1080x1920 canvas without rotation, width = min(1080, 2560) = 1080 and
        // height = 810. With a quarter turn, aspect 0.75 gives 1080x1440.
        var width = min(canvasWidth.toFloat(), canvasHeight * aspect)
        var height = width / aspect
        if (height > canvasHeight) {
            height = canvasHeight.toFloat()
            width = height * aspect
        }
        frameTarget.set((canvasWidth - width) / 2f, (canvasHeight - height) / 2f, (canvasWidth + width) / 2f, (canvasHeight + height) / 2f)
        if (quarterTurn) {
            // Width and height are swapped around the centre, so the landscape bitmap fills the
            // portrait frame once the canvas is rotated 90 or 270 degrees. For example, a
            // 1080x1440 frame gets a 1440x1080 bitmap rectangle.
            bitmapTarget.set(frameTarget.centerX() - frameTarget.height() / 2f, frameTarget.centerY() - frameTarget.width() / 2f, frameTarget.centerX() + frameTarget.height() / 2f, frameTarget.centerY() + frameTarget.width() / 2f)
        } else {
            bitmapTarget.set(frameTarget)
        }
        paint.isFilterBitmap = false
        canvas.save()
        // Rotates about the frame centre, so the drawn picture stays centred on the canvas.
        canvas.rotate(rotationDegrees.toFloat(), frameTarget.centerX(), frameTarget.centerY())
        canvas.drawBitmap(bitmap, frameSource, bitmapTarget, paint)
        canvas.restore()
    }

    override fun menuTitle() = t("PGM 游戏菜单", "PGM Game Menu")
    override fun leaveWithoutSavingDetail() = arrayOf("放弃本次进度", "Discard this session")
    override fun menuTypeface(bold: Boolean) = AppFont.of(bold)
}
