/*
 * Loads notifications, turning any failure thrown by loadNotifications into an empty list.
 */
package com.welvenix.app.data

import com.welvenix.app.model.AppNotificationRow

suspend fun MerchantRepository.loadNotificationsDeferred(): List<AppNotificationRow> =
    runCatching { loadNotifications() }.getOrDefault(emptyList())
