/*
 * Pairs a status code with its message, which also reaches Exception.
 */
package com.welvenix.app.model

class ApiException(
    val statusCode: Int,
    override val message: String
) : Exception(message)
