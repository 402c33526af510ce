/*
 * Suspends until the store's retry call for the account returns, and does no checking of its own.
 */
package com.lorvevik.launch.ui

import com.lorvevik.launch.data.AppearanceStore
import com.lorvevik.launch.data.WardrobeAccount

/** Retries loading the wardrobe for the given account. */
private suspend fun retryWardrobe(store: AppearanceStore, account: WardrobeAccount) {
    store.retryWardrobe(account)
}
