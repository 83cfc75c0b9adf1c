/*
 * Describes list changes for the adapter as a change kind plus a row position.
 */
package com.gj.rong.conversations

/** What changed in the list, for the adapter: a row at position, or ALL with -1. */
data class AdapterUI(val changer: Changer, val position: Int)

/**
 * ALL covers the whole list; the other three name a single row's change.
 */
enum class Changer { ALL, CHANGE, INSERT, REMOVE }
