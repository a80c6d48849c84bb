/*
 * Checks that DeviceCredentialStore returns a saved credential only for the same server id and
 * device id, and that clear removes it. A second store instance over the same application reads
 * the credential back, so it lives outside the first object. Before each test a security provider
 * that registers under the name AndroidKeyStore is added, and after each test it is removed by
 * that name.
 */
package media.obscured.android.data

import java.security.Security
import media.obscured.android.testing.AndroidKeyStoreStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The paired device's credential is kept sealed per server and device, and cleared on request. */
@RunWith(RobolectricTestRunner::class)
class DeviceCredentialStoreTest {
    @Before fun installKeystore() { Security.addProvider(AndroidKeyStoreStandIn()) }
    /**
     * Removed by name after every test. Security.addProvider does nothing when a provider of that
     * name is already installed, so a leftover one would stay in place of the next one added.
     */
    @After fun removeKeystore() = Security.removeProvider("AndroidKeyStore")

    /**
     * Only the first argument, the server id, changes between calls, so the loads below differ by
     * server id or device alone.
     */
    private fun server(id: String) = ServerEndpoint(id, "Media", "10.0.0.7", 43721, "https://10.0.0.7:43721", "sha256/pin", "id", "cert", "1", discoveryMethod = "manual")

    @Test
    fun keepsTheCredentialForItsServerAndDeviceUntilCleared() {
        val store = DeviceCredentialStore(RuntimeEnvironment.getApplication())
        val device = "0".repeat(32); val credential = "ab".repeat(32)
        store.save(server("1".repeat(32)), device, credential)
        // A fresh DeviceCredentialStore finds the credential, so save persists it rather than
        // keeping it in the instance.
        assertEquals(credential, DeviceCredentialStore(RuntimeEnvironment.getApplication()).load(server("1".repeat(32)), device))
        assertNull(store.load(server("2".repeat(32)), device))
        assertNull(store.load(server("1".repeat(32)), "f".repeat(32)))
        store.clear()
        assertNull(store.load(server("1".repeat(32)), device))
    }
}
