package ly.img.android.sdk.config

/**
 * Helper method to skip if class not exists.
 *
 * @param block A lambda call to run a code block!.
 * @return The result of the code block or `null` if the class can't be found or `null` if the
 * block really returns null.
 */
inline fun <T> skipIfNotExists(block: () -> T?): T? = try {
    // Only NoClassDefFoundError is caught, and other exceptions from the block still propagate.
    block()
} catch (e: NoClassDefFoundError) {
    null
}
