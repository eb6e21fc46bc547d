/*
 * Every call to i or d goes through log(). On first use, log() lazily opens the UDP socket and
 * resolves the host. It then wraps the message in a JSON object with a fixed CID, the current log
 * MAC, and a LOG text carrying a local-time millisecond stamp, sends it as a datagram, and finally
 * writes the plain message to logcat.
 */
package com.hf.meshdemo.mesh.util;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that writes each line to logcat and also sends it as a JSON datagram over UDP to the
 * log host (setting meshdemo.loghost) and a fixed port.
 */
public class LogUtil {
    private String logMac;
    private static LogUtil instance = new LogUtil();
    private final String strIp = System.getProperty("meshdemo.loghost", "203.0.113.10");
    private final int port = 40820;
    private DatagramSocket socket = null;
    private InetAddress serverAddress = null;

    private LogUtil() {
        logMac = "ACCF23000001";
    }

    public static LogUtil getInstance() {
        return instance;
    }

    /**
     * A failure here only prints the exception. If the socket stays null, send does nothing and
     * the next log call tries init again.
     */
    private void init() {
        try {
            socket = new DatagramSocket();
            serverAddress = InetAddress.getByName(strIp);
            Log.i("LogUtil", "init OK");
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
    }

    /**
     * Changes the MAC field in every message sent after this call.
     */
    public void setLogMac(String logMac) {
        this.logMac = logMac;
    }

    /**
     * Blank strings and a missing socket are silently skipped. Send errors are printed rather than
     * thrown, so logging never interrupts the caller.
     */
    private void send(String str) {
        if (MeshUtil.isBlank(str) || (socket == null))
            return;
        try {
            DatagramPacket packet = new DatagramPacket(str.getBytes(), str.getBytes().length, serverAddress, port);
            this.socket.send(packet);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void log(String tag, String str, String level) {
        if (socket == null) {
            init();
        }
        JSONObject jsn = new JSONObject();
        try {
            jsn.put("CID", 10020);
            jsn.put("MAC", logMac);
            // The timestamp comes from getNowMillis, so it is shifted by the device time-zone
            // offset.
            jsn.put("LOG", "<"+MeshUtil.getNowMillis()+">"+tag+":"+str+"\r\n");
            send(jsn.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The logcat line is written even when building or sending the JSON message failed.
        Log.i(tag, str);
    }

    public static void i(String tag, String str) {
        getInstance().log(tag, str, "i");
    }

    public static void d(String tag, String str) {
        getInstance().log(tag, str, "d");
    }
}
