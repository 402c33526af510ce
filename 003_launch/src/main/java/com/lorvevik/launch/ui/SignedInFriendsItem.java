/*
 * Draws one lazy-list row for the friend at the requested index. Compose calls the boxed invoke,
 * which unboxes into the int version. That version merges change bits for scope and index and
 * skips the row when neither changed. Otherwise it builds a status label, a remembered click
 * handler bound to the friend and profile state, and an action lambda that receives the lock,
 * social API and the directory, error and block states shared with the screen.
 */
package com.lorvevik.launch.ui;

import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import com.lorvevik.launch.data.AccountApi;
import com.lorvevik.launch.data.FriendshipStatus;
import com.lorvevik.launch.data.SocialApi;
import com.lorvevik.launch.data.SocialFriend;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;

import kotlinx.coroutines.sync.Mutex;

// Lazy list row for a pending friend request (incoming or outgoing).
public final class SignedInFriendsItem implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    /**
     * invoke indexes this list directly, so it must hold an entry for every index the lazy list
     * asks for, or get throws.
     */
    private final List<SocialFriend> items;
    private final AccountApi accountApi;
    private final MutableState profileDelegate;
    private final SocialAction action;
    private final Mutex directoryLock;
    private final SocialApi socialApi;
    private final MutableState directoryDelegate;
    private final MutableState directoryErrorDelegate;
    private final MutableState blockFriendDelegate;

    public SignedInFriendsItem(List<SocialFriend> items, AccountApi accountApi, MutableState profileDelegate,
            SocialAction action, Mutex directoryLock, SocialApi socialApi, MutableState directoryDelegate,
            MutableState directoryErrorDelegate, MutableState blockFriendDelegate) {
        this.items = items;
        this.accountApi = accountApi;
        this.profileDelegate = profileDelegate;
        this.action = action;
        this.directoryLock = directoryLock;
        this.socialApi = socialApi;
        this.directoryDelegate = directoryDelegate;
        this.directoryErrorDelegate = directoryErrorDelegate;
        this.blockFriendDelegate = blockFriendDelegate;
    }

    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changed) {
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma");
        // Bits 2 and 4 carry the scope's state; when the caller left them zero, the composer is
        // asked and 4 (changed) or 2 (unchanged) is recorded.
        if ((changed & 6) == 0) {
            changed = changed | (composer.changed(scope) ? 4 : 2);
        }
        // Same scheme for the index, using bits 16 and 32.
        if ((changed & 48) == 0) {
            changed = changed | (composer.changed(index) ? 32 : 16);
        }
        // Masking with 147 keeps the scope, index and low flag bits; for example scope unchanged
        // (2) plus index unchanged (16) plus 128 from the caller, with bit 1 clear, gives 146 and
        // the row is skipped.
        if (composer.shouldExecute((changed & 147) != 146, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(802480018, changed, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)");
            }
            SocialFriend friend = items.get(index);
            composer.startReplaceGroup(-361536429);
            ComposerKt.sourceInformation(composer,
                    "CN(friend)*423@19541L47,424@19636L2056,420@19267L2425:FriendsScreen.kt#r1kewy");
            // Any status other than INCOMING, including outgoing, takes the second label.
            boolean incoming = friend.getStatus() == FriendshipStatus.INCOMING;
            String userId = friend.getUserId();
            String nickname = friend.getNickname();
            String label = incoming ? "Gelen istek" : "G\u00f6nderilen istek";
            // Click handler is remembered and only rebuilt when the friend instance changes.
            ComposerKt.sourceInformationMarkerStart(composer, 1650915072, "CC(remember):FriendsScreen.kt#9igjgp");
            boolean friendChanged = composer.changedInstance(friend);
            Object onClick = composer.rememberedValue();
            // Empty means nothing is stored yet, as on first composition; a different friend
            // instance also forces a new handler, so the handler always holds the current friend.
            if (friendChanged || onClick == Composer.Companion.getEmpty()) {
                onClick = new FriendsScreenKt$SignedInFriendsScreen$7$9$5$1$5$1$1(friend, profileDelegate);
                composer.updateRememberedValue(onClick);
            }
            ComposerKt.sourceInformationMarkerEnd(composer);
            // Mask 32 marks the sixth argument, passed as null, as defaulted, so
            // SocialPlayerListRow uses its own default there.
            FriendsScreenKt.SocialPlayerListRow(accountApi, userId, nickname, label, (Function0) onClick, null,
                    (Function2) ComposableLambdaKt.rememberComposableLambda(-2043943314, true,
                            new FriendsScreenKt$SignedInFriendsScreen$7$9$5$1$5$2(incoming, action, directoryLock,
                                    socialApi, friend, directoryDelegate, directoryErrorDelegate,
                                    blockFriendDelegate), composer, 54),
                    composer, AccountApi.$stable | 0x180000, 32);
            composer.endReplaceGroup();
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            // Nothing relevant changed, so the previously emitted row is kept as is.
            composer.skipToGroupEnd();
        }
    }
}
