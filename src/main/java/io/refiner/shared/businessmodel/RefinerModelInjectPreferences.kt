package io.refiner.shared.businessmodel

import cj.a_2
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

/**
 * Each invoke resolves a_2 from the root Koin scope, never a child scope.
 */
class RefinerModelInjectPreferences(
    private val thisInject: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<a_2> {
    override operator fun invoke(): a_2 =
        thisInject.getKoin().scopeRegistry.rootScope.get(a_2::class, qualifier, parameters)
}
