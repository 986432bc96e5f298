/*
 * Looks up Android secure settings strings by key and returns null when the key is absent.
 */
package app.di

import android.annotation.SuppressLint
import android.content.ContentResolver
import android.provider.Settings

@SuppressLint("HardwareIds")
object SecureSettings {
    fun getSecureString(contentResolver: ContentResolver, key: String): String? =
        Settings.Secure.getString(contentResolver, key)
}
