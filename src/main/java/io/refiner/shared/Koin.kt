/*
 * Builds the SDK's own isolated Koin application from the caller's module plus the platform and
 * core modules, stores it in LibKoinContext and configures the Kermit logger. The file-level
 * environment is overwritten from AppInfo inside initShared, and the RefinerApi single reads it
 * only when first created.
 */
package io.refiner.shared

import co.touchlab.kermit.Logger
import co.touchlab.kermit.Severity
import io.refiner.shared.api.Environment
import io.refiner.shared.api.RefinerApi
import io.refiner.shared.api.RefinerApiImpl
import io.refiner.shared.model.RefinerConfigs
import org.koin.core.KoinApplication
import org.koin.core.component.KoinComponent
import org.koin.core.module.Module
import org.koin.core.parameter.parametersOf
import org.koin.core.scope.Scope
import org.koin.dsl.koinApplication
import org.koin.dsl.module
import org.koin.mp.KoinPlatformTools

private const val REFINER = "Refiner"

private var environment: Environment = Environment.PROD

private val coreModule = module {
    single<RefinerApi> {
        // The logger is requested with the implementation's class name as its injection parameter.
        RefinerApiImpl(
            log = getWith(RefinerApiImpl::class.simpleName),
            engine = get(),
            environment = environment,
        )
    }
}

/**
 * Resolves T from this scope with the varargs passed as injection parameters, such as a logger
 * tag.
 */
inline fun <reified T : Any> Scope.getWith(vararg params: Any?): T {
    return get { parametersOf(*params) }
}

fun initShared(
    sdkModule: Module,
    initialized: () -> Unit,
): KoinApplication {
    return koinApplication {
        modules(
            sdkModule,
            platformModule,
            coreModule,
        )
    }.also {
        LibKoinContext.koinApp = it
        val koin = it.koin
        environment = koin.get<AppInfo>().environment
        val configs = koin.get<RefinerConfigs>()
        with(Logger) {
            setTag(REFINER)
            // In PROD only Info and above is logged when debugMode is on, otherwise only Assert;
            // any other environment logs from Verbose up.
            setMinSeverity(
                if (environment == Environment.PROD) {
                    if (configs.debugMode) Severity.Info else Severity.Assert
                } else {
                    Severity.Verbose
                },
            )
        }
        // Runs after the context and logger are set, so the callback can already log.
        initialized()
    }
}

/**
 * Lazily gets a Logger tagged with the runtime class name of modelClass, or an empty string when
 * it has none.
 */
fun KoinComponent.injectLogger(modelClass: Any): Lazy<Logger> =
    lazy(KoinPlatformTools.defaultLazyMode()) {
        getKoin().get<Logger> {
            parametersOf(modelClass::class.simpleName.orEmpty())
        }
    }
