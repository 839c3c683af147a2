/*
 * Creates only AppViewModel from the shared container. Asking for any other class fails the
 * require check with IllegalArgumentException.
 */
package com.welvenix.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

class AppViewModelFactory(private val container: AppContainer) : ViewModelProvider.Factory {
  @Suppress("UNCHECKED_CAST")
  override fun <T : ViewModel> create(modelClass: Class<T>): T {
    require(modelClass.isAssignableFrom(AppViewModel::class.java))
    return AppViewModel(container) as T
  }
}
