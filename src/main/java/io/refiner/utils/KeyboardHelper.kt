/*
 * Watches every global layout of the view and reports keyboard visibility only when the visibility
 * and height pair differs from the last one.
 */
package io.refiner.utils

import android.view.View
import android.view.ViewTreeObserver

/**
 * Tells its listener whenever the soft keyboard appears on or leaves [view], and when the listener
 * or the keyboard height it was set with changes.
 */
class KeyboardHelper(private val view: View) {

    interface KeyboardVisibilityListener {
        fun onKeyboardVisibilityChanged(isVisible: Boolean)
    }

    private var listener: KeyboardVisibilityListener? = null
    private var keyboardHeight = 0
    /**
     * Updated even while no listener is set, so layouts before setKeyboardVisibilityListener leave
     * nothing queued.
     */
    private var reported: Pair<Boolean, Int>? = null

    init {
        // Registered at construction and never removed, so it fires for as long as the view tree
        // lives.
        view.viewTreeObserver.addOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener { report() })
    }

    fun setKeyboardVisibilityListener(
        keyboardVisibilityListener: KeyboardVisibilityListener,
        keyboardHeight: Int,
    ) {
        listener = keyboardVisibilityListener
        this.keyboardHeight = keyboardHeight
        // Clearing reported makes the next report() always differ from it, so a new listener hears
        // the current state at once.
        reported = null
        report()
    }

    private fun report() {
        val state = view.isKeyboardVisible() to keyboardHeight
        // Repeated layouts with the same pair, for example (true, 300) again, are dropped.
        if (state != reported) {
            reported = state
            listener?.onKeyboardVisibilityChanged(state.first)
        }
    }
}
