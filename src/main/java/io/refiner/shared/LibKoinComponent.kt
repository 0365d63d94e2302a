/*
 * Points KoinComponent lookups at LibKoinContext.koinApp, so SDK classes resolve from the SDK
 * graph; koin is short for getKoin().
 */
package io.refiner.shared

import org.koin.core.Koin
import org.koin.core.component.KoinComponent

/**
 * A KoinComponent of the SDK's own graph, never the host app's.
 */
interface LibKoinComponent : KoinComponent {
    override fun getKoin(): Koin = LibKoinContext.koinApp.koin
}

val LibKoinComponent.koin: Koin
    get() = getKoin()
