/*
 * Simulates BLE-mesh lamps on Robolectric's Bluetooth shadows, so the app's scanning, GATT linking
 * and mesh protocol run against code instead of hardware. start() turns on the adapter, location
 * and permissions, hooks each lamp's GATT connection, and advertises every audible, powered lamp
 * once a second on the radio thread, loudest first. connect() installs a Link that wraps the app's
 * GATT callback and becomes the one current link, ending any earlier one, and reports the
 * connection 300 ms later on the air thread. Each frame the app writes is recorded in written and
 * passed on the air thread to hear(), where every powered lamp reacts; the collected answers go
 * back through the link as notifications cut or zero-padded to 20 bytes. A lamp whose mesh
 * membership changed advertises again, drops a link it holds, and, if it still has an address,
 * registers a second later. runUntil() steps the main looper in 20 ms slices so that work posted
 * there comes due.
 */
package com.hf.meshdemo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.hf.meshdemo.mesh.util.MeshUtil;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * STAND-IN for the BLE-mesh lamps, which are devices: a set of simulated lamps that the app's own
 * code meets through Robolectric's Bluetooth shadows. It speaks the protocol as the app's
 * MeshProtoPack writes it and MeshProtoParse reads it (../shared/NOTES.md). Every frame the app
 * writes reaches every lamp (one radio range); the lamp holding the link sends all answers back as
 * 20-byte notifications from the stand-in's own thread. A lamp that joins or leaves a mesh
 * restarts, which drops a link it holds; one that joined sends its power-on register a second
 * later, through the link of its mesh if there is one. Each lamp prints one line per thing it does.
 * Also plays the phone's part: Bluetooth and location on, location permission granted.
 */
public class Lamps {
    static final UUID SERVICE = UUID.fromString("00002B00-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("00002B11-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("00002B12-0000-1000-8000-00805f9b34fb");
    static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final int FACTORY_ID = 200;

    public final List<Lamp> lamps = new CopyOnWriteArrayList<>();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor();
    private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor();
    private volatile Link link;
    /** How many links the lamps have been asked for. */
    public volatile int links;
    /** Every frame the app has written to a lamp's link, in order. */
    public final List<byte[]> written = new CopyOnWriteArrayList<>();

    /**
     * spec: lamps separated by commas, each mac/rssi or mac/rssi/meshId/key/naddr (numbers in hex
     * but rssi). The phone does not hear a lamp at rssi -127; the mesh does.
     */
    public Lamps(String spec) {
        for (String one : spec.split(",")) {
            String[] p = one.trim().split("/");
            Lamp lamp = new Lamp(p[0], Integer.parseInt(p[1]));
            if (p.length == 5) {
                lamp.meshId = Integer.parseInt(p[2], 16);
                lamp.key = Integer.parseInt(p[3], 16);
                lamp.naddr = Integer.parseInt(p[4], 16);
            }
            lamp.all = lamps;
            lamps.add(lamp);
        }
    }

    /**
     * Turns Bluetooth, location and its permission on, then puts the lamps on the air.
     */
    public Lamps start(Application app) {
        shadowOf(adapter).setEnabled(true);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        for (Lamp lamp : lamps) {
            shadowOf(adapter.getRemoteDevice(lamp.mac)).setGattConnectionInterceptor(gatt -> connect(lamp, gatt));
        }
        List<Lamp> loudestFirst = new ArrayList<>(lamps);
        loudestFirst.sort((x, y) -> y.rssi - x.rssi);
        radio.scheduleAtFixedRate(() -> loudestFirst.forEach(this::advertise), 0, 1, TimeUnit.SECONDS);
        return this;
    }

    public Lamp get(String mac) {
        for (Lamp lamp : lamps) {
            if (lamp.mac.equals(mac)) return lamp;
        }
        return null;
    }

    /**
     * The lamp holding the link, or null.
     */
    public Lamp linked() {
        Link l = link;
        return l == null || l.ended ? null : l.lamp;
    }

    /**
     * Runs the main looper, as the phone does, until done is true or ms pass; returns done. Its
     * clock moves on with the real one, so delayed main-thread work comes due.
     */
    public static boolean runUntil(long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private void advertise(Lamp lamp) {
        if (lamp.off || lamp.rssi <= -127) return;
        BluetoothDevice device = adapter.getRemoteDevice(lamp.mac);
        shadowOf(device).setName(lamp.name());
        try {
            for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                cb.onLeScan(device, lamp.rssi, new byte[0]);
            }
        } catch (RuntimeException e) {
            // the scan changed under us; the next round goes out a second later
        }
    }

    private void connect(Lamp lamp, BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        Link l = new Link(lamp, gatt, shadowOf(gatt).getGattCallback(), notify);
        shadowOf(gatt).setGattCallback(l);
        Link old = link;
        if (old != null) old.ended = true;
        link = l;
        links++;
        lamp.say("link requested");
        air.schedule(() -> {
            if (!l.ended && !shadowOf(gatt).isClosed()) {
                lamp.say("linked");
                shadowOf(gatt).notifyConnection(lamp.mac);
            }
        }, 300, TimeUnit.MILLISECONDS);
    }

    /**
     * The lamp's side of one GATT link; it sees every callback the app's gatt gets.
     */
    private class Link extends BluetoothGattCallback {
        final Lamp lamp;
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final BluetoothGattCharacteristic notify;
        volatile boolean ended, notifyOn;

        Link(Lamp lamp, BluetoothGatt gatt, BluetoothGattCallback app, BluetoothGattCharacteristic notify) {
            this.lamp = lamp;
            this.gatt = gatt;
            this.app = app;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && !ended) {
                ended = true;
                lamp.say("link dropped");
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            notifyOn = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            byte[] frame = ch.getValue().clone();
            written.add(frame);
            app.onCharacteristicWrite(g, ch, status);
            air.execute(() -> hear(this, frame));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            app.onCharacteristicChanged(g, ch);
        }

        void send(byte[] frame) {
            if (ended || shadowOf(gatt).isClosed() || !notifyOn) return;
            notify.setValue(Arrays.copyOf(frame, 20));
            onCharacteristicChanged(gatt, notify);
        }

        void drop() {
            if (ended) return;
            ended = true;
            lamp.say("link dropped by the restart");
            app.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    private void hear(Link l, byte[] frame) {
        if (l.ended || shadowOf(l.gatt).isClosed() || l.lamp.off) return;
        List<byte[]> answers = new ArrayList<>();
        boolean restart = false;
        for (Lamp lamp : lamps) {
            if (lamp.off) continue;
            lamp.hear(frame, l.lamp, answers);
            if (lamp.restarting) {
                lamp.restarting = false;
                restart |= lamp == l.lamp;
                radio.execute(() -> advertise(lamp));
                if (lamp.naddr > 0) air.schedule(() -> register(lamp), 1, TimeUnit.SECONDS);
            }
        }
        for (byte[] answer : answers) l.send(answer);
        if (restart) l.drop();
    }

    private void register(Lamp lamp) {
        Link l = link;
        if (l != null && !l.ended && !lamp.off && lamp.sameMesh(l.lamp)) {
            lamp.say("powered up, registers");
            l.send(lamp.register());
        }
    }

    static int u16(byte[] f, int p) {
        return (f[p] & 0xFF) | (f[p + 1] & 0xFF) << 8;
    }

    static long u32(byte[] f, int p) {
        return (u16(f, p) | (long) u16(f, p + 2) << 16);
    }

    static byte[] frame(int... bytes) {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
        return b;
    }

    /**
     * What one lamp keeps of a scene: its state when it joined the scene.
     */
    public static class State {
        public boolean onoff, white;
        public int level, red, green, colorTemp, mode, speed;

        State copy() {
            State s = new State();
            s.onoff = onoff; s.white = white; s.level = level; s.red = red; s.green = green;
            s.colorTemp = colorTemp; s.mode = mode; s.speed = speed;
            return s;
        }
    }

    /**
     * One timer slot: hour, minute, action (0 off, 1 on, 2 load state), repeat, enabled.
     */
    public static class Timer {
        public int hour, min, action;
        public boolean repeat, enabled;
    }

    public static class Lamp {
        public final String mac;
        public final byte[] bmac;
        public final int rssi;
        public int type = 0x0A, meshId, key, naddr, diyRed, diyGreen;
        /** A lamp without power neither advertises nor hears the mesh; a link it holds carries nothing. */
        public volatile boolean off;
        private boolean restarting;
        public long atime, clock;
        public State state = new State();
        public final Timer[] timers = new Timer[4];
        public final TreeSet<Integer> groups = new TreeSet<>();
        public final Map<Integer, State> scenes = new TreeMap<>();
        private List<Lamp> all;

        Lamp(String mac, int rssi) {
            this.mac = mac;
            this.rssi = rssi;
            bmac = MeshUtil.macToByte(mac);
            state.level = 1000;
        }

        String name() {
            boolean meshed = naddr > 0;
            return String.format("BLMesh%02X_%X", type | (meshed ? 0x80 : 0),
                    (meshed ? meshId : FACTORY_ID) ^ MeshUtil.macLast2Byte(mac));
        }

        void say(String what) {
            System.out.println("lamp " + mac + " #" + naddr + ": " + what);
        }

        private boolean isMe(byte[] f, int p) {
            return f.length >= p + 6 && Arrays.equals(Arrays.copyOfRange(f, p, p + 6), bmac);
        }

        private boolean sameMesh(Lamp link) {
            return naddr > 0 && link.naddr > 0 && meshId == link.meshId && key == link.key;
        }

        private int meshSize(List<Lamp> lamps) {
            int n = 0;
            for (Lamp lamp : lamps) if (lamp.sameMesh(this)) n++;
            return n;
        }

        private byte[] withMac(byte[] head, byte[] tail) {
            byte[] b = Arrays.copyOf(head, head.length + 6 + tail.length);
            System.arraycopy(bmac, 0, b, head.length, 6);
            System.arraycopy(tail, 0, b, head.length + 6, tail.length);
            return b;
        }

        byte[] register() {
            return withMac(frame(7, 4, naddr), concat(frame(type), le32(atime)));
        }

        private static byte[] le32(long v) {
            return frame((int) v, (int) (v >> 8), (int) (v >> 16), (int) (v >> 24));
        }

        void hear(byte[] f, Lamp link, List<byte[]> out) {
            if (f.length < 2) return;
            int flag = f[0] & 0xFF;
            if (flag == 7) {
                manage(f, link, out);
            } else if (flag == 0 && f.length >= 4 && sameMesh(link)) {
                int atype = f[1] & 0xFF, addr = f[2] & 0xFF, cmd = f[3] & 0xFF;
                boolean hit = atype == 0 ? (addr == 0xFF || addr == naddr)
                        : atype == 1 ? groups.contains(addr) : atype == 2 && scenes.containsKey(addr);
                if (!hit) return;
                if (cmd == 17) {
                    int idx = f[4] & 0xFF;
                    Timer t = idx < 4 ? timers[idx] : null;
                    int flags = t == null ? 0 : t.repeat && t.enabled ? 1 : t.repeat ? 2 : 0;
                    say("timer " + idx + " read");
                    out.add(t == null ? frame(0, atype, naddr, 0x91, idx, 0, 0, 0, 0)
                            : frame(0, atype, naddr, 0x91, idx, t.hour, t.min, t.action, flags));
                    return;
                }
                boolean ok = act(cmd, f, 4, addr);
                out.add(frame(0, atype, naddr, cmd | 0x80, ok ? 1 : 0));
            } else if (flag == 1 && f.length >= 17 && sameMesh(link)) {
                int bit = naddr - 1;
                if (naddr <= 120 && (f[1 + bit / 8] & (1 << (bit % 8))) != 0) {
                    act(f[16] & 0xFF, f, 17, 0);
                }
            }
        }

        private void manage(byte[] f, Lamp link, List<byte[]> out) {
            switch (f[1] & 0xFF) {
                case 0x01:
                    if (naddr == 0 && f.length >= 4 && u16(f, 2) == 4097) {
                        say("answers search");
                        out.add(withMac(frame(7, 2, 0x01, 0x10, 0), frame(type)));
                    }
                    break;
                case 0x03:
                    if (isMe(f, 5) && f.length >= 17) {
                        int id = u16(f, 2), n = f[4] & 0xFF, k = u16(f, 11);
                        atime = u32(f, 13);
                        if (naddr != n || meshId != id || key != k) {
                            meshId = id;
                            key = k;
                            naddr = n;
                            restarting = true;
                            say(String.format("joined mesh 0x%04X, restarts", id));
                        } else {
                            out.add(register());
                        }
                    }
                    break;
                case 0x06:
                    if (isMe(f, 3) && f.length >= 13 && sameMesh(link)) {
                        out.add(withMac(frame(7, 7, naddr), Arrays.copyOfRange(f, 9, 13)));
                        say(String.format("left mesh 0x%04X, restarts", meshId));
                        restarting = true;
                        naddr = 0;
                        meshId = 0;
                        key = 0;
                        groups.clear();
                        scenes.clear();
                        Arrays.fill(timers, null);
                    }
                    break;
                case 0x0A:
                    if (this == link && f.length >= 10) {
                        byte[] k = concat(frame(key, key >> 8), bmac);
                        byte[] t = new byte[8];
                        for (int i = 0; i < 8; i++) t[i] = (byte) (f[2 + i] ^ k[i]);
                        say("answers connect check");
                        out.add(withMac(frame(7, 0x0B), Arrays.copyOf(t, 6)));
                    }
                    break;
                case 0x10:
                    if (f.length >= 4 && sameMesh(link)) {
                        int type0 = f[2] & 0xFF, idx = f[3] & 0xFF;
                        if (type0 == 0 || idx == naddr) {
                            say("answers device list");
                            out.add(withMac(frame(7, 0x11, link.meshSize(all), naddr, state.onoff ? 3 : 2),
                                    concat(frame(type), le32(atime))));
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        private static byte[] concat(byte[] a, byte[] b) {
            byte[] c = Arrays.copyOf(a, a.length + b.length);
            System.arraycopy(b, 0, c, a.length, b.length);
            return c;
        }

        private boolean onoff(int v, boolean now) {
            return v == 2 ? !now : v == 1;
        }

        private boolean inBitmap(byte[] f, int p) {
            int bit = naddr - 1;
            return naddr <= 120 && f.length >= p + 15 && (f[p + bit / 8] & (1 << (bit % 8))) != 0;
        }

        /**
         * Carries out one command whose parameters start at p; false when the lamp refuses it.
         */
        private boolean act(int cmd, byte[] f, int p, int addr) {
            State s = state;
            int v = p < f.length ? f[p] & 0xFF : 0;
            switch (cmd) {
                case 1:
                    s.onoff = onoff(v, s.onoff);
                    say(s.onoff ? "on" : "off");
                    return true;
                case 2:
                    s.level = u16(f, p);
                    say("level " + s.level);
                    return true;
                case 3:
                    s.colorTemp = u16(f, p);
                    say("colour temperature " + s.colorTemp);
                    return true;
                case 4:
                case 11:
                    int red = v | (f[p + 2] & 0x0F) << 8, green = (f[p + 1] & 0xFF) | (f[p + 2] & 0xF0) << 4;
                    if (cmd == 4) {
                        s.red = red;
                        s.green = green;
                    } else {
                        diyRed = red;
                        diyGreen = green;
                    }
                    say((cmd == 4 ? "colour" : "DIY colour") + " red " + red + " green " + green);
                    return true;
                case 5:
                    s.white = onoff(v, s.white);
                    say("white " + (s.white ? "on" : "off"));
                    return true;
                case 6:
                    if (inBitmap(f, p + 1)) {
                        if (groups.add(v)) say("joined group " + v);
                    } else if (groups.remove(v)) {
                        say("left group " + v);
                    }
                    return true;
                case 7:
                case 10:
                    boolean join = cmd == 7 ? inBitmap(f, p + 1) : (f[p + 1] & 0xFF) == 1;
                    if (join) {
                        scenes.put(v, s.copy());
                        say("scene " + v + " keeps this state");
                    } else if (scenes.remove(v) != null) {
                        say("left scene " + v);
                    }
                    return true;
                case 8:
                    state = scenes.get(addr).copy();
                    say("scene " + addr + " restored: " + (state.onoff ? "on" : "off") + ", level " + state.level);
                    return true;
                case 9:
                    s.mode = v;
                    s.speed = u16(f, p + 1);
                    say("mode " + s.mode + " speed " + s.speed);
                    return true;
                case 16:
                    int ctrl = f[p + 1] & 0xFF;
                    if (v > 3 || (ctrl >= 2 && timers[v] == null)) return false;
                    if (ctrl == 0) {
                        timers[v] = null;
                        say("timer " + v + " deleted");
                    } else if (ctrl == 1) {
                        Timer t = new Timer();
                        t.hour = f[p + 2] & 0xFF;
                        t.min = f[p + 3] & 0xFF;
                        t.action = f[p + 4] & 0xFF;
                        t.repeat = f[p + 5] != 0;
                        t.enabled = true;
                        timers[v] = t;
                        say(String.format("timer %d set %02d:%02d action %d%s", v, t.hour, t.min, t.action, t.repeat ? " repeat" : ""));
                    } else {
                        timers[v].enabled = ctrl == 3;
                        say("timer " + v + (ctrl == 3 ? " enabled" : " disabled"));
                    }
                    return true;
                case 18:
                    clock = u32(f, p) * 1000 + u16(f, p + 4);
                    say("clock set to " + clock);
                    return true;
                default:
                    return false;
            }
        }
    }
}
