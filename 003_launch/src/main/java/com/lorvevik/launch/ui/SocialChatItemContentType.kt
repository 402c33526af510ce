/*
 * Adapts a per-row content-type function into an index lookup over items, allowing null.
 */
package com.lorvevik.launch.ui

internal class SocialChatItemContentType(
    private val contentType: (SocialChatRow) -> Any?,
    private val items: List<SocialChatRow>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
