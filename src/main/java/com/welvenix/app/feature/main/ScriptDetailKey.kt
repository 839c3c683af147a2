package com.welvenix.app.feature.main

class ScriptDetailKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Any?) -> Any {
    /**
     * Non-Number index throws ClassCastException; toInt truncates, e.g. 2.9 reads items[2].
     */
    override fun invoke(index: Any?): Any = key(items[(index as Number).toInt()])
}
