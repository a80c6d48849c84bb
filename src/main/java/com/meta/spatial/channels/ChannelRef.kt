package com.meta.spatial.channels

import android.os.Parcel
import android.os.Parcelable
import android.os.RemoteException
import com.meta.spatial.channels.exceptions.BrokerConnectionException
import com.meta.spatial.channels.exceptions.ChannelResolutionException

/**
 * A typed reference to a channel, safe to serialize and pass within other channel messages.
 * This enables dynamic channel acquisition: one service can embed a ChannelRef inside
 * a message sent to another service, allowing that service to acquire a channel to any
 * endpoint the sender knows about.
 *
 * @param T the message type the underlying channel carries
 * @property channelId the globally unique identity of the referenced channel
 * @see ChannelBroker.resolveChannel
 */
data class ChannelRef<T : ChannelMessage>(val channelId: ChannelId) : Parcelable {

  /**
   * The !! throws only on a parcel where writeParcelable stored null. writeToParcel always writes
   * a non-null id.
   */
  constructor(
      parcel: Parcel
  ) : this(parcel.readParcelable<ChannelId>(ChannelId::class.java.classLoader)!!)

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    // Only the id crosses the parcel. T is erased, so nothing checks that the receiver expects the
    // same message type.
    parcel.writeParcelable(channelId, flags)
  }

  override fun describeContents(): Int = 0

  /**
   * Resolves this reference to an actual channel via the broker.
   *
   * @param broker the broker instance to use for resolution
   * @return a channel to the referenced endpoint
   */
  @Throws(
      RemoteException::class,
      BrokerConnectionException::class,
      ChannelResolutionException::class,
  )
  /**
   * Resolution is left entirely to the broker; the declared exceptions are for Java callers.
   */
  suspend fun resolve(broker: ChannelBroker): Channel<T> = broker.resolveChannel(this)

  companion object CREATOR : Parcelable.Creator<ChannelRef<*>> {
    // Always builds ChannelRef<ChannelMessage>, so callers cast to the type they expect.
    override fun createFromParcel(parcel: Parcel): ChannelRef<*> =
        ChannelRef<ChannelMessage>(parcel)

    override fun newArray(size: Int): Array<ChannelRef<*>?> = arrayOfNulls(size)
  }
}
