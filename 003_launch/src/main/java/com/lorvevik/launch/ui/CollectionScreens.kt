/*
 * Builds the shop or inventory collection screen, and picks for each category either a wardrobe
 * editor, the local accessories screen, an earned-rewards grid, the cosmetic catalogue or a
 * placeholder that still shows the player's base character. CollectionScreen takes the account,
 * mode and base preview from UiState and keeps the chosen CollectionCategory in saveable state.
 * Its content pane is a single when chain whose branch order decides which case wins.
 * OwnedRewardsContent loads rewards in a LaunchedEffect that a retry counter restarts, while
 * CollectionUnavailable supplies the shared fallback layout.
 */
package com.lorvevik.launch.ui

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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp
import com.lorvevik.launch.LauncherViewModel
import com.lorvevik.launch.UiState
import com.lorvevik.launch.data.AccountApi
import com.lorvevik.launch.data.ApiFailure
import com.lorvevik.launch.data.CosmeticsApi
import com.lorvevik.launch.data.OwnedReward
import com.lorvevik.launch.data.RewardItemKind
import com.lorvevik.launch.data.WardrobeAccount
import java.util.concurrent.CancellationException

/**
 * Serves both the shop (shop true) and the inventory with one category menu and content pane; only
 * the category set and a few branches differ by mode.
 */
@Composable
internal fun CollectionScreen(state: UiState, model: LauncherViewModel, shop: Boolean) {
    // Null when no user is signed in; every account-bound branch below tests this or cosmetics,
    // which is derived from it.
    val accountId = state.user?.id
    val wardrobeAccount = WardrobeAccount.from(state.user, state.hubProfile, state.localProfile)
    val collectionMode = if (shop) CosmeticCollectionMode.SHOP else CosmeticCollectionMode.INVENTORY
    val uriHandler = LocalUriHandler.current
    val basePreview = rememberWardrobePreview(state.user, state.hubProfile, state.localProfile)
    // Start over with fresh state whenever the account or the collection mode changes.
    key(wardrobeAccount?.key, collectionMode) {
        // Inside key, this saved choice survives configuration changes but resets when the account
        // or mode changes. The inventory without a signed-in user opens on NORMAL_SKINS; every
        // other case opens on ALL_COSMETICS.
        var category by rememberSaveable {
            mutableStateOf(
                if (!shop && accountId == null) CollectionCategory.NORMAL_SKINS
                else CollectionCategory.ALL_COSMETICS
            )
        }
        // Null when signed out; the content branches read that as "not signed in". It is rebuilt
        // only when model or accountId changes.
        val cosmetics = remember(model, accountId) { accountId?.let { CosmeticsApi(model.cosmeticsApi, it) } }
        // Keeps each category's saved UI state under its own key (the category name, or
        // "cosmetics"), so leaving a category and returning restores it instead of discarding it.
        val categorySaveableStateHolder = rememberSaveableStateHolder()
        // Read once so that the menu highlight and the content branch use the same category in
        // this composition.
        val selectedCategory = category
        val inWardrobe = selectedCategory.inWardrobe
        // The shop keeps only categories with neither a reward nor a skin and drops
        // LOCAL_ACCESSORIES. The inventory keeps everything except SHOP_SKINS, so
        // LOCAL_ACCESSORIES appears only in the inventory.
        val categories = CollectionCategory.entries.filter { candidate ->
            if (shop) candidate.reward == null && candidate.skin == null && candidate != CollectionCategory.LOCAL_ACCESSORIES
            else candidate != CollectionCategory.SHOP_SKINS
        }

        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = if (shop) "Mağaza" else "Envanter",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.headlineSmall,
                )
                if (shop) {
                    TextButton(
                        onClick = {
                            try {
                                // A failure to open the link surfaces here as
                                // IllegalArgumentException; the catch turns it into a notification
                                // instead of a crash.
                                uriHandler.openUri("https://shop.example/magaza")
                            } catch (_: IllegalArgumentException) {
                                model.notify("Sunucu mağazasını açacak tarayıcı bulunamadı.", true)
                            }
                        },
                        content = collectionStoreLambda,
                    )
                }
            }
            // weight(1f) gives the pane all the vertical space left below the header row.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                LauncherSectionPane(
                    navigation = {
                        LauncherSectionButton("Kozmetik", !inWardrobe, {
                            // Each side button sets category only when switching sides, so
                            // pressing the already active side keeps the current subcategory.
                            if (inWardrobe) category = CollectionCategory.ALL_COSMETICS
                        })
                        LauncherSectionButton("Gardırop", inWardrobe, {
                            if (!inWardrobe) {
                                // Entering the wardrobe lands on SHOP_SKINS in the shop and on
                                // NORMAL_SKINS in the inventory.
                                category = if (shop) CollectionCategory.SHOP_SKINS else CollectionCategory.NORMAL_SKINS
                            }
                        })
                        categories.filter { it.inWardrobe == inWardrobe }.forEach { item ->
                            key(item) {
                                LauncherSectionButton(item.label, item == selectedCategory, { category = item })
                            }
                        }
                    },
                    content = {
                        val skin = selectedCategory.skin
                        val reward = selectedCategory.reward
                        when {
                            // Branch order matters because the first true condition wins: in the
                            // shop, a signed-out user sees the sign-in panel for every category,
                            // SHOP_SKINS included.
                            shop && cosmetics == null ->
                                CollectionUnavailable("Mağazayı kullanmak için JozzLaunch hesabına giriş yap.", basePreview)
                            // SHOP_SKINS always shows a fixed message here; nothing is loaded for
                            // it.
                            selectedCategory == CollectionCategory.SHOP_SKINS ->
                                CollectionUnavailable("Şu anda satışta skin yok. PNG skinlerini Envanter’den içe aktarabilirsin.", basePreview)
                            // Skin categories need a wardrobe account, and each one is wrapped in
                            // a provider keyed by its category name so its state is kept
                            // separately.
                            skin != null && wardrobeAccount != null -> {
                                categorySaveableStateHolder.SaveableStateProvider(selectedCategory.name) {
                                    WardrobeForAccount(
                                        account = wardrobeAccount,
                                        kind = skin,
                                        hubProfile = state.hubProfile,
                                    )
                                }
                            }
                            skin != null ->
                                CollectionUnavailable("Skin gardırobunu kullanmak için bir launcher profili aç.", basePreview)
                            // Needs no account, so it is tested before the account-bound reward
                            // branches.
                            selectedCategory == CollectionCategory.LOCAL_ACCESSORIES -> AccessoriesScreen()
                            // Gets the model's raw API and accountId rather than the per-account
                            // cosmetics wrapper.
                            reward != null && accountId != null ->
                                OwnedRewardsContent(model.cosmeticsApi, accountId, reward, basePreview)
                            reward != null ->
                                CollectionUnavailable("Ödüllerini görmek için JozzLaunch hesabına giriş yap.", basePreview)
                            // Reached only for categories with neither skin nor reward. Past this
                            // branch cosmetics is smart-cast to non-null for the else branch.
                            cosmetics == null ->
                                CollectionUnavailable("Kozmetiklerini görmek için JozzLaunch hesabına giriş yap.", basePreview)
                            else -> {
                                // All cosmetic categories share the "cosmetics" key and therefore
                                // one saved state; the category only feeds initialCategory.
                                // onChanged rereads the current user, so the balance is refreshed
                                // only while the same account is still signed in.
                                categorySaveableStateHolder.SaveableStateProvider("cosmetics") {
                                    CosmeticCollectionContent(
                                        api = cosmetics,
                                        accountId = accountId,
                                        onBalanceChanged = {
                                            val currentUser = model.state.value.user
                                            if (currentUser?.id == accountId) model.refreshCosmeticBalance()
                                        },
                                        mode = collectionMode,
                                        category = selectedCategory.cosmetic,
                                        reducedMotion = state.reducedMotion,
                                        character = basePreview,
                                    )
                                }
                            }
                        }
                    },
                )
            }
        }
    }
}

@Composable
private fun CollectionMessage(message: String) {
    Text(
        text = message,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Keeps the same two-pane layout as the real content, with the base character in the preview and
 * the message in a scrollable list, so the screen keeps its shape when a feature is unavailable.
 */
@Composable
private fun CollectionUnavailable(message: String, basePreview: WardrobePreview) {
    CollectionModelLayout(
        modifier = Modifier.fillMaxSize(),
        preview = { previewModifier, compact ->
            CollectionCharacterPanel(
                title = "Karakterin",
                status = null,
                compact = compact,
                modifier = previewModifier,
            ) { characterModifier ->
                CollectionBaseCharacter(basePreview, characterModifier)
            }
        },
        grid = { listModifier ->
            Column(
                modifier = listModifier.verticalScroll(rememberScrollState()).padding(6.dp),
            ) { CollectionMessage(message) }
        },
    )
}

/**
 * Loads every owned reward for the account once and filters by kind only when displaying. Because
 * the remembered state is keyed on api and accountId, not kind, switching between reward
 * categories re-filters the list without reloading it.
 */
@Composable
private fun OwnedRewardsContent(
    api: AccountApi,
    accountId: String,
    kind: RewardItemKind,
    basePreview: WardrobePreview,
) {
    // Bumping this counter is the only way to restart the load for the same account.
    var retry by remember(api, accountId) { mutableIntStateOf(0) }
    // Null means not loaded yet; the list then shows a progress bar.
    var owned by remember(api, accountId) { mutableStateOf<List<OwnedReward>?>(null) }
    var error by remember(api, accountId) { mutableStateOf<String?>(null) }
    // Saved across configuration changes and cleared when the account or the reward kind changes.
    var selectedId by rememberSaveable(accountId, kind) { mutableStateOf<String?>(null) }
    LaunchedEffect(api, accountId, retry) {
        // Clearing the old error first lets the progress bar or the previous list show while a
        // retry runs.
        error = null
        try {
            owned = api.ownedRewards(accountId)
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiFailure) {
            error = e.message
        } catch (_: Exception) {
            // Any other failure gets a fixed generic message instead of the exception text.
            error = "Ödül envanteri yüklenemedi."
        }
    }
    val rewards = owned?.filter { it.kind == kind }
    // An id that is not in the filtered list resolves to null, so the preview falls back to the
    // plain character title with no note.
    val selected = rewards?.firstOrNull { it.id == selectedId }
    val currentError = error
    CollectionModelLayout(
        modifier = Modifier.fillMaxSize(),
        preview = { previewModifier, compact ->
            CollectionCharacterPanel(
                selected?.name ?: "Karakterin",
                if (selected != null) "Bu ödül için 3B model ve kuşanma desteği yok." else null,
                compact,
                previewModifier,
            ) { characterModifier -> CollectionBaseCharacter(basePreview, characterModifier) }
        },
        grid = { listModifier ->
            when {
                // The error branch is checked first, so an error replaces any list while it is
                // set.
                currentError != null -> Column(modifier = listModifier.verticalScroll(rememberScrollState())) {
                    Text(currentError, color = MaterialTheme.colorScheme.error)
                    // Changing retry changes a LaunchedEffect key, which starts a new load.
                    TextButton(onClick = { retry += 1 }, content = collectionRetryLambda)
                }
                rewards == null -> Box(listModifier) {
                    LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                }
                else -> {
                    // The grid shows this text when the filtered list is empty.
                    val emptyText = if (kind == RewardItemKind.SKIN)
                        "Henüz ödül skini kazanmadın." else "Henüz ödül aksesuarı kazanmadın."
                    CollectionModelGrid(
                        entries = rewards,
                        itemKey = { item -> item.id },
                        modifier = listModifier,
                        empty = emptyText,
                    ) {
                            // Tapping toggles the selection: with selectedId "a", tapping "a"
                            // clears it and tapping "b" selects "b".
                            reward ->
                        CollectionModelTile(
                            title = reward.name,
                            status = "Kazanıldı",
                            selected = selected?.id == reward.id,
                            onPreview = { selectedId = if (selectedId == reward.id) null else reward.id },
                        ) {
                            // The reward id doubles as the thumbnail asset path.
                            RewardThumbnail(
                                assetPath = reward.id,
                                kind = reward.kind.key,
                                rarity = reward.rarity,
                                modifier = Modifier.size(60.dp),
                            )
                        }
                    }
                }
            }
        },
    )
}
