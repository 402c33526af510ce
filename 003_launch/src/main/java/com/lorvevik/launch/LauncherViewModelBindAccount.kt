/*
 * Suspends while the given account is handed to the view model's appearance store.
 */
package com.lorvevik.launch

import com.lorvevik.launch.data.WardrobeAccount

internal suspend fun LauncherViewModel.bindAccount(account: WardrobeAccount?) = appearanceStore.bindWardrobe(account)
