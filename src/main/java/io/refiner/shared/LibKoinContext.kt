package io.refiner.shared

import application.KoinApplication

internal object LibKoinContext {
    /**
     * Reading this before initShared assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var koinApp: KoinApplication
}
