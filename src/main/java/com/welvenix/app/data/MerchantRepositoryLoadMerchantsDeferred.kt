/*
 * Suspending extension that returns the merchant rows straight from loadMerchants.
 */
package com.welvenix.app.data

import com.welvenix.app.model.MerchantRow

suspend fun MerchantRepository.loadMerchantsDeferred(): List<MerchantRow> =
    loadMerchants()
