/*
 * The app's AppearanceStore for a composition, and the local appearance it publishes: the skin
 * previews and the wardrobe screens draw when no other skin is given.
 */
package com.lorvevik.launch.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorvevik.launch.data.AppearanceStore
import com.lorvevik.launch.data.LocalAppearance

@Composable
internal fun rememberAppearanceStore(): AppearanceStore {
    // The application context is both the lookup argument and the remember key, so the store
    // lookup runs again only if that context changes.
    val context = LocalContext.current.applicationContext
    return remember(context) { AppearanceStore.get(context) }
}

@Composable
fun rememberLocalAppearance(): LocalAppearance? {
    val store = rememberAppearanceStore()
    // Keyed on the store, so load runs once each time this enters composition with a given store.
    // Until the state flow emits a value, callers get null.
    LaunchedEffect(store) { store.load() }
    return store.state.collectAsStateWithLifecycle().value
}
