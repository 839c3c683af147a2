package com.welvenix.app.feature.main

import com.welvenix.app.model.AppNotificationRow
import kotlin.jvm.internal.PropertyReference1Impl

internal object NotificationSheetRowId : PropertyReference1Impl(
    AppNotificationRow::class.java,
    "id",
    "getId()Ljava/lang/String;",
    0
) {
    /**
     * The receiver must be an AppNotificationRow, or the cast throws ClassCastException.
     */
    override fun get(receiver: Any?): Any? = (receiver as AppNotificationRow).id
}
