/*
 * Adapts a row key function to an index-based lookup over items.
 */
package com.lorvevik.launch.ui

internal class SocialChatItemKey(
    private val key: (SocialChatRow) -> Any,
    private val items: List<SocialChatRow>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
