/*
 * Builds the launcher's community screens in Compose: an inbox with direct conversations, a system
 * tab of friend requests and release notes, and an events schedule. Every remote load goes through
 * rememberCommunityFeed, which runs a suspend loader in a LaunchedEffect and exposes a Loading,
 * Failed or Ready result. The screens branch on that result and offer a retry that starts a fresh
 * load. InboxScreen owns the account-scoped CommunityInbox and the open conversation, and passes
 * the inbox down to DirectInbox, InboxConversation and SystemInbox. communityError turns failures
 * into Turkish messages, and CommunityNotice marks status text as a live region for accessibility
 * services.
 */
package com.lorvevik.launch.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lorvevik.launch.data.AccountApi
import com.lorvevik.launch.data.ApiFailure
import com.lorvevik.launch.data.CommunityEvent
import com.lorvevik.launch.data.CommunityEvents
import com.lorvevik.launch.data.CommunityInbox
import com.lorvevik.launch.data.DirectInboxPage
import com.lorvevik.launch.data.LauncherRelease
import com.lorvevik.launch.data.LauncherUpdateRepository
import com.lorvevik.launch.data.CommunityCalendarUrl
import com.lorvevik.launch.data.WebsiteNotificationsUrl
import com.lorvevik.launch.data.launcherReleaseOrigin
import com.lorvevik.launch.BuildConfig
import com.lorvevik.launch.data.SocialConversation
import kotlinx.coroutines.launch
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Shared date pattern: day, abbreviated Turkish month name, four-digit year and 24-hour time. It
 * carries no zone, so both uses below attach one before formatting.
 */
private val CommunityDate = DateTimeFormatter.ofPattern("d MMM yyyy HH:mm", Locale.forLanguageTag("tr-TR"))
/**
 * Event times are always shown in Istanbul time, whatever the device zone, which is why EventCard
 * appends the TSİ suffix.
 */
private val IstanbulDate = CommunityDate.withZone(ZoneId.of("Europe/Istanbul"))

@Composable
fun InboxScreen(
    api: AccountApi,
    accountId: String?,
    onOpenFriends: () -> Unit,
    openUrl: (String) -> Unit
) {
    // Starts from api.hasSession so the first frame already reflects the current session, then
    // follows sessionActive. When the session ends, userId becomes null even if an accountId is
    // still passed.
    val session = api.sessionActive.collectAsState(api.hasSession).value
    val userId = accountId.takeIf { session }
    // Keying on api and userId throws away the remembered inbox and open conversation whenever the
    // account or session changes. A signed-out or switched user therefore never sees the previous
    // account's chat or feeds.
    key(api, userId) {
        // No session means no CommunityInbox. The child screens treat a null inbox as the
        // signed-out case and show a sign-in notice instead of loading.
        val inbox = remember { if (userId == null) null else CommunityInbox(api, userId) }
        var conversation by remember { mutableStateOf<SocialConversation?>(null) }
        var systemInbox by rememberSaveable { mutableStateOf(false) }
        // Both tab buttons are disabled while a conversation is open, so the tab can only change
        // from the list view.
        LauncherSectionPane(
            navigation = {
                LauncherSectionButton(
                    label = "Mesajlar",
                    selected = !systemInbox,
                    enabled = conversation == null,
                    onClick = { systemInbox = false }
                )
                LauncherSectionButton(
                    label = "Sistem",
                    selected = systemInbox,
                    enabled = conversation == null,
                    onClick = { systemInbox = true }
                )
            },
            content = {
                val selectedConversation = conversation
                if (inbox != null && userId != null && selectedConversation != null) {
                    // Keyed by conversation id, so opening a different conversation starts with
                    // fresh account verification and chat state instead of reusing the previous
                    // one's.
                    key(selectedConversation.id) {
                        InboxConversation(inbox, userId, selectedConversation, onClose = { conversation = null })
                    }
                } else {
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        CommunityHeading("Gelen kutusu")
                        // weight(1f) gives the tab content exactly the height left under the
                        // heading, so its list fills that space.
                        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                            if (systemInbox) {
                                SystemInbox(inbox = inbox, openFriends = onOpenFriends, openUrl = openUrl)
                            } else {
                                DirectInbox(inbox = inbox, openFriends = onOpenFriends, openConversation = { conversation = it })
                            }
                        }
                    }
                }
            }
        )
    }
}

@Composable
private fun DirectInbox(inbox: CommunityInbox?, openFriends: () -> Unit, openConversation: (SocialConversation) -> Unit) {
    if (inbox == null) {
        CommunityNotice("Özel mesajlarını görmek için JozzLaunch hesabınla giriş yap.")
        return
    }
    // The feed is keyed by the inbox. It loads the first page again only when InboxScreen creates
    // a new inbox or the user retries.
    val inboxFeed = rememberCommunityFeed(inbox) { inbox.firstPage() }
    when (val result = inboxFeed.result) {
        CommunityResult.Loading -> CommunityNotice("Sohbetler yükleniyor…")
        is CommunityResult.Failed -> CommunityFailure(result.cause, "Sohbetler", inboxFeed::reload)
        is CommunityResult.Ready -> DirectInboxRows(
            inbox = inbox,
            first = result.value,
            refresh = inboxFeed::reload,
            openFriends = openFriends,
            openConversation = openConversation
        )
    }
}

@Composable
private fun DirectInboxRows(
    inbox: CommunityInbox,
    first: DirectInboxPage,
    refresh: () -> Unit,
    openFriends: () -> Unit,
    openConversation: (SocialConversation) -> Unit
) {
    val scope = rememberCoroutineScope()
    // Pagination state is keyed by the first page. When a refresh delivers a new first page, the
    // extended page, the loading flag and any earlier load-more error are all dropped.
    var page by remember(first) { mutableStateOf(first) }
    var loadingMore by remember(first) { mutableStateOf(false) }
    var moreFailure by remember(first) { mutableStateOf<Exception?>(null) }
    // Only ApiFailure carries an HTTP status. Any other exception from loading more is shown
    // inline above the load-more button instead.
    val authFailure = moreFailure as? ApiFailure
    // Authorization failures replace the list with a retry that refreshes the first page.
    if (authFailure != null && (authFailure.status == 401 || authFailure.status == 403)) {
        CommunityFailure(authFailure, "Sohbetler", refresh)
        return
    }
    // Message times in this list use the device's zone, unlike event times, which stay in Istanbul
    // time.
    val formatter = remember { CommunityDate.withZone(ZoneId.systemDefault()) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(bottom = 8.dp)
    ) {
        item {
            Column {
                TextButton(
                    onClick = refresh,
                    enabled = !loadingMore,
                    shape = LauncherButtonShape
                ) {
                    Text("Sohbetleri yenile")
                }
                // The empty-state hint appears only when the page has no rows and nothing remains
                // to fetch. An empty page with entries remaining still shows the load-more button.
                if (page.rows.isEmpty() && page.remaining.isEmpty()) {
                    Text("Henüz sohbet edebileceğin bir arkadaşın yok.")
                    TextButton(
                        onClick = openFriends,
                        shape = LauncherButtonShape
                    ) {
                        Text("Arkadaş ekle")
                    }
                }
            }
        }
        // Rows are keyed by conversation id, which must be unique within the page because
        // LazyColumn rejects repeated keys.
        items(page.rows, key = { it.conversation.id }) { row ->
            Card(
                onClick = { openConversation(row.conversation) },
                modifier = Modifier
                    .fillMaxWidth()
                    .semantics {
                        // The spoken label joins the name and the optional last message. For
                        // example, a friend whose last message is Selam reads as the name followed
                        // by "arkadaşınızla sohbeti aç. Son mesaj: Selam".
                        contentDescription = buildString {
                            append(row.conversation.name)
                            append(" arkadaşınızla sohbeti aç")
                            row.preview?.let { message ->
                                append(". Son mesaj: ")
                                append(message.text)
                            }
                        }
                    }
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(row.conversation.name, style = MaterialTheme.typography.titleMedium)
                    // Without a last message there is neither preview nor time, only the
                    // placeholder text.
                    row.preview?.let { message ->
                        Text(message.text, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text(formatter.format(message.createdAt), color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } ?: Text("Henüz mesaj yok.")
                }
            }
        }
        // The load-more row exists only while the stored page reports remaining entries.
        if (page.remaining.isNotEmpty()) {
            item {
                Column {
                    moreFailure?.let { CommunityNotice(communityError(it, "Diğer sohbetler"), isError = true) }
                    TextButton(
                        onClick = {
                            if (!loadingMore) {
                                // Setting the flag and clearing the old error before launching
                                // makes the button disable itself and the error line vanish at
                                // once. The guard above stops a second launch from a tap that
                                // lands before recomposition.
                                loadingMore = true
                                moreFailure = null
                                // The callbacks let loadMoreDirectInbox read the latest page
                                // through a lambda rather than a captured copy, and write back the
                                // page, the failure and the loading flag. The coroutine runs in
                                // the composition's scope, so it is cancelled if this list leaves
                                // the screen.
                                scope.launch { loadMoreDirectInbox(inbox, pageState = { page }, updatePage = { page = it }, failure = { moreFailure = it }, setLoading = { loadingMore = it }) }
                            }
                        },
                        enabled = !loadingMore,
                        shape = LauncherButtonShape
                    ) {
                        // The label covers three states: loading, a failed previous attempt, or
                        // idle.
                        Text(if (loadingMore) "Diğer sohbetler yükleniyor…" else if (moreFailure != null) "Tekrar dene" else "Daha fazla sohbet göster")
                    }
                }
            }
        }
    }
}

@Composable
private fun InboxConversation(inbox: CommunityInbox, self: String, conversation: SocialConversation, onClose: () -> Unit) {
    // The account is verified once per inbox before the chat opens. The chat itself appears only
    // after this check succeeds.
    val session = rememberCommunityFeed(inbox) { inbox.verifyAccount() }
    when (val result = session.result) {
        CommunityResult.Loading,
        is CommunityResult.Failed -> {
            // While the check is waiting or after it fails, system back closes the conversation
            // just like the on-screen button.
            BackHandler(onBack = onClose)
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
            ) {
                TextButton(
                    onClick = onClose,
                    shape = LauncherButtonShape
                ) {
                    Text("Sohbetlere dön")
                }
                // The inner when repeats the outer branch to pick the message. The else arm only
                // satisfies exhaustiveness and cannot be reached here.
                when (result) {
                    CommunityResult.Loading -> CommunityNotice("Sohbet açılıyor…")
                    is CommunityResult.Failed -> CommunityFailure(result.cause, "Sohbet", session::reload)
                    else -> Unit
                }
            }
        }
        is CommunityResult.Ready -> SocialChat(inbox.social, self, conversation, onClose, null, null) {}
    }
}

@Composable
private fun SystemInbox(inbox: CommunityInbox?, openFriends: () -> Unit, openUrl: (String) -> Unit) {
    // requests stays null when there is no inbox, and the list below treats that as the signed-out
    // case. The feed is only created when an inbox exists.
    val requests = inbox?.let { registered -> rememberCommunityFeed(registered) { registered.incomingRequests() } }
    // The application context keeps the remembered repository from referencing the activity.
    val context = LocalContext.current.applicationContext
    val updates = remember(context) {
        LauncherUpdateRepository(context, checkNotNull(launcherReleaseOrigin(BuildConfig.DEBUG, "https://updates.example")))
    }
    // Only releases with at least one non-blank note are listed, newest versionCode first. For
    // example, codes 12, 14 and 13, where 13 has only blank notes, come out as 14 then 12.
    val updateFeed = rememberCommunityFeed(updates) {
        updates.releases()
            .filter { release -> release.notes.any { note -> note.isNotBlank() } }
            .sortedByDescending { release -> release.versionCode }
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        contentPadding = PaddingValues(bottom = 8.dp)
    ) {
        item {
            CommunityHeading("Arkadaşlık istekleri")
        }
        // Branches on the feed result, with null standing for no inbox.
        when (val value = requests?.result) {
            null -> item {
                CommunityNotice("Arkadaşlık isteklerini görmek için JozzLaunch hesabınla giriş yap.")
            }
            CommunityResult.Loading -> item { CommunityNotice("Arkadaşlık istekleri yükleniyor…") }
            is CommunityResult.Failed -> item {
                CommunityFailure(value.cause, "Arkadaşlık istekleri", requests::reload)
            }
            is CommunityResult.Ready -> {
                if (value.value.isEmpty()) {
                    item { CommunityNotice("Yeni arkadaşlık isteği yok.") }
                }
                // The request- and release- prefixes keep keys from the two sections of this
                // shared LazyColumn apart.
                items(value.value, key = { "request-${it.userId}" }) { request ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics {
                                contentDescription = "${request.nickname} sana arkadaşlık isteği gönderdi."
                            }
                    ) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(12.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text(request.nickname, style = MaterialTheme.typography.titleMedium)
                            Text("Sana arkadaşlık isteği gönderdi.")
                        }
                    }
                }
                item {
                    Column {
                        // The manage button appears only when there are requests, while the
                        // refresh button is always offered.
                        if (value.value.isNotEmpty()) {
                            TextButton(onClick = openFriends, shape = LauncherButtonShape) {
                                Text("İstekleri yönet")
                            }
                        }
                        // requests is smart-cast to non-null here, because a Ready result can only
                        // come from an existing feed.
                        TextButton(onClick = { requests.reload() }, shape = LauncherButtonShape) {
                            Text("Arkadaşlık isteklerini yenile")
                        }
                    }
                }
            }
        }
        item { CommunityHeading("Seçili sürüm notları") }
        when (val value = updateFeed.result) {
            CommunityResult.Loading -> item { CommunityNotice("Sürüm notları yükleniyor…") }
            is CommunityResult.Failed -> item { CommunityFailure(value.cause, "Sürüm notları", updateFeed::reload) }
            is CommunityResult.Ready -> {
                // With no releases the notice is shown, and the refresh button below still
                // appears.
                if (value.value.isEmpty()) item { CommunityNotice("İnceleyebileceğin sürüm notu yok.") }
                items(value.value, key = { "release-${it.versionCode}" }) { release ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .semantics {
                                contentDescription = "Sürüm ${release.versionName}, ${formatBytes(release.size)}."
                            }
                    ) {
                        systemInboxReleaseContent(release)
                    }
                }
                item {
                    TextButton(onClick = { updateFeed.reload() }, shape = LauncherButtonShape) {
                        Text("Sürüm notlarını yenile")
                    }
                }
            }
        }
        item {
            TextButton(
                onClick = { openUrl(WebsiteNotificationsUrl) },
                shape = LauncherButtonShape
            ) {
                Text("Bildirim ayarlarını aç")
            }
        }
    }
}

@Composable
fun EventsScreen(openUrl: (String) -> Unit) {
    // The events source and its feed are created once for the screen and reloaded only by the
    // retry and refresh buttons.
    val events = remember { CommunityEvents() }
    val schedule = rememberCommunityFeed(events) { events.schedule() }
    var selectedSection by rememberSaveable { mutableStateOf(EventSection.ALL) }
    // Keying the list state by section discards the scroll offset on every switch, so each section
    // always opens at the top.
    val listState = key(selectedSection) { rememberLazyListState() }
    LauncherSectionPane(
        navigation = {
            EventSection.entries.forEach { section ->
                LauncherSectionButton(
                    label = section.label,
                    selected = selectedSection == section,
                    onClick = { selectedSection = section }
                )
            }
        },
        content = {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(bottom = 8.dp)
            ) {
                item {
                    CommunityHeading("Etkinlik takvimi")
                }
                when (val value = schedule.result) {
                    CommunityResult.Loading -> item { CommunityNotice("Etkinlik takvimi yükleniyor…") }
                    is CommunityResult.Failed -> item {
                        CommunityFailure(value.cause, "Etkinlikler", schedule::reload)
                    }
                    is CommunityResult.Ready -> {
                        // The schedule result is destructured into live and upcoming lists.
                        val (liveEvents, upcomingEvents) = value.value
                        // UPCOMING hides live events, LIVE hides upcoming ones, and any other
                        // section, such as ALL, shows both. When both shown lists are empty, the
                        // section's own empty message appears.
                        val shownLive = liveEvents.takeIf { selectedSection != EventSection.UPCOMING }.orEmpty()
                        val shownUpcoming = upcomingEvents.takeIf { selectedSection != EventSection.LIVE }.orEmpty()
                        if (shownLive.isEmpty() && shownUpcoming.isEmpty()) {
                            item {
                                CommunityNotice(selectedSection.emptyMessage)
                            }
                        }
                        if (shownLive.isNotEmpty()) {
                            item {
                                CommunityHeading("Şu an yaşanıyor")
                            }
                            items(shownLive, key = CommunityEvent::id) { event ->
                                EventCard(event, openUrl)
                            }
                        }
                        if (shownUpcoming.isNotEmpty()) {
                            item {
                                CommunityHeading("Yaklaşanlar")
                            }
                            items(shownUpcoming, key = CommunityEvent::id) { event ->
                                EventCard(event, openUrl)
                            }
                        }
                        item {
                            TextButton(
                                onClick = { schedule.reload() },
                                shape = LauncherButtonShape
                            ) {
                                Text("Takvimi yenile")
                            }
                        }
                    }
                }
                // The website link sits outside the result branches, so it stays available while
                // loading or after a failure.
                item {
                    TextButton(
                        onClick = { openUrl(CommunityCalendarUrl) },
                        shape = LauncherButtonShape
                    ) {
                        Text("Etkinlik takvimini web sitesinde aç")
                    }
                }
            }
        }
    )
}

@Composable
private fun EventCard(event: CommunityEvent, openUrl: (String) -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(event.title, style = MaterialTheme.typography.titleMedium)
            Text(event.type)
            // Start and end are both formatted in Istanbul time with the TSİ suffix, regardless of
            // the device zone.
            Text("${IstanbulDate.format(event.startsAt)} – ${IstanbulDate.format(event.endsAt)} TSİ")
            // The server line is omitted when the event has none.
            event.server?.let { server -> Text(server) }
            TextButton(onClick = { openUrl(event.url) }, shape = LauncherButtonShape) { Text("Etkinliği web sitesinde aç") }
        }
    }
}

@Composable
internal fun systemInboxReleaseContent(release: LauncherRelease) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            "Sürüm ${release.versionName}",
            style = MaterialTheme.typography.titleMedium
        )
        // Blank notes are skipped again line by line, since the filter above only requires one
        // non-blank note per release.
        release.notes.filter(String::isNotBlank).forEach { note -> Text("• $note") }
        Text(
            formatBytes(release.size),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/** Megabytes with one decimal and a Turkish decimal comma: 12,582,912 bytes is "12,0 MiB". */
private fun formatBytes(bytes: Long) = "%.1f MiB".format(Locale.forLanguageTag("tr-TR"), bytes / 1_048_576.0)

/**
 * Loads the inbox's next page after the one pageState gives. A failure goes to failure, leaving the
 * page as it was, and the loading flag drops either way.
 */
private suspend fun loadMoreDirectInbox(
    inbox: CommunityInbox,
    pageState: () -> DirectInboxPage,
    updatePage: (DirectInboxPage) -> Unit,
    failure: (Exception) -> Unit,
    setLoading: (Boolean) -> Unit,
) {
    try {
        updatePage(inbox.nextPage(pageState()))
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (error: Exception) {
        failure(error)
    } finally {
        setLoading(false)
    }
}

@Composable
private fun CommunityHeading(text: String) {
    // Marked as a heading so screen readers can jump between sections.
    Text(
        text,
        style = MaterialTheme.typography.titleLarge,
        modifier = Modifier.semantics { heading() }
    )
}

@Composable
private fun CommunityNotice(message: String, isError: Boolean = false) {
    // A polite live region makes screen readers announce changes, such as loading turning into an
    // error, without interrupting current speech.
    Text(
        message,
        color = if (isError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
    )
}

@Composable
private fun CommunityFailure(error: Exception, subject: String, retry: () -> Unit) {
    Column {
        CommunityNotice(communityError(error, subject), isError = true)
        TextButton(
            onClick = retry,
            shape = LauncherButtonShape
        ) {
            Text("Tekrar dene")
        }
    }
}

/**
 * Chooses the message by HTTP status. Exceptions that are not ApiFailure have no status and fall
 * through to the generic text. For example, a 500 with subject Sohbetler gives "Sohbetler
 * yüklenemedi" followed by the connection hint.
 */
private fun communityError(error: Exception, subject: String): String {
    val status = (error as? ApiFailure)?.status
    return when (status) {
        401, 403 -> "Bu içeriğe erişmek için JozzLaunch oturumunu yeniden aç."
        429 -> "Çok fazla istek gönderildi. Biraz bekleyip tekrar dene."
        else -> "$subject yüklenemedi. İnternet bağlantını kontrol edip tekrar dene."
    }
}

@Composable
private fun <T> rememberCommunityFeed(key: Any, load: suspend () -> T): CommunityFeed<T> {
    // The feed object survives recomposition and is replaced only when the key changes, which also
    // drops its last result.
    val feed = remember(key) { CommunityFeed<T>() }
    // Each reload bumps the attempt counter, which restarts the load.
    LaunchedEffect(feed, feed.attempt) { feed.result = communityResult(load) }
    return feed
}

/**
 * Wraps a loader so that any Exception becomes Failed instead of escaping the effect. Throwables
 * that are not Exceptions are not caught.
 */
private suspend fun <T> communityResult(load: suspend () -> T): CommunityResult<T> =
    try {
        CommunityResult.Ready(load())
    } catch (cancelled: CancellationException) {
        // Cancellation must keep propagating instead of showing up as a failure.
        throw cancelled
    } catch (failure: Exception) {
        CommunityResult.Failed(failure)
    }
