/*
 * Defers resolving a RefinerApi from Koin until this function is invoked.
 */
package io.refiner.shared.businessmodel

import io.refiner.shared.api.RefinerApi
import org.koin.core.component.KoinComponent
import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier

class RefinerModelInjectRefinerApi(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?,
) : Function0<RefinerApi> {
    /**
     * Resolves again on every call; whether the same instance comes back depends on the Koin
     * definition.
     */
    override operator fun invoke(): RefinerApi =
        component.getKoin().get(qualifier, parameters)
}
