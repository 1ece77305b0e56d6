package ly.img.android.sdk.config

/**
 * Inclusive range a number setter accepts; ConfigLoader reads it off the setter.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.FUNCTION)
annotation class NumberRange(val from: Double, val to: Double)
