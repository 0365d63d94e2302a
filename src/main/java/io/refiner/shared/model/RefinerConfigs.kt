/*
 * debugMode and the status bar height in dp, bound as a Koin single by initialize.
 */
package io.refiner.shared.model

data class RefinerConfigs(
    val debugMode: Boolean,
    val statusBarHeight: Int,
)
