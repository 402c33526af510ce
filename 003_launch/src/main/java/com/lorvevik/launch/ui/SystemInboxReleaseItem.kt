/*
 * Renders the list element at index i as a card whose body comes from systemInboxReleaseContent.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.lorvevik.launch.data.LauncherRelease

// Item content of the release list: one full-width card per release
class SystemInboxReleaseItem(private val items: List<Any?>) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        // Items must hold only LauncherRelease values and i must be in range, or this line throws.
        val release = items[i] as LauncherRelease
        Card(modifier = Modifier.fillMaxWidth()) {
            systemInboxReleaseContent(release)
        }
    }
}
