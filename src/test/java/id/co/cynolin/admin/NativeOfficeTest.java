/*
 * Checks that when the company service cannot be reached, NativeOffice.accountSession throws
 * IOException and the account is not marked as denied. A free local port is found and then
 * released, so the HTTPS origin points at nothing that listens.
 */
package id.co.cynolin.admin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The company-session check when the service cannot be reached. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class NativeOfficeTest {
    @Test
    public void unreachableServiceIsANetworkFailureNotADeniedAccount() throws Exception {
        int port;
        // The socket closes when the try block ends, leaving the port without a listener, so the
        // connection is refused.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        try (NativeStore store = new NativeStore(RuntimeEnvironment.getApplication())) {
            NativeOffice office = new NativeOffice(store, new NativeOffice.Https());
            office.selectOrigin("https://127.0.0.1:" + port);
            assertThrows(IOException.class, office::accountSession);
            // Only a 401/403 may lock the account; a refused connection must leave it usable.
            assertFalse(office.accountAuthorityDenied());
            // The office is closed inside the block; the store is closed afterwards by
            // try-with-resources.
            office.close();
        }
    }
}
