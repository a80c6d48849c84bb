package com.meta.spatial.channels

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

/**
 * Represents the globally unique identity of a channel.
 * Implements [Parcelable] for cross-process tracking.
 *
 * @property uuid global unique token
 * @property typeToken identifies what T the channel carries (a class name)
 * @property processId OS process ID of the hosting process
 */
data class ChannelId(val uuid: String, val typeToken: String, val processId: Int) : Parcelable {

  /**
   * Read order must match writeToParcel: uuid, typeToken, processId. A null string is read back as
   * empty.
   */
  constructor(
      parcel: Parcel
  ) : this(
      parcel.readString() ?: "",
      parcel.readString() ?: "",
      parcel.readInt(),
  )

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    parcel.writeString(uuid)
    parcel.writeString(typeToken)
    parcel.writeInt(processId)
  }

  /**
   * No file descriptors are written, so no content flags apply.
   */
  override fun describeContents(): Int = 0

  companion object CREATOR : Parcelable.Creator<ChannelId> {
    override fun createFromParcel(parcel: Parcel): ChannelId = ChannelId(parcel)

    override fun newArray(size: Int): Array<ChannelId?> = arrayOfNulls(size)

    /**
     * Classes without a qualified name, such as local or anonymous ones, fall back to the JVM
     * name. processId is the creating process.
     */
    inline fun <reified T : ChannelMessage> create(): ChannelId =
        ChannelId(
            uuid = UUID.randomUUID().toString(),
            typeToken = T::class.qualifiedName ?: T::class.java.name,
            processId = android.os.Process.myPid(),
        )
  }
}
