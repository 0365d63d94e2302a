/*
 * Base for bottom-sheet dialog fragments that inflate a given layout, use an edge-to-edge theme
 * and show without dimming what lies behind. A subclass picks the sheet mode by calling
 * setBottomSheetState or setFullscreen. Both register one shared state callback, which dismisses
 * the fragment when the sheet collapses, and both remember the behavior so onDestroyView can
 * unregister it. On Android 13 and later, back presses go through a callback added to the dialog's
 * dispatcher.
 */
package io.refiner.ui.base

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.window.OnBackInvokedDispatcher
import androidx.activity.OnBackPressedCallback
import androidx.annotation.LayoutRes
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.refiner.R

abstract class BaseBottomSheetDialogFragment(@LayoutRes private val layoutId: Int) :
    BottomSheetDialogFragment() {

    /**
     * Holds the behavior that setBottomSheetState or setFullscreen last registered the callback
     * on. It stays null until one of them runs.
     */
    private var behavior: BottomSheetBehavior<*>? = null
    private val callback : BottomSheetBehavior.BottomSheetCallback = object : BottomSheetBehavior.BottomSheetCallback() {
        override fun onStateChanged(bottomSheet: View, newState: Int) {
            // A collapsed sheet is treated as closed
            if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                dismiss()
            }
        }

        override fun onSlide(bottomSheet: View, slideOffset: Float) {}
    }


    /**
     * Removes every observer bound to the view lifecycle owner before adding the new one, so
     * repeated calls on one LiveData leave a single observer. It needs a live view, because
     * viewLifecycleOwner throws otherwise.
     */
    fun <T> LiveData<T>.observe(func: (T) -> Unit) {
        removeObservers(viewLifecycleOwner)
        this.observe(viewLifecycleOwner, Observer { func(it) })
    }

    override fun getTheme(): Int {
        return R.style.CustomBottomSheetDialogThemeThatSupportsEdgeToEdge
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog is built with the theme from getTheme, so the edge-to-edge style applies to
        // it.
        return object : BottomSheetDialog(requireContext(), theme) {
            @RequiresApi(Build.VERSION_CODES.TIRAMISU)
            override fun getOnBackInvokedDispatcher(): OnBackInvokedDispatcher {
                // When back is pressed, the fragment is dismissed only if it is cancelable, and
                // handleOnBackCancelled runs in either case.
                onBackPressedDispatcher.addCallback(
                    object : OnBackPressedCallback(true) {
                        override fun handleOnBackPressed() {
                            if (isCancelable) {
                                dismiss()
                            }
                            handleOnBackCancelled()
                        }
                    }
                )
                return super.getOnBackInvokedDispatcher()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(layoutId, container, false)
    }

    override fun onDestroyView() {
        // Unregisters the callback so a collapse after the view is gone cannot call dismiss. It
        // does nothing if no mode was ever set.
        behavior?.removeBottomSheetCallback(callback)
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // The dialog window exists by now, so clearing the dim flag here removes the shaded
        // backdrop.
        dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }


    /**
     * Throws when the host is not an AppCompatActivity, and requireActivity throws when the
     * fragment is detached.
     */
    fun requireCompatActivity(): AppCompatActivity {
        val activity = requireActivity()
        if (activity !is AppCompatActivity) {
            throw IllegalStateException("Main activity should extend from 'AppCompatActivity'")
        }
        return activity
    }

    fun setBottomSheetState(@BottomSheetBehavior.State state: Int) {
        // The setup waits until the dialog is shown. Calling this replaces any earlier show
        // listener, and it does nothing while dialog is null.
        dialog?.setOnShowListener { di: DialogInterface ->
            val parent = view?.parent ?: return@setOnShowListener
            (di as? BottomSheetDialog)?.findViewById<View>(R.id.design_bottom_sheet)
                ?.also { container ->
                    val behavior = BottomSheetBehavior.from(parent as View)
                    behavior.state = state
                    behavior.peekHeight = BottomSheetBehavior.PEEK_HEIGHT_AUTO
                    // Requests a new layout two levels above the container once the state and peek
                    // height are set.
                    container.parent.parent.requestLayout()
                    behavior.addBottomSheetCallback(callback)
                    this.behavior = behavior
                }
        }
    }

    fun setFullscreen() {
        dialog?.apply {
            // Uses the dialog's findViewById, so it must run after the dialog content exists. A
            // null result fails on assignment to this non-null type.
            val bottomSheet: FrameLayout =
                findViewById(R.id.design_bottom_sheet)
            bottomSheet.layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
            bottomSheet.setBackgroundResource(android.R.color.transparent)
            BottomSheetBehavior.from(bottomSheet).apply {
                // A max height of -1 lifts the height cap. With peekHeight 0, a collapse leaves
                // nothing visible, and the shared callback then dismisses the fragment.
                setMaxHeight(-1)
                state = BottomSheetBehavior.STATE_EXPANDED
                peekHeight = 0
                isHideable = false
                addBottomSheetCallback(callback)

                this@BaseBottomSheetDialogFragment.behavior = this
            }
        }
    }
}
