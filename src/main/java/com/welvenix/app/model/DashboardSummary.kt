/*
 * A snapshot of dashboard counts; the merchant name may be null, but every count is required.
 */
package com.welvenix.app.model

data class DashboardSummary(
    val merchantName: String?,
    val points: Int,
    val pendingScripts: Int,
    val editingShoots: Int,
    val deliveredShoots: Int,
)
