package com.meta.spatial.channels

import android.os.Parcelable

/**
 * Marker interface for all messages sent over a Channel.
 * Implementations must be [Parcelable] to support cross-process transfer.
 */
interface ChannelMessage : Parcelable
