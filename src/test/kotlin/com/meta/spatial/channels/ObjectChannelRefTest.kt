package com.meta.spatial.channels

import com.meta.spatial.channels.exceptions.ChannelResolutionException
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

/** A reference passed in a message resolves to its live channel, and no longer once it is closed. */
class ObjectChannelRefTest {
    @Test
    fun resolvesToTheLiveChannelOnly() {
        val channel = ObjectChannels.create<String>()
        val ref = channel.toRef()
        assertSame(channel, ref.resolve())
        channel.close()
        assertThrows(ChannelResolutionException::class.java) { ref.resolve() }
    }
}
