package com.welvenix.app.feature.main

// Maps an item index to the content type computed for the item at that index.
class FaqSheetContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {

    /**
     * The index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
