/*
 * View helpers that measure in dp. isKeyboardVisible is false when the view has no root insets, as
 * when it is detached.
 */
package io.refiner.utils

import android.content.res.Resources
import android.graphics.Rect
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlin.math.roundToInt

/**
 * Whether the soft keyboard (the IME inset) is shown on this view's window.
 */
fun View.isKeyboardVisible(): Boolean =
    ViewCompat.getRootWindowInsets(this)?.isVisible(WindowInsetsCompat.Type.ime()) == true

/**
 * The screen's size in dp.
 */
val screenRectDp: Rect
    get() = Resources.getSystem().displayMetrics.run {
        // Read from the system resources, so no Context is needed; 1080 px at density 2.625 gives
        // 411 dp.
        Rect(0, 0, (widthPixels / density).roundToInt(), (heightPixels / density).roundToInt())
    }
