/*
 * A Function0 that supplies Settings lazily: the Koin lookup, with the given qualifier and
 * parameters, runs on each call rather than when the object is built.
 */
package io.refiner.shared.businessmodel

import com.russhwolf.settings.Settings
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Each invoke resolves Settings from the root Koin scope, never a child scope.
 */
class RefinerModelInjectSettings(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<Settings> {
    override operator fun invoke(): Settings =
        component.getKoin().get(qualifier, parameters)
}
