/*
 * Binds the Android implementations: Settings wraps a SharedPreferences that another module must
 * provide, and HTTP runs on an OkHttp engine.
 */
package io.refiner.shared

import android.content.SharedPreferences
import com.russhwolf.settings.Settings
import com.russhwolf.settings.SharedPreferencesSettings
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.engine.okhttp.OkHttp
import org.koin.core.module.Module
import org.koin.dsl.module

val platformModule: Module = module {
    single<Settings> {
        SharedPreferencesSettings(get<SharedPreferences>())
    }

    single<HttpClientEngine> {
        OkHttp.create()
    }
}
