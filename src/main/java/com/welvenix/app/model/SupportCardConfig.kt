/*
 * Holds the support card's settings decoded from JSON, mapping snake_case keys onto properties.
 * Defaults let missing keys still decode. The QR image link is normalized by a computed property
 * on each read rather than stored.
 */
package com.welvenix.app.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SupportCardConfig(
    @SerialName("display_name")         val displayName: String = "拍剪别怕客服",
    @SerialName("wechat_id")            val wechatId: String? = null,
    @SerialName("wechat_work_contact_url") val contactUrl: String? = null,
    @SerialName("qr_image_url")         val qrImageUrl: String? = null,
    @SerialName("hero_text")            val heroText: String = "有问题，直接找我",
    @SerialName("card_title")           val cardTitle: String = "添加您的专属客服经理",
    val tips: List<SupportTip> = emptyList(),
) {
    /** 完整 QR URL（相对路径自动补全主域名） */
    val resolvedQrImageUrl: String?
        get() = qrImageUrl?.takeIf { it.isNotBlank() }?.let {
            // A path beginning with "/", such as "/qr.png", gets the fixed host prefixed. Any
            // other non-blank value passes unchanged, and a null or blank value yields null.
            if (it.startsWith("/")) "https://support-host.example$it" else it
        }
}
