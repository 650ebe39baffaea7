package com.lorbelio.fcemulator.android

import android.app.Activity
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** NavigationInputRouter's rhythm and thresholds, as a controller moves through a choice dialog. */
@RunWith(RobolectricTestRunner::class)
class NavigationInputTest {
    private lateinit var dialog: ControllerChoiceDialog

    @Before
    fun openDialog() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        dialog = ControllerChoiceDialog(
            host, "Choose", null, Array(8) { "Row $it" }, null, 0, -1,
            object : ControllerChoiceDialog.Listener {
                override fun onChoice(index: Int) = Unit
                override fun onCancelled() = Unit
            },
        )
        dialog.show()
    }

    /** The row that holds the highlight (the dialog keeps view focus on it). */
    private fun selected(): Int = dialog.currentFocus!!.contentDescription.toString().removePrefix("Row ").toInt()

    private fun down(repeatCount: Int, time: Long, keyCode: Int = KeyEvent.KEYCODE_DPAD_DOWN) {
        dialog.dispatchKeyEvent(KeyEvent(time, time, KeyEvent.ACTION_DOWN, keyCode, repeatCount, 0, PAD, 0))
    }

    private fun axes(time: Long, y: Float = 0f, hatY: Float = 0f) {
        val pointer = MotionEvent.PointerProperties().apply { id = 0 }
        val coords = MotionEvent.PointerCoords().apply {
            setAxisValue(MotionEvent.AXIS_Y, y)
            setAxisValue(MotionEvent.AXIS_HAT_Y, hatY)
        }
        val event = MotionEvent.obtain(
            time, time, MotionEvent.ACTION_MOVE, 1, arrayOf(pointer), arrayOf(coords),
            0, 0, 1f, 1f, PAD, 0, InputDevice.SOURCE_JOYSTICK, 0,
        )
        dialog.dispatchGenericMotionEvent(event)
        event.recycle()
    }

    /** A held key steps on press, then after a 350 ms pause, then every 110 ms. */
    @Test
    fun heldKeyStepsOnPressThenAfterPauseThenAtSteadyRate() {
        down(0, 1000)
        assertEquals(1, selected())
        down(1, 1300)
        assertEquals(1, selected())
        down(2, 1350)
        assertEquals(2, selected())
        down(3, 1400)
        assertEquals(2, selected())
        down(4, 1460)
        assertEquals(3, selected())
    }

    /** Repeats of a key pressed before the dialog opened do not move it. */
    @Test
    fun repeatOfPressFromBeforeTheDialogIsIgnored() {
        down(5, 2000)
        down(6, 2500)
        assertEquals(0, selected())
    }

    /** The stick engages past 0.6 and keeps its direction down to 0.4, so a sag does not restart the pause. */
    @Test
    fun stickEngagesPastThresholdAndHoldsUntilReleased() {
        axes(0, y = 0.5f)
        assertEquals(0, selected())
        axes(10, y = 0.7f)
        assertEquals(1, selected())
        axes(400, y = 0.45f)
        assertEquals(2, selected())
        axes(410, y = 0.3f)
        axes(420, y = 0.7f)
        assertEquals(3, selected())
    }

    /** A pad that reports its hat as keys and axes steps once, and the hat wins over the stick. */
    @Test
    fun hatStepsOnceBesideItsKeysAndWinsOverTheStick() {
        down(0, 0)
        axes(0, hatY = 1f)
        assertEquals(1, selected())
        axes(20, y = 1f, hatY = -1f)
        assertEquals(0, selected())
    }

    private companion object {
        const val PAD = 7
    }
}
