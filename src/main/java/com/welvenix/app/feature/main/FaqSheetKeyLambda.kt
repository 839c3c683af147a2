package com.welvenix.app.feature.main

// Maps an item index to the key computed for the item at that index.
class FaqSheetKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {

    /**
     * The index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
