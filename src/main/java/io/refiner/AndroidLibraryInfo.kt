/*
 * Reports the SDK's identity to shared code as an AppInfo; every value is constant except
 * osVersion, which is read from the device's Build release on each access.
 */
package io.refiner

import android.os.Build
import io.refiner.shared.AppInfo
import io.refiner.shared.api.Environment

object AndroidLibraryInfo : AppInfo {
    override val appId: String
        get() = "io.refiner"

    override val environment: Environment
        get() = Environment.PROD

    override val osVersion: String
        get() = Build.VERSION.RELEASE

    override val platform: String
        get() = "android"

    override val sdkVersion: String
        get() = "1.5.5"
}
