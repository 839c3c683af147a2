/*
 * Binds one notification row so that a no-argument call reports that row's id to onRead.
 */
package com.welvenix.app.feature.main

import com.welvenix.app.model.AppNotificationRow

internal class NotificationSheetMarkRead(
    private val onRead: (String) -> Unit,
    private val item: AppNotificationRow
) : () -> Unit {

    override fun invoke() {
        onRead(item.id)
    }
}
