package com.welvenix.app.core.config

object AppConfig {
    // The system properties point a run or a test at a local backend; unset, the literals stand.
    val supabaseUrl: String = System.getProperty("welvenix.supabaseUrl", "https://sb.studio-app.example").trimEnd('/')
    val supabaseAnonKey: String = ""
    val webApiBaseUrl: String = System.getProperty("welvenix.webApiBaseUrl", "https://studio-app.example").trimEnd('/')

    const val shootRawBucket = "shootRaw"
    const val dailyAssetsBucket = "dailyAssets"

    const val privacyPolicyUrl = "https://studio-app.example/privacy"
    const val termsOfServiceUrl = "https://studio-app.example/terms"

    fun fakeEmail(phone: String): String = "${sanitizePhone(phone)}@app.studio-app.example"

    fun sanitizePhone(phone: String): String = phone.filter(Char::isDigit)
}
