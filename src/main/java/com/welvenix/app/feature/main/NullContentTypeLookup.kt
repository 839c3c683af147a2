package com.welvenix.app.feature.main

internal object NullContentTypeLookup : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
