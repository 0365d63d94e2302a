/*
 * Holds the SDK's Koin application; reading koinApp before initShared assigns it throws.
 */
package io.refiner.shared

import org.koin.core.KoinApplication

internal object LibKoinContext {
    lateinit var koinApp: KoinApplication
}
