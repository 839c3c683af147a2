package com.welvenix.app.feature.main

internal object NullContentTypeLookup : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
