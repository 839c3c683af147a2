package com.welvenix.app.feature.main

// Content type for FAQ items: always null.
object FaqSheetNullContentType : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every item gets the same null result.
     */
    override fun invoke(item: Any?): Nothing? = null
}
