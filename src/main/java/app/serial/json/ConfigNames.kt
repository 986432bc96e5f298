package app.serial.json

/**
 * Lists the names under which the annotated property is accepted.
 */
@Target(AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class ConfigNames(
  vararg val names: String,
)
