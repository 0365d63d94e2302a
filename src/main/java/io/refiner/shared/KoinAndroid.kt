package io.refiner.shared

import android.content.SharedPreferences
import config.PlatformConfig
import dsl.module
import logging.Logger
import modules.Module
import settings.Preferences
import settings.SharedPreferencesStore

actual val platformModule: Module = module {
    single<Preferences> {
        // Needs a SharedPreferences binding declared in another module; resolution fails without
        // one.
        SharedPreferencesStore(get<SharedPreferences>())
    }

    single<Logger> {
        PlatformConfig.create()
    }
}
