/*
 * The API environments an AppInfo can report.
 */
package io.refiner.shared.api

enum class Environment {
    DEV,
    TEST,
    PROD,
}
