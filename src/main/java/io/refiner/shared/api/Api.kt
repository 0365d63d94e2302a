/*
 * Maps every environment to the same API base URL, which getUrl returns unchanged.
 */
package io.refiner.shared.api

fun getBaseUrl(environment: Environment): String {
    return when (environment) {
        Environment.DEV,
        Environment.TEST,
        Environment.PROD,
        -> "https://api.survey.example"
    }
}

fun getUrl(environment: Environment): String {
    return getBaseUrl(environment)
}
