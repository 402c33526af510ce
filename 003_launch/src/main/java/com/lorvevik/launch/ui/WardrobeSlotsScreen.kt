/*
 * Shows and edits a per-account wardrobe of skin slots. The preview helper chooses which skin the
 * character shows, and the picker helper saves a PNG chosen in the system document picker into a
 * slot. The controls composable draws kind chips, a favourites filter, a slot grid and a character
 * panel. Selection, kind and filter live in saveable state, and every store write goes through the
 * caller's `run`. The picker's saveable target is set before launch and cleared in the result
 * callback, and its `pending` flag disables all controls until the result arrives.
 */
package com.lorvevik.launch.ui

import android.content.ActivityNotFoundException
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorvevik.launch.data.AppearanceStore
import com.lorvevik.launch.data.HubProfile
import com.lorvevik.launch.data.LocalAppearance
import com.lorvevik.launch.data.User
import com.lorvevik.launch.data.WardrobeAccount
import com.lorvevik.launch.data.WardrobeKind
import com.lorvevik.launch.data.WardrobeSessionState
import com.lorvevik.launch.data.WardrobeSlot
import com.lorvevik.launch.data.WARDROBE_SLOT_COUNT
import java.io.IOException

/**
 * Chooses the skin for the character preview. An imported skin in the matching session wins, with
 * slim false and the third flag true. Otherwise the hub catalog skin is used when a user is
 * present, and failing that the session appearance skin, which may be null.
 */
@Composable
internal fun rememberWardrobePreview(
    user: User?,
    hubProfile: HubProfile?,
    localProfile: String?,
): WardrobePreview {
    val account = WardrobeAccount.from(user, hubProfile, localProfile)
    val store = AppearanceStore.get(LocalContext.current)
    // A session that belongs to a different account is dropped here, so its skin never leaks into
    // this account's preview.
    val session = store.wardrobe.collectAsStateWithLifecycle().value
        ?.takeIf { it.account == account }
    val appearance = session?.appearance
    if (appearance?.hasImportedSkin == true) return WardrobePreview(
        appearance.skin,
        false,
        true,
    )
    // The catalog skin needs a non-null user; with no user the fallback is the session skin, and
    // slim stays false.
    val catalogSkin = hubProfile?.skin?.takeIf { user != null }
    return WardrobePreview(
        catalogSkin ?: appearance?.skin,
        catalogSkin != null && hubProfile != null && hubProfile.slim,
        false,
    )
}

/**
 * Saves a picked PNG into one slot. The target slot is kept in saveable state because the picker
 * runs in another activity and this composition may be recreated before the result comes back.
 */
@Composable
internal fun rememberWardrobePicker(
    store: AppearanceStore,
    account: WardrobeAccount,
    showError: (String) -> Unit,
    run: (String, suspend () -> Unit) -> Unit,
): WardrobePicker {
    val targetKind = rememberSaveable { mutableStateOf<WardrobeKind?>(null) }
    val targetNumber = rememberSaveable { mutableStateOf<Int?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val kind = targetKind.readKind()
        val number = targetNumber.readNumber()
        // Both targets are cleared before the uri is checked, so a cancelled picker (null uri)
        // also ends `pending`.
        targetKind.setKind(null)
        targetNumber.setNumber(null)
        // The save runs only when a file was picked and the target survived; the message goes to
        // `run` along with the suspend save.
        if (uri != null && kind != null && number != null) run("Skin yuvaya kaydedildi.") {
            store.importWardrobeSkin(account, WardrobeSlot(kind, number), uri)
        }
    }
    // Pending is true from `openSlot` until the result callback, or until launch fails; callers
    // use it to lock their controls.
    val pending = targetNumber.readNumber() != null
    // The target must be stored before launching, because the result callback reads it instead of
    // receiving the slot.
    val openSlot: (WardrobeSlot) -> Unit = { slot ->
        targetKind.setKind(slot.kind)
        targetNumber.setNumber(slot.number)
        try {
            // Only PNG files are offered, matching the PNG size hints shown in the controls.
            launcher.launch(arrayOf("image/png"))
        } catch (_: ActivityNotFoundException) {
            // With no document picker available, the target is reset so `pending` does not stay
            // true forever.
            targetKind.setKind(null)
            targetNumber.setNumber(null)
            showError("Bu cihazda dosya seçici açılamadı.")
        }
    }
    return WardrobePicker(pending, openSlot)
}

/**
 * Small accessors that read or write the picker's saveable target state.
 */
private fun MutableState<WardrobeKind?>.readKind(): WardrobeKind? = value

private fun MutableState<WardrobeKind?>.setKind(kind: WardrobeKind?) {
    value = kind
}

private fun MutableState<Int?>.readNumber(): Int? = value

private fun MutableState<Int?>.setNumber(number: Int?) {
    value = number
}

/**
 * Draws the slot browser for one session: a header row, the character panel with actions for the
 * selected slot, the slot grid, and a confirm dialog for clearing. A non-null `fixedKind` locks
 * the kind, hides the kind chips and limits the grid to saved slots.
 */
@Composable
internal fun WardrobeSlotControls(
    store: AppearanceStore,
    session: WardrobeSessionState,
    busy: Boolean,
    picker: WardrobePicker,
    run: (String, suspend () -> Unit) -> Unit,
    fixedKind: WardrobeKind? = null,
    character: WardrobePreview,
    onAppearanceSettings: (() -> Unit)? = null,
) {
    // Throws IllegalStateException when the session has no slots, so this must only be composed
    // once they are loaded.
    val slots = checkNotNull(session.slots)
    val account = session.account
    val storedKind = rememberSaveable { mutableStateOf(WardrobeKind.NORMAL) }
    // A fixed kind overrides the stored chip choice, so the stored kind is ignored in that mode.
    val kind = fixedKind ?: storedKind.readSlotKind()
    val favouritesOnly = rememberSaveable { mutableStateOf(false) }
    val selectedNumber = rememberSaveable { mutableStateOf<Int?>(null) }
    val confirmClear = rememberSaveable { mutableStateOf(false) }
    // The stored number becomes a selection only if it passes the current filters. For example,
    // slot 3 stays selected while favourites-only is on only if slot 3 is a favourite; otherwise
    // `selected` is null while the number is kept.
    val selected = selectedNumber.readSlotNumber()?.let { number ->
        WardrobeSlot(kind, number).takeIf { slot ->
            !(favouritesOnly.readFavoritesOnly() &&
                slots.skins[slot]?.favorite != true) &&
                (fixedKind == null || slot in slots.skins)
        }
    }
    val selectedSkin = selected?.let(slots.skins::get)
    // A saved slot above the tier's limit is selectable but not enabled, so it gets no texture and
    // no actions.
    val enabled = selected != null && account.tier.allows(selected)
    // When the equipped PNG could not be read, nothing counts as equipped, so that slot loads its
    // own texture instead of reusing the session skin.
    val equipped = slots.equippedFor(account.tier).takeUnless { session.unavailableSkin }
    val interactive = !busy && !picker.pending
    val capacity = account.tier.capacity(kind)
    // Counts saved skins of the current kind only; the header shows it against a fixed 16 and the
    // tier's capacity.
    val saved = slots.skins.count { it.key.kind == kind }
    val displayedSlots = slots.displayed(kind, false)
    // First empty slot the tier allows; when there is none, the "Skin ekle" button is not shown.
    val firstFree = displayedSlots.firstOrNull {
        it !in slots.skins && account.tier.allows(it)
    }
    // In fixed-kind mode only saved slots are listed; with the favourites filter on, only
    // favourites are listed.
    val visibleSlots = displayedSlots.filter { slot ->
        val savedSkin = slots.skins[slot]
        (fixedKind == null || savedSkin != null) &&
            (!favouritesOnly.readFavoritesOnly() || savedSkin?.favorite == true)
    }
    // The equipped slot reuses the session's skin rather than loading again. Other saved slots
    // load with the session appearance, which also keys the load so it reruns when the appearance
    // changes.
    var selectedTexture: SlotTexture? = null
    if (selected != null && enabled && selectedSkin != null) {
        if (selected == equipped) {
            selectedTexture = SlotTexture.Ready(session.appearance.skin)
        } else {
            selectedTexture = rememberWardrobeSlotTexture(
                store = store,
                account = account,
                slot = selected,
                appearance = session.appearance,
            )
        }
    }
    // No actions when nothing, or only a locked slot, is selected.
    val tileActions: (@Composable () -> Unit)? = if (selected == null || !enabled) {
        null
    } else {
        {
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                val contentPadding = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
                // An empty slot offers only saving, which opens the picker for that slot.
                if (selectedSkin == null) {
                    Button(
                        onClick = { picker.open(selected) },
                        enabled = interactive,
                        contentPadding = contentPadding,
                    ) { Text("Kaydet") }
                } else {
                    // One button equips or unequips. It is enabled only once the texture is Ready,
                    // so a slot that is still loading or unreadable cannot be equipped.
                    Button(
                        onClick = {
                            val unequip = selected == equipped
                            run(
                                if (unequip) "Skin çıkarıldı." else "Skin kuşanıldı.",
                            ) {
                                if (unequip) store.equipWardrobeSkin(account, null)
                                else store.equipWardrobeSkin(account, selected)
                            }
                            if (unequip) selectedNumber.setNumber(null)
                        },
                        enabled = interactive && selectedTexture is SlotTexture.Ready,
                        contentPadding = contentPadding,
                    ) { Text(if (equipped == selected) "Çıkar" else "Kuşan") }
                    TextButton(
                        onClick = {
                            run(
                                if (selectedSkin.favorite) {
                                    "Favoriden çıkarıldı."
                                } else {
                                    "Favoriye eklendi."
                                },
                            ) {
                                store.favoriteWardrobeSkin(account, selected)
                            }
                        },
                        enabled = interactive,
                    ) { Text(if (selectedSkin.favorite) "Favoriden çıkar" else "Favorile") }
                    // Clearing only opens the confirm dialog; the actual clear happens in the
                    // dialog's confirm button.
                    TextButton(
                        onClick = { confirmClear.setConfirmOpen(true) },
                        enabled = interactive,
                    ) { Text("Temizle") }
                }
            }
        }
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The kind chips also reset the selected number, because slot numbers refer to a slot
            // within the current kind.
            if (fixedKind == null) {
                WardrobeKind.entries.forEach { option ->
                    FilterChip(
                        selected = option == kind,
                        onClick = {
                            storedKind.setSlotKind(option)
                            selectedNumber.setNumber(null)
                        },
                        enabled = interactive,
                        label = { Text(option.label) },
                    )
                }
            }
            Text(
                text = "$saved/$WARDROBE_SLOT_COUNT dolu · $capacity açık",
                style = MaterialTheme.typography.bodySmall,
            )
            // The favourites filter is turned off first, because an empty slot is never a
            // favourite and would otherwise fail the selection filter and show as unselected.
            firstFree?.let { slot ->
                Button(
                    onClick = {
                        favouritesOnly.setFavoritesOnly(false)
                        selectedNumber.setNumber(slot.number)
                        picker.open(slot)
                    },
                    enabled = interactive,
                ) { Text("Skin ekle") }
            }
            FilterChip(
                selected = favouritesOnly.readFavoritesOnly(),
                onClick = { favouritesOnly.setFavoritesOnly(!favouritesOnly.readFavoritesOnly()) },
                enabled = interactive,
                label = { Text("★ Favoriler") },
            )
            onAppearanceSettings?.let { openSettings ->
                TextButton(onClick = openSettings) { Text("Görünüm ayarları") }
            }
        }
        // Shown while the equipped PNG is unreadable, which is also the case in which `equipped`
        // was forced to null.
        if (session.unavailableSkin) {
            Text(
                text = "Kuşanılan PNG okunamadı. Başka bir skin seçebilir veya yuvayı boşaltabilirsin.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        CollectionModelLayout(
            Modifier.weight(1f).fillMaxWidth(),
            { panelModifier, compact ->
                val status = when {
                    selected == null -> {
                        equipped?.let { "Kuşanıldı · ${it.kind.label} ${it.number}" }
                            ?: "Kuşanılan görünüm"
                    }
                    !enabled -> "Bu yuva mevcut rütbende kilitli."
                    selectedTexture is SlotTexture.Unavailable -> "PNG okunamadı."
                    selectedTexture is SlotTexture.Loading -> "Skin yükleniyor…"
                    selectedSkin != null -> buildString {
                        append(if (selected == equipped) "Kuşanıldı" else "Önizleme")
                        append(" · ${selectedSkin.width}×${selectedSkin.height} PNG")
                    }
                    // An empty selected slot shows the accepted PNG sizes for its kind.
                    kind == WardrobeKind.HD -> "128×128 veya 256×256 PNG"
                    else -> "64×32 veya 64×64 PNG"
                }
                CollectionCharacterPanel(
                    if (selected == null) "Karakterin" else "${kind.label} yuva ${selected.number}",
                    status,
                    compact,
                    panelModifier,
                    tileActions,
                ) { canvasModifier ->
                    val visibleTexture = selectedTexture
                    // The panel shows the selected slot's skin once it is Ready, flagged as
                    // equipped when it is. Otherwise it falls back to the caller's character
                    // preview, including while loading.
                    CollectionBaseCharacter(
                        if (visibleTexture is SlotTexture.Ready) {
                            WardrobePreview(
                                visibleTexture.skin,
                                false,
                                selected == equipped,
                            )
                        } else {
                            character
                        },
                        canvasModifier,
                    )
                }
            },
        ) { gridModifier ->
            val empty = if (favouritesOnly.readFavoritesOnly()) {
                "Bu kategoride henüz favori skin yok."
            } else if (capacity == 0) {
                "Mevcut rütbende bu tür yuva açık değil."
            } else {
                "Bu kategoride kayıtlı skin yok."
            }
            // Rebuild the grid when the category changes
            key(kind) {
                // Slot numbers serve as item keys and are unique within one kind; the enclosing
                // key(kind) covers kind switches.
                CollectionModelGrid(
                    visibleSlots,
                    { it.number },
                    gridModifier,
                    empty,
                ) { slot ->
                    val savedSkin = slots.skins[slot]
                    val tierAllows = account.tier.allows(slot)
                    // Tile textures follow the same rule as the panel: the equipped slot reuses
                    // the session skin and the selected slot reuses `selectedTexture`. Every other
                    // saved, allowed slot loads without appearance, so it is not reloaded when the
                    // appearance changes.
                    val tileTexture = if (savedSkin != null && tierAllows) {
                        when (slot) {
                            equipped -> SlotTexture.Ready(session.appearance.skin)
                            selected -> selectedTexture
                            else -> rememberWardrobeSlotTexture(
                                store = store,
                                account = account,
                                slot = slot,
                            )
                        }
                    } else {
                        null
                    }
                    // The lock state wins over every other status; a locked slot that holds a skin
                    // still says it is filled.
                    val status = when {
                        !tierAllows -> if (savedSkin == null) "Kilitli" else "Kilitli · Dolu"
                        slot == equipped -> "Kuşanıldı"
                        savedSkin?.favorite == true -> "Favori"
                        savedSkin != null -> "Kayıtlı"
                        else -> "Boş yuva"
                    }
                    CollectionModelTile(
                        "${kind.label} ${slot.number}",
                        status,
                        selected == slot,
                        {
                            // Tapping the selected tile deselects it, and any change of selection
                            // closes a pending clear confirmation.
                            selectedNumber.setNumber(if (slot == selected) null else slot.number)
                            confirmClear.setConfirmOpen(false)
                        },
                        interactive,
                    ) { tile ->
                        when (tileTexture) {
                            is SlotTexture.Ready -> CharacterPreview(
                                tile,
                                tileTexture.skin,
                                animate = false,
                                interactive = false,
                            )
                            SlotTexture.Loading -> Text(
                                "Yükleniyor…",
                                style = MaterialTheme.typography.labelSmall,
                            )
                            SlotTexture.Unavailable -> Text(
                                "PNG okunamadı",
                                style = MaterialTheme.typography.labelSmall,
                            )
                            // A null texture means the slot is empty or locked; allowed empty
                            // slots show a plus.
                            null -> Text(
                                if (tierAllows) "+" else "Kilitli",
                                style = MaterialTheme.typography.titleLarge,
                            )
                        }
                    }
                }
            }
        }
    }
    // The dialog shows only while the selection is still an enabled, saved slot, so it hides
    // itself if a filter or a store change removes that slot.
    if (confirmClear.readConfirmOpen() && selected != null && enabled && selectedSkin != null) {
        AlertDialog(
            onDismissRequest = { confirmClear.setConfirmOpen(false) },
            title = { Text("Yuva temizlensin mi?") },
            text = {
                Text(
                    "Skin kaydı ve render ayarları silinir. PNG dosyanı cihazın dosya " +
                        "uygulamasında bozulmadan durur. Bu işlem geri alınamaz.",
                )
            },
            confirmButton = {
                Button(
                    onClick = {
                        confirmClear.setConfirmOpen(false)
                        run("Yuva boşaltıldı.") {
                            // Clears the slot's record. The selection is dropped right after, so
                            // the panel no longer points at the emptied slot.
                            store.removeWardrobeSkin(account, selected)
                        }
                        selectedNumber.setNumber(null)
                    },
                    enabled = interactive,
                ) { Text("Yuvayı temizle") }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear.setConfirmOpen(false) }) {
                    Text("Vazgeç")
                }
            },
        )
    }
}

/**
 * Accessors for the kind, favourites-filter and confirm-dialog saveable states of the controls.
 */
private fun MutableState<WardrobeKind>.readSlotKind(): WardrobeKind = value

private fun MutableState<Boolean>.readFavoritesOnly(): Boolean = value

private fun MutableState<Boolean>.setFavoritesOnly(selected: Boolean) {
    value = selected
}

private fun MutableState<Boolean>.readConfirmOpen(): Boolean = value

private fun MutableState<Boolean>.setConfirmOpen(open: Boolean) {
    value = open
}

private fun MutableState<WardrobeKind>.setSlotKind(kind: WardrobeKind) {
    value = kind
}

private fun MutableState<Int?>.readSlotNumber(): Int? = value

/**
 * Loads one slot's preview texture asynchronously. The key restarts the load whenever the account,
 * slot or appearance changes, and the state starts as Loading. An IOException becomes Unavailable,
 * and other exceptions are not caught. The boolean passed to the store tells whether an appearance
 * was supplied.
 */
@Composable
private fun rememberWardrobeSlotTexture(
    store: AppearanceStore,
    account: WardrobeAccount,
    slot: WardrobeSlot,
    appearance: LocalAppearance? = null,
): SlotTexture = key(account, slot, appearance) {
    produceState<SlotTexture>(
        initialValue = SlotTexture.Loading,
        store,
    ) {
        value = try {
            SlotTexture.Ready(store.previewWardrobeSkin(account, slot, appearance != null))
        } catch (_: IOException) {
            SlotTexture.Unavailable
        }
    }.value
}
