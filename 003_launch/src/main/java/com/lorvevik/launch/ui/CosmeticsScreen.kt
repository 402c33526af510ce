/*
 * Shows a cosmetics collection for the current account or for a local profile, with an avatar
 * preview, filter chips and equip, claim and buy actions. CosmeticsScreen chooses between local
 * accessories and the account collection, then passes a preview skin and a CosmeticsApi to
 * CosmeticCollectionContent. That function keeps loaded state, filters, favorites, selection and
 * any pending purchase in Compose state, and writes filters, favorites and equipped ids to
 * CosmeticPreferences. Every network action goes through perform or request. Both toggle busy,
 * clear the old messages and turn failures into a message, and applyState then stores each
 * returned CosmeticsState.
 */
package com.lorvevik.launch.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lorvevik.launch.data.AccountApi
import com.lorvevik.launch.data.ApiFailure
import com.lorvevik.launch.data.AppearanceStore
import com.lorvevik.launch.data.CosmeticFilters
import com.lorvevik.launch.data.CosmeticPreferences
import com.lorvevik.launch.data.CosmeticsApi
import com.lorvevik.launch.data.CosmeticsCategory
import com.lorvevik.launch.data.CosmeticsItem
import com.lorvevik.launch.data.CosmeticsPurchase
import com.lorvevik.launch.data.CosmeticsState
import com.lorvevik.launch.data.cosmeticSamples
import com.lorvevik.launch.data.cosmeticSamplesById
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Hosts the account/local tab row and swaps its body, so the tabs appear only when
 * showLocalAccessories is true.
 */
@Composable
fun CosmeticsScreen(
    api: AccountApi,
    signedIn: Boolean,
    onBalanceChanged: () -> Unit,
    accountId: String? = null,
    showLocalAccessories: Boolean = true,
    reducedMotion: Boolean = false,
) {
    // The tab choice survives configuration changes, and it is only read when showLocalAccessories
    // is true.
    var localAccessories by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    val wardrobe by AppearanceStore.get(context).wardrobe.collectAsStateWithLifecycle()
    // Takes the wardrobe skin only from a session that belongs to this view. With an accountId the
    // key must be exactly "account:" plus that id. Without one, only a signed-out user's "local:"
    // session counts. Any other session gives a null skin.
    val previewSkin = wardrobe?.takeIf { session ->
        if (accountId != null) session.account.key == "account:$accountId"
        else (!signedIn && session.account.key.startsWith("local:"))
    }?.appearance?.skin
    // Signed-out users get a null API, which puts CosmeticCollectionContent into its offline mode,
    // where the catalog is built from local samples only.
    val cosmeticsApi = remember(api, signedIn, accountId) {
        if (signedIn) CosmeticsApi(api, accountId) else null
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (showLocalAccessories) {
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                FilterChip(
                    selected = !localAccessories,
                    onClick = { localAccessories = false },
                    label = { Text("Hesap") },
                )
                FilterChip(
                    selected = localAccessories,
                    onClick = { localAccessories = true },
                    label = { Text("Yerel aksesuar") },
                )
            }
        }
        // The weight lets this box take all the height left under the optional tab row.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (showLocalAccessories && localAccessories) AccessoriesScreen()
            else key(accountId, signedIn) {
                CosmeticCollectionContent(
                    cosmeticsApi,
                    accountId,
                    onBalanceChanged,
                    reducedMotion = reducedMotion,
                    character = WardrobePreview(previewSkin, false, false),
                )
            }
        }
    }
}

/**
 * Renders one collection view. With a null mode it shows the full catalog with every filter. SHOP
 * and INVENTORY narrow the remote items and take the category from the parameter instead of the
 * saved filters.
 */
@Composable
fun CosmeticCollectionContent(
    api: CosmeticsApi?,
    accountId: String?,
    onBalanceChanged: () -> Unit,
    mode: CosmeticCollectionMode? = null,
    category: CosmeticsCategory? = null,
    reducedMotion: Boolean = false,
    character: WardrobePreview? = null,
) {
    // Preferences are built from the application context, so they do not hold on to an activity.
    val context = LocalContext.current.applicationContext
    val preferences = remember(context, accountId) { CosmeticPreferences(context, accountId) }
    var filters by remember(preferences) { mutableStateOf(preferences.filters) }
    val favorites = remember(preferences) { mutableStateOf(preferences.favorites) }
    var equippedLocal by remember(preferences) { mutableStateOf(preferences.equipped) }
    // The network-derived state is remembered per api and accountId, so a new API or account
    // starts again from nothing.
    var state by remember(api, accountId) { mutableStateOf<CosmeticsState?>(null) }
    // Busy starts true whenever an API exists, which covers the first load started by the
    // LaunchedEffect below before it runs.
    var busy by remember(api, accountId) { mutableStateOf(api != null) }
    var error by remember(api, accountId) { mutableStateOf<String?>(null) }
    var notice by remember(api, accountId) { mutableStateOf<String?>(null) }
    // The selection is saveable and keyed by account, mode and category, so changing any of them
    // clears it.
    val selectedId = rememberSaveable(accountId, mode, category) { mutableStateOf<String?>(null) }
    var confirmItem by remember(accountId) { mutableStateOf<CosmeticsItem?>(null) }
    // A pending purchase survives process recreation through pendingPurchaseSaver. That lets a
    // retry resubmit the same CosmeticsPurchase, including its requestId.
    var pending by rememberSaveable(accountId, stateSaver = pendingPurchaseSaver) {
        mutableStateOf<CosmeticsPurchase?>(null)
    }
    val scope = rememberCoroutineScope()

    // Does nothing without an API. If the reloaded data no longer matches the pending purchase,
    // the pending purchase is dropped. The caller's balance callback fires when the pending item
    // now shows as owned or when the coin count changed.
    suspend fun load() {
        val acquired = api?.load() ?: return
        val pendingItem = acquired.items.firstOrNull { it.id == pending?.itemId }
        // The pending purchase is cleared when its item is missing, no longer purchasable, or now
        // has a different price. For example, pending {id "x", 50} against a reloaded price of 60
        // is dropped.
        if (pending != null && (pendingItem == null || !pendingItem.purchasable || pendingItem.priceCoins != pending?.priceCoins)) pending = null
        if (pendingItem?.owned == true) onBalanceChanged()
        else if (state?.coins != null && state?.coins != acquired.coins) onBalanceChanged()
        applyState(accountId, preferences, acquired, { state = it }, { equippedLocal = it })
    }
    // Unlike perform, this runs inline in the caller's coroutine and never checks busy first.
    // Cancellation is rethrown so a cancelled effect is not reported as a failure.
    suspend fun request(work: suspend () -> Unit) {
        error = null
        notice = null
        busy = true
        try { work() }
        catch (failure: CancellationException) { throw failure }
        catch (failure: ApiFailure) { error = failure.message }
        catch (failure: Exception) { error = "Kozmetik işlemi tamamlanamadı. Yenileyip tekrar dene." }
        finally { busy = false }
    }
    // Refresh goes through perform, so a tap while busy is ignored.
    fun refresh() = perform(scope, { busy }, { busy = it }, { error = it }, { notice = it }) { load() }
    fun setFilters(value: CosmeticFilters) { filters = value; preferences.filters = value }
    // The attempt is recorded as pending before the call. If the request fails in an unexpected
    // way, the pending purchase is kept, and the buy button turns into a retry of that same
    // attempt.
    fun purchase(attempt: CosmeticsPurchase) = perform(scope, { busy }, { busy = it }, { error = it }, { notice = it }) {
        pending = attempt
        try {
            val updated = checkNotNull(api).purchase(attempt)
            applyState(accountId, preferences, updated, { state = it }, { equippedLocal = it })
            pending = null
            onBalanceChanged()
            notice = "Kozmetik envanterine eklendi."
        } catch (failure: ApiFailure) {
            // For status 400, 403, 404 or 409, the pending purchase and the loaded state are both
            // dropped. Any other ApiFailure status leaves the pending purchase in place for a
            // retry. In every case the failure is rethrown so perform shows its message.
            if (failure.status in setOf(400, 403, 404, 409)) { pending = null; state = null }
            throw failure
        }
    }

    // Loads once for each api/account pair. Switching to a null API leaves the reset state as it
    // is.
    LaunchedEffect(api, accountId) { if (api != null) request { load() } }
    val activeState = state
    // Loaded server state wins. A signed-in session with no accountId shows nothing as equipped
    // until that state arrives. Otherwise the locally saved equipped map is used.
    val equipped = activeState?.equipped ?: if (api != null && accountId == null) emptyMap() else equippedLocal
    val remoteItems = activeState?.items.orEmpty()
    val collectionItems = when (mode) {
        // The shop lists only unowned items that can be claimed for free or bought and delivered
        // right now.
        CosmeticCollectionMode.SHOP -> remoteItems.filter { !it.owned && (it.claimable || (it.purchasable && it.deliveryReady)) }
        CosmeticCollectionMode.INVENTORY -> remoteItems.filter { it.owned }
        null -> combineCatalog(remoteItems, local = api == null)
    }
    // In SHOP or INVENTORY mode the category comes from the parameter and ownedOnly is forced off.
    // The saved favoritesOnly filter still applies.
    val effectiveFilters = if (mode == null) filters else filters.copy(category = category, ownedOnly = false)
    val visible = collectionItems.filter { effectiveFilters.permits(it, favorites.value) }
    // The selection resolves against visible items only, so a filter that hides the selected item
    // also hides its panel actions.
    val selected = visible.firstOrNull { it.id == selectedId.value }
    // Only items with a matching sample model can be previewed on the avatar.
    val selectedModel = selected?.takeIf { cosmeticSamplesById[it.id]?.category == it.category }
    val equippedIds = equipped.values.filterNotNull().toSet()
    // The preview swaps the selected item into its category over the equipped map. For example,
    // equipped {HAT to "a", CAPE to null} with selected HAT "b" gives {"b"}. Without a previewable
    // selection the equipped ids are used as they are.
    val previewIds = selectedModel?.let { equipped + (it.category to it.id) }?.values?.filterNotNull()?.toSet()
        ?: equippedIds
    // An item counts as equipped only when its category's slot holds exactly its id.
    val selectedEquipped = selected != null && equipped[selected.category] == selected.id

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Inventory mode leaves out the coin balance, and nothing is shown until state has
            // loaded.
            activeState?.takeIf { mode != CosmeticCollectionMode.INVENTORY }?.let {
                Text("${it.coins} coin", style = MaterialTheme.typography.titleSmall)
            }
            FilterChip(filters.favoritesOnly, { setFilters(filters.copy(favoritesOnly = !filters.favoritesOnly)) }, label = { Text("Favoriler") })
            // The owned-only chip also stays visible offline while it is active, so it can still
            // be switched off.
            if (mode == null && (api != null || filters.ownedOnly)) {
                FilterChip(filters.ownedOnly, { setFilters(filters.copy(ownedOnly = !filters.ownedOnly)) }, label = { Text("Sahip olunanlar") })
            }
            // The refresh button exists only with an API, and its label changes to a retry wording
            // after an error.
            api?.let { TextButton(::refresh, enabled = !busy) { Text(if (error == null) "Yenile" else "Yeniden dene") } }
        }
        if (mode == null) Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // "All" is selected when the category filter is null. Each category chip sets its own
            // value rather than toggling it.
            FilterChip(filters.category == null, { setFilters(filters.copy(category = null)) }, label = { Text("Tümü") })
            CosmeticsCategory.entries.forEach { option ->
                FilterChip(filters.category == option, { setFilters(filters.copy(category = option)) }, label = { Text(option.label) })
            }
        }
        // The progress bar, error and notice are each drawn only while their state is set.
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        notice?.let { Text(it, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall) }
        CollectionModelLayout(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            preview = { panelModifier, compact ->
                CollectionCharacterPanel(
                    title = selected?.name ?: "Karakterin",
                    status = when {
                        // The status order matters: no selection, then no model, then equipped,
                        // then the general status from cosmeticStatus.
                        selected == null -> "Kuşanılan görünüm"
                        selectedModel == null -> "Bu öğe için model yok."
                        selectedEquipped -> "Kuşanıldı"
                        else -> "Önizleme · ${cosmeticStatus(selected, false)}"
                    },
                    compact = compact,
                    modifier = panelModifier,
                    action = selected?.let { current ->
                        @Composable {
                            // Only one primary action appears. Owned items can be equipped or
                            // unequipped, claimable items can be claimed, and deliverable
                            // purchasable items can be bought. All of these need a preview model.
                            FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                                val pad = PaddingValues(horizontal = 8.dp, vertical = 6.dp)
                                // A pending purchase counts only when both the item and the price
                                // match the selection. A changed price therefore asks for a new
                                // confirmation instead of retrying.
                                val samePending = pending?.takeIf {
                                    it.itemId == selected.id && it.priceCoins == selected.priceCoins
                                }
                                if (selectedModel != null && selected.owned) Button(
                                    onClick = {
                                        val newId = current.id.takeUnless { selectedEquipped }
                                        if (api == null) {
                                            // Offline equip stores a null id when the item is
                                            // already worn, which empties that category's slot.
                                            equippedLocal = equippedLocal + (current.category to newId)
                                            preferences.equipped = equippedLocal
                                            // After unequipping, the selection is cleared so the
                                            // preview falls back to the equipped look.
                                            if (selectedEquipped) selectedId.value = null
                                        } else {
                                            // Online equip sends a null id to unequip. It clears
                                            // the selection only after a successful response.
                                            perform(scope, { busy }, { busy = it }, { error = it }, { notice = it }) {
                                                val updated = api.equip(current.category, newId)
                                                applyState(accountId, preferences, updated, { state = it }, { equippedLocal = it })
                                                if (selectedEquipped) selectedId.value = null
                                            }
                                        }
                                    },
                                    enabled = !busy,
                                    contentPadding = pad,
                                    content = cardEquipLabel(selectedEquipped),
                                ) else if (selectedModel != null && selected.claimable && api != null) Button(
                                    onClick = {
                                        perform(scope, { busy }, { busy = it }, { error = it }, { notice = it }) {
                                            // The claim result is applied straight away. No
                                            // balance callback is made because nothing is spent.
                                            applyState(accountId, preferences, api.claim(current.id), { state = it }, { equippedLocal = it })
                                            notice = "Koleksiyonuna eklendi."
                                        }
                                    },
                                    enabled = !busy,
                                    contentPadding = pad,
                                ) { Text("Ücretsiz al") } else if (selectedModel != null && selected.purchasable && selected.deliveryReady && api != null) Button(
                                    onClick = {
                                        if (samePending == null) confirmItem = current else purchase(samePending)
                                    },
                                    enabled = !busy && ((activeState?.coins ?: 0L) >= selected.priceCoins || samePending != null),
                                    contentPadding = pad,
                                ) {
                                    Text(
                                        when {
                                            // The retry wording takes precedence over the
                                            // insufficient-balance wording.
                                            samePending != null -> "Tekrar dene"
                                            (activeState?.coins ?: 0L) < selected.priceCoins -> "Bakiye yetersiz"
                                            else -> "Satın al"
                                        },
                                    )
                                }
                                // Favorites toggle in memory and are saved straight away. They work
                                // the same with or without an API.
                                TextButton(CardFavoriteToggle(current, preferences, favorites)) {
                                    Text(if (selected.id in favorites.value) "Favoriden çıkar" else "Favorile")
                                }
                            }
                        }
                    },
                ) { avatarModifier ->
                    CosmeticsAvatar(
                        previewIds,
                        selectedModel?.id,
                        !reducedMotion &&
                            ("animation_wave" in previewIds || "pet_amethyst_fox" in previewIds),
                        avatarModifier,
                        character?.skin,
                        character?.slim == true,
                    )
                }
            },
            grid = { gridModifier ->
                key(effectiveFilters.category) {
                    CollectionModelGrid(
                        entries = visible,
                        itemKey = { it.id },
                        modifier = gridModifier,
                        empty = when {
                            // No empty message is shown while loading or after an error, so the
                            // grid never claims a result it has not confirmed.
                            error != null || busy -> null
                            mode == null || effectiveFilters.favoritesOnly -> "Bu filtrelerle eşleşen kozmetik yok."
                            mode == CosmeticCollectionMode.SHOP -> "Bu kategoride edinilebilecek kozmetik yok."
                            else -> "Bu kategoride henüz kozmetiğin yok."
                        },
                    ) { item ->
                        val sample = cosmeticSamplesById[item.id]
                        CollectionModelTile(
                            title = item.name,
                            status = cosmeticStatus(item, equipped[item.category] == item.id),
                            selected = selected?.id == item.id,
                            onPreview = CardFocusToggle(item, selectedId),
                            model = { thumbnailModifier ->
                                if (sample?.category == item.category) {
                                    CosmeticModelThumbnail(item.id, thumbnailModifier)
                                } else Text("Model yok", style = MaterialTheme.typography.labelSmall)
                            },
                        )
                    }
                }
            },
        )
    }
    // The confirmation dialog is used only for a first purchase attempt. Retries of a matching
    // pending purchase skip it.
    confirmItem?.let { item ->
        AlertDialog(
            onDismissRequest = { confirmItem = null },
            title = { Text(item.name) },
            text = { Text("Koleksiyonuna eklemek için ${item.priceCoins} coin harcansın mı?") },
            confirmButton = {
                Button({
                    // The dialog is closed before the purchase starts, so a second tap cannot
                    // submit it twice.
                    confirmItem = null
                    purchase(CosmeticsPurchase(item.id, item.priceCoins))
                }) { Text("Satın al") }
            },
            dismissButton = { TextButton({ confirmItem = null }) { Text("Vazgeç") } },
        )
    }
}

/**
 * Null is saved as an empty list. On restore, a missing or wrongly typed id, price or requestId
 * entry gives null, so a partial record is never rebuilt.
 */
private val pendingPurchaseSaver: Saver<CosmeticsPurchase?, Any> = listSaver(
    save = {
        if (it == null) emptyList<Any?>()
        else listOf(it.itemId, it.priceCoins, it.requestId)
    },
    restore = { values ->
        val itemId = values.getOrNull(0) as? String ?: return@listSaver null
        val price = values.getOrNull(1) as? Long ?: return@listSaver null
        val requestId = values.getOrNull(2) as? String ?: return@listSaver null
        CosmeticsPurchase(itemId, price, requestId)
    },
)

/**
 * Always publishes the new state. Equipped ids are copied into preferences and local state only
 * for an explicit accountId. Without one, the displayed equipped map comes from the state alone.
 */
private fun applyState(
    accountId: String?,
    preferences: CosmeticPreferences,
    value: CosmeticsState,
    setState: (CosmeticsState?) -> Unit,
    setEquipped: (Map<CosmeticsCategory, String?>) -> Unit,
) {
    setState(value)
    if (accountId != null) {
        preferences.equipped = value.equipped
        setEquipped(value.equipped)
    }
}

/**
 * Ignores the call when busy is already set. Busy is set synchronously before launching, so two
 * taps in the same frame start only one job. Failures become the error message, and busy is always
 * cleared at the end.
 */
private fun perform(
    scope: CoroutineScope,
    isBusy: () -> Boolean,
    setBusy: (Boolean) -> Unit,
    setError: (String?) -> Unit,
    setNotice: (String?) -> Unit,
    work: suspend () -> Unit,
) {
    if (isBusy()) return
    setBusy(true)
    scope.launch {
        setError(null)
        setNotice(null)
        setBusy(true)
        try { work() }
        catch (failure: CancellationException) { throw failure }
        catch (failure: ApiFailure) { setError(failure.message) }
        catch (failure: Exception) { setError("Kozmetik işlemi tamamlanamadı. Yenileyip tekrar dene.") }
        finally { setBusy(false) }
    }
}

/**
 * Every local sample appears in sample order, replaced by the remote item with the same id when
 * there is one. Remote items with no sample are appended after them.
 */
private fun combineCatalog(
    remote: List<CosmeticsItem>,
    local: Boolean,
): List<CosmeticsItem> {
    val byId = remote.associateBy { it.id }
    // Placeholders for samples without a remote item get a zero price and false flags, except the
    // sixth argument, which is true only when there is no API.
    val catalogued = cosmeticSamples.map { sample ->
        byId[sample.id] ?: CosmeticsItem(
            sample.id,
            sample.category,
            sample.name,
            0L,
            false,
            local,
            false,
        )
    }
    // Remote items whose id has no sample are kept here. The grid shows them as having no model,
    // and they cannot be previewed.
    val uncataloguedRemote = remote.filter { it.id !in cosmeticSamplesById }
    return catalogued + uncataloguedRemote
}

/**
 * The checks run in priority order. Worn beats owned, owned beats free, and a price shows only for
 * a purchasable item that is also delivery-ready. Anything else shows the closed-sale label.
 */
private fun cosmeticStatus(item: CosmeticsItem, worn: Boolean): String = when {
    worn -> "Kuşanıldı"
    item.owned -> "Envanterinde"
    item.claimable -> "Ücretsiz"
    item.purchasable && item.deliveryReady -> "${item.priceCoins} coin"
    else -> "Satış kapalı"
}
