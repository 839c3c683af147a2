package com.welvenix.app.model

data class WorkspaceSnapshot (
    val dashboard: DashboardSummary,
    val scripts: List<ScriptCardModel>,
    val deliveries: List<DeliveryRow>,
    val merchant: MerchantRow? = null,
    val notifications: List<AppNotificationRow> = emptyList(),
) {
    // Only delivered scripts have a delivery; the latest shoot's delivery wins over any other for the script.
    fun deliveryForScript(card: ScriptCardModel): DeliveryRow? {
        if (card.progress != ScriptProgress.Delivered) return null
        card.latestShootId?.let { shootId ->
            deliveries.firstOrNull { it.shootId == shootId }?.let { return it }
        }
        // Fallback when there is no latest shoot or none of its rows match: the first delivery
        // whose shoot belongs to this script. Rows with a null shoot never match.
        return deliveries.firstOrNull { row -> row.shoot?.scriptId == card.script.id }
    }
}
