/*
 * Defines four fixed progress values; their declaration order sets each constant's ordinal, with
 * Pending first.
 */
package com.welvenix.app.model

enum class ScriptProgress {
    Pending,
    Rejected,
    Editing,
    Delivered,
}
