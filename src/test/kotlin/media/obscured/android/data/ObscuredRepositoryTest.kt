/*
 * Drives ObscuredRepository against LanServer in the order the apps use it: manual verification,
 * selection, password sign-in, two catalogue pages, a thumbnail and a full image, a ranged read of
 * a video stream, and a marker round trip. selectServer takes the endpoint that verifyManual
 * returned, and every later call runs after authenticate.
 */
package media.obscured.android.data

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.DataSpec
import java.io.File
import kotlinx.coroutines.runBlocking
import media.obscured.android.testing.LanServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The data layer's path through the stand-in server, as the apps join it. */
@RunWith(RobolectricTestRunner::class)
class ObscuredRepositoryTest {
    @Test
    fun verifiesSignsInBrowsesPlaysAndSavesAMarker() = runBlocking {
        val repository = ObscuredRepository(RuntimeEnvironment.getApplication(), DiagnosticsStore())
        repository.selectServer(repository.verifyManual("${LanServer.address}:${LanServer.port}"))
        repository.authenticate(LanServer.password)

        val first = repository.cataloguePage(offset = 0, limit = 2)
        val items = first.items + repository.cataloguePage(offset = 2, limit = 2).items
        // Two pages of two, deduplicated by id, must equal the server's total, so paging neither
        // skips nor repeats an item, and the test passes only while the catalogue holds four items
        // or fewer.
        assertEquals(first.total, items.distinctBy { it.id }.size)

        val image = items.single { it.name == "sunset.jpg" }
        assertArrayEquals(byteArrayOf(0xFF.toByte(), 0xD8.toByte()), repository.thumbnail(image.id).copyOf(2))
        // The path is relative to the working directory the tests run in.
        assertArrayEquals(File("stubs/server/media/sunset.jpg").readBytes(), repository.image(image.id))

        val video = items.single { it.mimeType == "video/mp4" }
        val playback = repository.createPlayback(video)
        val stream = repository.mediaDataSourceFactory().createDataSource()
        val head = ByteArray(8)
        try {
            // Position 0 and length 8 request only the first eight bytes through the repository's
            // own data source factory.
            stream.open(DataSpec(Uri.parse(playback.streamUrl), 0, head.size.toLong()))
            var read = 0
            // A read may return fewer bytes than asked, so it loops until eight are in. An
            // end-of-input result fails the check instead of being added to the count.
            while (read < head.size) read += stream.read(head, read, head.size - read).also { check(it != C.RESULT_END_OF_INPUT) }
        } finally {
            stream.close()
        }
        // Bytes 4 to 8 of an MP4 file hold the ftyp box type, so the stream starts at the file's
        // first byte.
        assertEquals("ftyp", head.decodeToString(4, 8))

        val marker = repository.addMarker(video.id, positionMs = 1_500, name = "Opening")
        // Reading saved moments back returns exactly the one marker that addMarker returned.
        assertEquals(listOf(marker), repository.savedMoments(video.id).markers)
    }
}
