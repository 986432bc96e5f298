/*
 * Reads the device's Settings.Secure ANDROID_ID through the app context on first access, then
 * caches it.
 */
package app.di

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

@SuppressLint("HardwareIds")
class DeviceIdProvider(private val appContext: Context) {
    private val androidId by lazy {
        Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
    }
}
