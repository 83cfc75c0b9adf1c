/*
 * Signals a change in unread state; it carries no data.
 */
package com.gj.rong.event

class UnreadChangedEvent
