/*
 * A stateless function object that extracts a notification row's id.
 */
package com.welvenix.app.feature.main

import com.welvenix.app.model.AppNotificationRow

internal object NotificationSheetRowId : (AppNotificationRow) -> String {
    override fun invoke(row: AppNotificationRow): String = row.id
}
