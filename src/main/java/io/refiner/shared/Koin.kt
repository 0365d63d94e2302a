package io.refiner.shared

import application.KoinApplication
import component.KoinComponent
import dsl.koinApplication
import dsl.module
import io.refiner.shared.api.Environment
import io.refiner.shared.api.RefinerApi
import io.refiner.shared.api.RefinerApiImpl
import io.refiner.shared.model.RefinerConfigs
import log.LogFacade
import log.LogLevel
import modules.Module
import parameters.parametersOf
import scopes.Scope
import tools.PlatformTools

private const val REFINER = "Refiner"

/**
 * Read when RefinerApi is first built, so initShared must assign it before that resolution.
 */
private var environment: Environment = Environment.PROD

private val coreModule = module {
    single<RefinerApi> {
        RefinerApiImpl(
            logFacade = getWith(RefinerApiImpl::class.simpleName),
            logger = get(),
            environment = environment,
        )
    }
}

/**
 * Resolves T with the given values passed on as injection parameters.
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
        // Stored first so the graph is reachable through LibKoinContext during the remaining
        // setup.
        LibKoinContext.koinApp = it
        val koin = it.koin
        // Must run before any RefinerApi lookup, since coreModule captures this value when
        // building it.
        environment = koin.get<AppInfo>().environment
        val configs = koin.get<RefinerConfigs>()
        koin.get<LogFacade> { parametersOf() }.init()
        with(LogFacade) {
            setTag(REFINER)
            // PROD logs only at Assert unless debugMode lowers the threshold to Info; other
            // environments log everything.
            setLevel(
                if (environment == Environment.PROD) {
                    if (configs.debugMode) LogLevel.Info else LogLevel.Assert
                } else {
                    LogLevel.Verbose
                },
            )
        }
        // The callback runs only after logging is configured.
        initialized()
    }
}

fun KoinComponent.injectLogger(modelClass: Any): Lazy<LogFacade> =
    lazy(PlatformTools.defaultLazyMode()) {
        getKoin().get<LogFacade> {
            // Anonymous classes have no simple name, so they get an empty tag.
            parametersOf(modelClass::class.simpleName.orEmpty())
        }
    }
