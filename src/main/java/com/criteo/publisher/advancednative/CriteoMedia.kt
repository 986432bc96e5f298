/*
 * Holds the image URL of a native ad's media, with a Moshi adapter generated for the JSON key
 * imageUrl; @Keep keeps it from being removed by code shrinking.
 */
package com.criteo.publisher.advancednative

import androidx.annotation.Keep
import com.criteo.publisher.annotation.Internal
import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.net.URL

@Keep
@JsonClass(generateAdapter = true)
data class CriteoMedia internal constructor(
    @Json(name = "imageUrl")
    @field:Internal("AdMob Adapter")
    val imageUrl: URL
) {
    companion object {
        /**
         * Static factory for Java callers, since the constructor is internal.
         */
        @JvmStatic
        fun create(imageUrl: URL) = CriteoMedia(imageUrl)
    }
}
