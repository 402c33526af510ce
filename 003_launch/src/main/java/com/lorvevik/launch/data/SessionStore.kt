/*
 * Contract for persisting a single session: load, save, clear, plus a check for a stored session.
 */
package com.lorvevik.launch.data

interface SessionStore {
  val hasSavedSession: Boolean
  fun load(): Session?
  fun save(session: Session)
  fun clear()
}
