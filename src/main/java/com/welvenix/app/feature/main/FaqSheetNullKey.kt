package com.welvenix.app.feature.main

// Default key/content type for FAQ items: always null.
object FaqSheetNullKey : (Any?) -> Nothing? {
    /**
     * The argument is ignored, so every item gets the same null result.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
