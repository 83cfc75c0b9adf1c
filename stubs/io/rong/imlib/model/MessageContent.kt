// Stand-in for the Rong IM SDK (needs its cloud service): the content of a message.
package io.rong.imlib.model

/**
 * This is empty here, while the SDK's MessageContent is Parcelable and declares encode().
 */
abstract class MessageContent
