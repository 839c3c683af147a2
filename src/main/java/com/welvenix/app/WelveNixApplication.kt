/*
 * Builds the app-wide AppContainer lazily, once, on first access.
 */
package com.welvenix.app

import android.app.Application

class WelveNixApplication : Application() {
    val container: AppContainer by lazy { AppContainer(this) }
}
