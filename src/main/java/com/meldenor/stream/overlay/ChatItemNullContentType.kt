package com.meldenor.stream.overlay

/** Default content-type lookup that gives no content type for any item. */
object ChatItemNullContentType : (Any?) -> Nothing? {
    /**
     * Returning null puts every row into one shared content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
