/*
 * Two file-level hooks: a survey screen registers them through the setters, and the host fires
 * them by form uuid. With no hook set, forceDismiss and forceClose do nothing, and a later setter
 * replaces the earlier hook.
 */
package io.refiner.ui

/**
 * What the open survey screen does when the host dismisses or closes its form; set by
 * RefinerSurveyActivity, run by Refiner.dismissForm and Refiner.closeForm.
 */
private var forceDismissAction: ((formUuid: String) -> Unit)? = null
private var forceCloseAction: ((formUuid: String) -> Unit)? = null

internal fun setForceDismiss(action: (formUuid: String) -> Unit) {
    forceDismissAction = action
}

internal fun setForceClose(action: (formUuid: String) -> Unit) {
    forceCloseAction = action
}

internal fun forceDismiss(formUuid: String) {
    forceDismissAction?.invoke(formUuid)
}

internal fun forceClose(formUuid: String) {
    forceCloseAction?.invoke(formUuid)
}
