package app.di

import java.time.format.DateTimeFormatter

class DateFormatHolder {
    companion object {
        /**
         * ofPattern throws on an invalid pattern, which fails class initialisation.
         */
        init {
            // Builds the log date pattern once when the class is loaded
            DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss Z")
        }
    }
}
