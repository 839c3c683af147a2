package com.welvenix.app.core.config

object AppConfig {
    val supabaseUrl: String = "https://sb.studio-app.example".trimEnd('/')
    val supabaseAnonKey: String = ""
    val webApiBaseUrl: String = "https://studio-app.example".trimEnd('/')

    const val shootRawBucket = "shootRaw"
    const val dailyAssetsBucket = "dailyAssets"

    const val privacyPolicyUrl = "https://studio-app.example/privacy"
    const val termsOfServiceUrl = "https://studio-app.example/terms"

    fun fakeEmail(phone: String): String = "${sanitizePhone(phone)}@app.studio-app.example"

    fun sanitizePhone(phone: String): String = phone.filter(Char::isDigit)
}
