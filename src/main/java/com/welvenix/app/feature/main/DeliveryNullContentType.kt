/*
 * Stateless content-type function that returns null for every item, whatever its value.
 */
package com.welvenix.app.feature.main

object DeliveryNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
