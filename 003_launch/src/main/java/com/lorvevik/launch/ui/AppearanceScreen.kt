/*
 * Builds the wardrobe and local accessory screens on top of one AppearanceStore, fetched with the
 * application context and remembered per composition. The store's state and wardrobe flows are
 * collected with lifecycle awareness, and each screen derives a WardrobePreview from those values
 * and the account profile. Every user change goes through AppearanceActions.run, which supplies
 * the busy flag, status text and error flag that AppearanceStatus displays.
 * rememberLocalAppearance must be composed for store.load to run. Until that happens, it and the
 * accessories screen see a null appearance and show a progress bar.
 */
package com.lorvevik.launch.ui

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorvevik.launch.data.AppearanceStore
import com.lorvevik.launch.data.HubProfile
import com.lorvevik.launch.data.LocalAppearance
import com.lorvevik.launch.data.PreviewAccessory
import com.lorvevik.launch.data.SkinPreviewMode
import com.lorvevik.launch.data.SkinTint
import com.lorvevik.launch.data.User
import com.lorvevik.launch.data.WardrobeAccount
import com.lorvevik.launch.data.WardrobeKind
import com.lorvevik.launch.data.WardrobeSessionState

/**
 * The null entry stands for the original colours with no tint. SkinTintPicker lays these out two
 * per row with chunked(2), so the six entries form three rows, and any reordering here changes the
 * grid.
 */
private val tintChoices = listOf(
    null to "Orijinal",
    SkinTint.RED to "Kırmızı",
    SkinTint.GOLD to "Altın",
    SkinTint.GREEN to "Yeşil",
    SkinTint.BLUE to "Mavi",
    SkinTint.PURPLE to "Mor",
)

@Composable
private fun rememberAppearanceStore(): AppearanceStore {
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

@Composable
fun SkinScreen(user: User?, profile: HubProfile?, localProfile: String?, onChanged: () -> Unit = {}) {
    // When no account can be built from the user, profile and local profile, a message is shown
    // and the composable returns before any store work.
    val account = WardrobeAccount.from(user, profile, localProfile)
    if (account == null) {
        Text("Gardırobu kullanmak için bir launcher profili aç.")
        return
    }
    WardrobeForAccount(account = account, onChanged = onChanged, hubProfile = profile)
}

@Composable
fun WardrobeForAccount(
    account: WardrobeAccount,
    onChanged: () -> Unit = {},
    kind: WardrobeKind? = null,
    hubProfile: HubProfile? = null,
) {
    val store = rememberAppearanceStore()
    // A wardrobe session that belongs to another account is treated as null. That shows the
    // loading branch instead of the previous account's slots.
    val wardrobe = store.wardrobe.collectAsStateWithLifecycle().value
        ?.takeIf { it.account == account }
    // Everything remembered inside this block, including busy and status, pickers and the saveable
    // dialog flag, is discarded when the account key changes. Nothing carries over from one
    // account to the next.
    key(account.key) {
        val actions = rememberAppearanceActions(onChanged)
        val pickers = rememberWardrobePicker(store, account, actions::showError, actions::run)
        val showAppearance = rememberSaveable { mutableStateOf(false) }
        val localAppearance = wardrobe?.appearance
        // The profile skin wins unless a local skin has been imported. With a profile skin and
        // hasImportedSkin true, accountSkin is null, so the preview uses the local skin and
        // slim is false. With no local appearance yet, the profile skin is used.
        val accountSkin = hubProfile?.skin?.takeIf { localAppearance?.hasImportedSkin != true }
        val preview = WardrobePreview(
            skin = accountSkin ?: localAppearance?.skin,
            slim = accountSkin != null && hubProfile?.slim == true,
            equipped = localAppearance?.hasImportedSkin == true,
        )
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (kind == null) Text("Gardırop", style = MaterialTheme.typography.headlineSmall)
            if (wardrobe != null) AppearanceStatus(actions, localAppearance)
            // Three cases follow: wardrobe null shows a progress bar, a loaded wardrobe with null
            // slots shows the read error and a retry button, and loaded slots show the slot
            // controls.
            if (wardrobe?.slots == null) {
                CollectionModelLayout(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    preview = { modifier, compact ->
                        CollectionCharacterPanel("Karakterin", null, compact, modifier) {
                            CollectionBaseCharacter(preview, it)
                        }
                    },
                    grid = { modifier ->
                        Column(modifier = modifier.verticalScroll(rememberScrollState())) {
                            if (wardrobe == null) {
                                LinearProgressIndicator(Modifier.fillMaxWidth())
                            } else {
                                Text("Gardırop kayıtları okunamadı.", color = MaterialTheme.colorScheme.error)
                                // The retry goes through actions.run, so it reports a status and
                                // is disabled while another action is busy, which prevents
                                // overlapping reloads.
                                OutlinedButton(
                                    onClick = {
                                        actions.run("Gardırop yüklendi.") { store.retryWardrobe(account) }
                                    },
                                    enabled = !actions.busy,
                                ) {
                                    Text("Tekrar dene")
                                }
                            }
                        }
                    },
                )
            } else {
                WardrobeSlotControls(
                    store = store,
                    session = wardrobe,
                    busy = actions.busy,
                    picker = pickers,
                    run = actions::run,
                    fixedKind = kind,
                    character = preview,
                    onAppearanceSettings = { showAppearance.value = true },
                )
            }
        }
        // If wardrobe turns null while the flag is set, the dialog hides. Because the flag is not
        // cleared, it reappears once the wardrobe is back.
        if (showAppearance.value && wardrobe != null) {
            AlertDialog(
                onDismissRequest = { showAppearance.value = false },
                confirmButton = {
                    TextButton(onClick = { showAppearance.value = false }) {
                        Text("Kapat")
                    }
                },
                title = { Text("Görünüm ayarları") },
                text = {
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        WardrobeAppearanceSettings(store, wardrobe, actions)
                    }
                },
            )
        }
    }
}

@Composable
private fun WardrobeAppearanceSettings(
    store: AppearanceStore,
    state: WardrobeSessionState,
    actions: AppearanceActions,
) {
    val appearance = state.appearance
    Text(
        "PNG skinler bu cihazda hesabına kaydedilir. Kuşanılan skin oyunun sonraki açılışında kullanılır.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    // The HD and Normal choice is offered only when the appearance reports an HD source size.
    if (appearance.hdSourceSize != null) {
        Text("Önizleme çözünürlüğü", style = MaterialTheme.typography.titleMedium)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SkinPreviewMode.entries.forEach { mode ->
                val label = if (mode == SkinPreviewMode.HD) "HD" else "Normal"
                val selected = appearance.previewMode == mode
                PixelButton(
                    onClick = {
                        if (!selected) {
                            actions.run("$label önizleme seçildi.") { store.setPreviewMode(mode, state.account) }
                        }
                    },
                    modifier = Modifier.weight(1f).semantics { this.selected = selected },
                    enabled = !actions.busy,
                    tone = if (selected) ButtonTone.PRIMARY else ButtonTone.OUTLINED,
                ) {
                    Text(label)
                }
            }
        }
        Text(
            "Minecraft yerel skini 64×64 ve klasik kol modeliyle kullanır.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // Choosing null clears the tint, and the status message differs between restoring original
    // colours and saving a colour.
    SkinTintPicker(
        tint = appearance.tint,
        enabled = !actions.busy,
        onSelect = { tint ->
            actions.run(
                if (tint == null) "Orijinal renkler geri yüklendi." else "Skin rengi kaydedildi.",
            ) { store.setTint(tint, state.account) }
        },
    )
}

@Composable
private fun SkinTintPicker(tint: SkinTint?, enabled: Boolean, onSelect: (SkinTint?) -> Unit) {
    Text("Skin rengi", style = MaterialTheme.typography.titleMedium)
    tintChoices.chunked(2).forEach { choices ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            choices.forEach { (choice, label) ->
                val selected = choice == tint
                PixelButton(
                    onClick = { if (!selected) onSelect(choice) },
                    modifier = Modifier.weight(1f).semantics { this.selected = selected },
                    enabled = enabled,
                    tone = if (selected) ButtonTone.PRIMARY else ButtonTone.OUTLINED,
                ) {
                    // Only real tints get a colour swatch built from their argb value. The
                    // Original button shows just its label.
                    if (choice != null) {
                        Box(
                            Modifier.padding(end = 6.dp).size(12.dp)
                                .background(Color(choice.argb), MaterialTheme.shapes.small),
                        )
                    }
                    Text(label)
                }
            }
        }
    }
}

@Composable
fun AccessoriesScreen(onChanged: () -> Unit = {}) {
    val store = rememberAppearanceStore()
    val appearance = rememberLocalAppearance()
    val actions = rememberAppearanceActions(onChanged)
    val accessories = listOf(PreviewAccessory.GLASSES to "Gözlük", PreviewAccessory.CROWN to "Taç")
    // A plain remember, not saveable, so the selected accessory is lost when the activity is
    // recreated.
    val selected = remember { mutableStateOf<PreviewAccessory?>(null) }
    val activeAccessory = selected.value
    val activeLabel = accessories.firstOrNull { it.first == activeAccessory }?.second
    // True only when an accessory is selected and the loaded appearance already lists it. It is
    // false while the appearance is still null.
    val activeEquipped = activeAccessory != null && appearance?.accessories?.contains(activeAccessory) == true
    // The stored skin is shown when nothing is selected, nothing is loaded, or the accessory is
    // already worn. Otherwise the store renders a preview. For example, selecting CROWN while it
    // is not equipped calls previewAccessory(CROWN), and until that returns, the null value makes
    // the panel fall back to appearance.skin.
    val previewBitmap = if (activeAccessory == null || appearance == null || activeEquipped) {
        appearance?.skin
    } else {
        // Restart the preview whenever the accessory or the appearance changes.
        key(activeAccessory, appearance) {
            produceState<Bitmap?>(initialValue = null, store) {
                value = store.previewAccessory(activeAccessory)
            }.value
        }
    }
    // With no selected accessory the action is null, so the panel has no button.
    val action = if (activeAccessory == null || activeLabel == null) null else (@Composable {
        // Removing an accessory clears the selection straight away, without waiting for the toggle
        // to finish, so the panel returns to the base skin.
        Button(
            onClick = {
                actions.run(
                    if (activeEquipped) "$activeLabel çıkarıldı." else "$activeLabel eklendi.",
                ) { store.toggleAccessory(activeAccessory) }
                if (activeEquipped) selected.value = null
            },
            enabled = appearance != null && !actions.busy,
        ) {
            Text(if (activeEquipped) "Çıkar" else "Kuşan")
        }
    })
    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Yerel aksesuarlar", style = MaterialTheme.typography.headlineSmall)
        AppearanceStatus(actions, appearance)
        CollectionModelLayout(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            preview = { modifier, compact ->
                CollectionCharacterPanel(
                    title = activeLabel ?: "Karakterin",
                    status = when {
                        // The badge tells apart the base skin, a worn accessory and an unworn
                        // preview.
                        activeAccessory == null -> "Bu cihazdaki skin katmanı"
                        activeEquipped -> "Kuşanıldı · Bu cihazda"
                        else -> "Önizleme · Bu cihazda"
                    },
                    compact = compact,
                    modifier = modifier,
                    action = action,
                ) {
                    CollectionBaseCharacter(
                        WardrobePreview(
                            skin = previewBitmap ?: appearance?.skin,
                            slim = false,
                            equipped = activeEquipped,
                        ),
                        it,
                    )
                }
            },
            grid = { modifier ->
                CollectionModelGrid(accessories, { it.first.name }, modifier) { (accessory, label) ->
                    val subtitle = if (appearance?.accessories?.contains(accessory) == true) {
                        "Kuşanıldı"
                    } else {
                        "Yerel aksesuar"
                    }
                    CollectionModelTile(
                        title = label,
                        status = subtitle,
                        selected = accessory == activeAccessory,
                        onPreview = { selected.value = if (activeAccessory == accessory) null else accessory },
                    ) { iconModifier ->
                        AccessoryModelThumbnail(accessory, iconModifier)
                    }
                }
            },
        )
    }
}

@Composable
private fun AppearanceStatus(actions: AppearanceActions, appearance: LocalAppearance?) {
    // The bar shows while an action runs and also while the appearance has not loaded.
    if (actions.busy || appearance == null) LinearProgressIndicator(Modifier.fillMaxWidth())
    // The game skin is exported at launch (AppearanceStore.prepareClientSkin), so only the
    // action's own outcome is shown here.
    val status = actions.status
    if (status != null) {
        val error = actions.error
        // A polite live region makes screen readers announce status changes without interrupting.
        Text(
            status,
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun rememberAppearanceActions(onChanged: () -> Unit): AppearanceActions {
    val scope = rememberCoroutineScope()
    // The actions object is created once per coroutine scope. Reading onChanged through updated
    // state means it always calls the latest callback instead of the one captured first.
    val currentOnChanged = rememberUpdatedState(onChanged)
    return remember(scope) { AppearanceActions(scope) { currentOnChanged.value() } }
}
