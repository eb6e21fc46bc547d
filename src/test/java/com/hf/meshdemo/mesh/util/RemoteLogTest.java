package com.hf.meshdemo.mesh.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;

/** Every LogUtil line goes to the log host as a UDP datagram. */
@RunWith(RobolectricTestRunner.class)
public class RemoteLogTest {
    @Test
    public void logLineArrivesAsDatagram() throws Exception {
        try (DatagramSocket host = new DatagramSocket(40820, InetAddress.getByName("127.0.0.1"))) {
            // receive gives up after 5 s with a SocketTimeoutException, so a datagram that never
            // arrives fails the test instead of hanging it.
            host.setSoTimeout(5000);
            LogUtil.getInstance().setLogMac("ACCF23000009");
            LogUtil.i("Tag", "hello");
            DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
            host.receive(packet);
            // Only the received length is decoded, not the whole 2048-byte buffer.
            JSONObject json = new JSONObject(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            assertEquals(10020, json.getInt("CID"));
            assertEquals("ACCF23000009", json.getString("MAC"));
            assertTrue(json.getString("LOG"), json.getString("LOG").matches("<\\d+>Tag:hello\r\n"));
        }
    }
}
