/*
 * Encrypts on the app side and decrypts on the backend side, and the reverse, to show the two DES
 * implementations agree.
 */
package com.drarolia.burn.server;

import com.drarolia.burn.tool.DES;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The app's DES and the backend's agree both ways, line breaks included. */
@RunWith(RobolectricTestRunner.class)
public class DesTest {
    @Test
    public void appAndBackendShareKeyAndCipher() {
        String secret = "13800000000_192.168.1.1_android_1525000000000 助记词 word word word";
        String fromApp = DES.encryptDES(secret);
        assertEquals(secret, BackendServer.undes(fromApp, "token"));
        // Removing the app output's line breaks must still decrypt to the same text.
        assertEquals(secret, BackendServer.undes(fromApp.replace("\n", ""), "token"));
        assertEquals(secret, DES.decryptDES(BackendServer.des(secret)));
    }
}
