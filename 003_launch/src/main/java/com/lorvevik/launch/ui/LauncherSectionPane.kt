/*
 * Lays out a launcher screen as a scrollable navigation column beside a wider content area, and
 * supplies the tab-like buttons placed in that column. The column is a selectable group and each
 * button reports the Tab role and its selected state, so accessibility services treat the buttons
 * as one tab set. Both the content area and each button are measured with BoxWithConstraints,
 * letting them adapt to the width they actually receive.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Solda kaydirilabilir navigasyon sutunu (1 pay), sagda icerik alani (4 pay).
 */
@Composable
fun LauncherSectionPane(
    navigation: @Composable ColumnScope.() -> Unit,
    content: @Composable BoxWithConstraintsScope.() -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxSize(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Weights 1 and 4 share the width left after the 8dp gap: a 408dp row gives 80dp to
        // navigation and 320dp to content. The column scrolls on its own, so a long navigation
        // list never pushes the content area.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState())
                .selectableGroup(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            navigation()
        }
        // Content reads the constraints of its four-fifths box through maxWidth and maxHeight.
        BoxWithConstraints(Modifier.weight(4f).fillMaxHeight()) {
            content()
        }
    }
}

@Composable
fun LauncherSectionButton(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) = BoxWithConstraints(modifier.fillMaxWidth()) {
    val colorScheme = MaterialTheme.colorScheme
    // Dar sutunlarda daha kucuk yazi stili
    val textStyle = if (maxWidth < 88.dp) {
        MaterialTheme.typography.labelSmall
    } else {
        MaterialTheme.typography.labelMedium
    }
    FilledTonalButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).semantics {
            role = Role.Tab
            this.selected = selected
        },
        enabled = enabled,
        shape = LauncherButtonShape,
        colors = ButtonDefaults.filledTonalButtonColors(
            containerColor = if (selected) colorScheme.secondaryContainer else colorScheme.surfaceVariant.copy(alpha = 0.80f),
            contentColor = if (selected) colorScheme.onSecondaryContainer else colorScheme.onSurface,
        ),
        border = if (selected) BorderStroke(1.dp, colorScheme.secondary) else null,
        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp),
    ) {
        Text(
            text = label,
            style = textStyle,
            textAlign = TextAlign.Center,
        )
    }
}
