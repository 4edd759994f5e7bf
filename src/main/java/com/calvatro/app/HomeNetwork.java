/*
 * Finds the devices on the phone's wifi and pairs spoken aliases with them. Discovery parses the
 * kernel ARP table. scan widens it by poking every host of the phone's /24 in parallel, rereading
 * the table and then adding reverse-DNS names, each stage under a fixed time budget. Aliases live
 * as one JSON string in shared preferences, and named, remember and forget each reread and rewrite
 * that whole string. resolve matches an utterance against aliases, then scanned names, then a lone
 * television, and wake sends a magic packet to the chosen device. Every member is static, and the
 * local address is looked up afresh on each call that needs it.
 */
package com.calvatro.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The devices sharing this wifi, and the user's own names for them.
 *
 * The neighbour list comes from the kernel ARP table, /proc/net/arp, read
 * from Java. When it cannot be read the list is simply empty.
 *
 * Naming is deterministic: the user pairs a spoken alias with a device (its
 * IP and MAC are remembered), and only then does that alias resolve.
 */
final class HomeNetwork {

    /**
     * Every member is static, so the private constructor only stops instances from being made.
     */
    private HomeNetwork() {
    }

    private static final String PREFS = "welux_home";
    /**
     * Under the PREFS file, this key holds the whole alias map as a single JSON object string,
     * which every store method parses in full.
     */
    private static final String KEY_NAMED = "named";
    /** Under PREFS, the broadcast address wake sends to; the global broadcast when unset. */
    static final String KEY_BROADCAST = "broadcast";

    // ---- The data ----------------------------------------------------------

    /** One device seen on this wifi. name is the user's home alias (or "");
     *  maker is a best-effort guess from the MAC's exact vendor prefix. */
    static final class Device {
        String ip = "";
        String mac = "";
        String name = "";
        String maker = "";
        /**
         * Set only by named(), marking a record rebuilt from the stored aliases rather than one
         * read from the ARP table.
         */
        boolean named;

        /**
         * Nulls become "" so later isEmpty, compareTo and contains calls never meet null. The
         * fields stay mutable because scan writes name after the ARP read has built the device.
         */
        Device(String ip, String mac, String name, String maker) {
            this.ip = ip == null ? "" : ip;
            this.mac = mac == null ? "" : mac;
            this.name = name == null ? "" : name;
            this.maker = maker == null ? "" : maker;
        }

        /** How to speak about this device: the alias if we have one, else the
         *  maker, else the address. Never an invented brand. */
        String label() {
            if (name != null && !name.isEmpty()) return name;
            if (maker != null && !maker.isEmpty()) return maker;
            // With neither alias nor maker, the IP is preferred and the MAC is spoken only when no
            // IP is held.
            return ip.isEmpty() ? mac : ip;
        }
    }

    // ---- Seeing the wifi ---------------------------------------------------

    /**
     * The neighbours this phone already knows about, from the system ARP
     * cache. It holds only devices we have spoken to recently — which is why
     * {@link #scan} sweeps the subnet first.
     */
    static List<Device> neighbours() {
        // read returns "" on any failure, so an unreadable table yields an empty list rather than
        // an exception.
        List<Device> out = parseArp(read("/proc/net/arp"));
        // Drop our own address — it is us, not a neighbour.
        String me = localAddress();
        List<Device> kept = new ArrayList<>();
        for (Device d : out) {
            if (!me.isEmpty() && me.equals(d.ip)) continue;
            kept.add(d);
        }
        return kept;
    }

    /** Parse the kernel's ARP table text. */
    static List<Device> parseArp(String text) {
        List<Device> out = new ArrayList<>();
        // read itself never returns null, so this guard serves direct callers that pass null.
        if (text == null) return out;
        for (String line : text.split("\n")) {
            String l = line.trim();
            if (l.isEmpty() || l.startsWith("IP address")) continue; // header
            // Rows follow the kernel layout of IP address, HW type, flags, HW address, mask and
            // device, separated by runs of spaces. That layout is why column 2 is the flags and
            // column 3 is the MAC.
            String[] col = l.split("\\s+");
            // A row with fewer than four columns cannot hold a MAC, so it is skipped rather than
            // risking an index error.
            if (col.length < 4) continue;
            String ip = col[0];
            String flags = col[2];
            // tidyMac returns "" for a malformed or all-zero MAC, and such rows are dropped two
            // checks below.
            String mac = tidyMac(col[3]);
            if (!looksLikeIpv4(ip)) continue;
            if (mac.isEmpty()) continue;
            // 0x2 = ATF_COM: a completed entry. Anything else is incomplete.
            if (!flags.equalsIgnoreCase("0x2")) continue;
            // The ARP table also carries multicast/broadcast entries that are
            // noise on a device list.
            if (mac.startsWith("FF:FF:FF") || mac.startsWith("01:00:5E")
                    || mac.startsWith("33:33")) continue;
            // makerOf names a brand only on an exact prefix hit and gives "" otherwise, so label
            // then falls back to the IP.
            out.add(new Device(ip, mac, "", makerOf(mac)));
        }
        return out;
    }

    /**
     * Fill the ARP cache, then read it. No shell is needed: even an
     * unanswered reachability poke makes the kernel ARP for that address, so
     * a parallel sweep of the subnet fills the table before we read it again.
     */
    static List<Device> scan() {
        // Keyed by IP so the reread after the sweep replaces the earlier entry for the same
        // address instead of adding a duplicate. Insertion order does not matter because the
        // result is sorted at the end.
        Map<String, Device> byIp = new LinkedHashMap<>();
        for (Device d : neighbours()) byIp.put(d.ip, d);
        // The active sweep only helps if we know our own address; the cached
        // neighbours are the floor.
        String me = localAddress();
        if (!me.isEmpty()) {
            List<String> hosts = subnetHosts(me);
            // At most WORKERS (32) pokes run at once, so the 254 hosts go out in about eight
            // waves. At POKE_MS of 350 each, that is roughly 2.8 seconds when nothing answers,
            // inside the 6 second budget.
            ExecutorService pool = Executors.newFixedThreadPool(WORKERS);
            List<Future<String>> futures = new ArrayList<>();
            for (final String host : hosts) {
                futures.add(pool.submit(new Callable<String>() {
                    @Override public String call() {
                        try {
                            // The boolean result is discarded because only the attempt matters:
                            // the table is reread afterwards to see who answered.
                            InetAddress.getByName(host).isReachable(POKE_MS);
                        } catch (Exception ignored) {
                            // Unreachable is fine: the poke itself is the ARP.
                        }
                        return host;
                    }
                }));
            }
            // Bound the sweep: never let a dead wifi hold the caller.
            long deadline = System.currentTimeMillis() + SWEEP_BUDGET_MS;
            // Each future is awaited in submission order with whatever remains of one shared
            // deadline, so the total wait never exceeds SWEEP_BUDGET_MS however many hosts stall.
            for (Future<String> f : futures) {
                long left = deadline - System.currentTimeMillis();
                // Once the budget is spent, the remaining futures are not awaited at all.
                if (left <= 0) break;
                try {
                    f.get(left, TimeUnit.MILLISECONDS);
                } catch (Exception ignored) {
                    // Slow, cancelled, or unreachable. We still read the
                    // table for whatever did answer.
                }
            }
            // shutdownNow interrupts pokes still in flight and drops hosts still queued, so the
            // method moves on without waiting for them.
            pool.shutdownNow();
            // The sweep just filled the table; read it again.
            for (Device d : neighbours()) byIp.put(d.ip, d);
        }
        // Reverse-name the devices that have no name yet. Bounded by one
        // budget for the whole pass, failures ignored per host.
        List<Device> unnamed = new ArrayList<>();
        // Devices built by parseArp always start with name "", so in practice every device found
        // is queued for a reverse lookup.
        for (Device d : byIp.values()) if (d.name.isEmpty()) unnamed.add(d);
        if (!unnamed.isEmpty()) {
            // One thread per device, capped at 16. The size is at least 1 because the list is
            // known to be non-empty here, and newFixedThreadPool rejects zero.
            ExecutorService rdns = Executors.newFixedThreadPool(
                    Math.min(16, unnamed.size()));
            Map<Device, Future<String>> pending = new LinkedHashMap<>();
            for (final Device d : unnamed) {
                pending.put(d, rdns.submit(new Callable<String>() {
                    @Override public String call() {
                        // nameOf uses its own single-thread executor with a 700 ms limit, so each
                        // lookup is bounded even when the thread here is slow to stop.
                        return nameOf(d.ip);
                    }
                }));
            }
            // One 1.5 second budget covers every name and is consumed in submission order. Devices
            // reached after it expires keep name "".
            long until = System.currentTimeMillis() + NAME_BUDGET_MS;
            for (Map.Entry<Device, Future<String>> e : pending.entrySet()) {
                long left = until - System.currentTimeMillis();
                if (left <= 0) break;
                try {
                    // A lookup that yields "" leaves the name empty, so label falls back to maker
                    // or address for that device.
                    e.getKey().name = e.getValue().get(left, TimeUnit.MILLISECONDS);
                } catch (Exception ignored) {
                    // Slow or aborted: the device lists by maker or address.
                }
            }
            rdns.shutdownNow();
        }
        List<Device> out = new ArrayList<>(byIp.values());
        Collections.sort(out, new Comparator<Device>() {
            @Override public int compare(Device a, Device b) {
                return a.ip.compareTo(b.ip);
            }
        });
        return out;
    }

    /** Size of the subnet sweep thread pool. */
    private static final int WORKERS = 32;
    /** A quiet host should not stall the sweep. */
    private static final int POKE_MS = 350;
    /** Upper bound on the whole sweep. */
    private static final long SWEEP_BUDGET_MS = 6000L;
    /** Upper bound on naming every survivor. */
    private static final long NAME_BUDGET_MS = 1500L;

    /** The platform reverse-DNS name of one address, or "". Runs on its own
     *  thread with a hard timeout because getCanonicalHostName() can block
     *  for seconds behind a misconfigured home router. */
    private static String nameOf(final String ip) {
        // A fresh executor per call lets get() give up after 700 ms without waiting on a blocked
        // lookup. The finally block always shuts that executor down.
        ExecutorService one = null;
        try {
            one = Executors.newSingleThreadExecutor();
            return one.submit(new Callable<String>() {
                @Override public String call() {
                    try {
                        String c = InetAddress.getByName(ip).getCanonicalHostName();
                        // getCanonicalHostName returns the address text itself when no name is
                        // found, and that is treated the same as no name.
                        if (c == null || c.equals(ip)) return "";
                        // Keep only the first label, with dashes as spaces.
                        int dot = c.indexOf('.');
                        // For example, living-room-tv.lan becomes "living room tv". A name whose
                        // first dot is at index 0 is kept whole, because dot must be above zero to
                        // cut.
                        return (dot > 0 ? c.substring(0, dot) : c)
                                .replace('-', ' ').trim();
                    } catch (Exception ignored) {
                        return "";
                    }
                }
            }).get(700L, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
            // A timeout, an interrupt or a failure inside the task all end here as "".
            return "";
        } finally {
            if (one != null) one.shutdownNow();
        }
    }

    /** This phone's own address on the wifi, or "". */
    static String localAddress() {
        // WifiManager first: the first matching interface is not always the
        // wifi one.
        try {
            // When WeluxApp.context() gives null, the interface walk below is the only source of
            // an address.
            Context ctx = WeluxApp.context();
            if (ctx != null) {
                WifiManager wm = (WifiManager) ctx.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                if (wm != null && wm.getConnectionInfo() != null) {
                    // getIpAddress packs the first octet into the lowest byte, so the format reads
                    // the bytes from low to high: 0x0101A8C0 prints as 192.168.1.1. A value of 0
                    // means no address and falls through to the interface walk.
                    int ip = wm.getConnectionInfo().getIpAddress();
                    if (ip != 0) {
                        return String.format(java.util.Locale.ROOT,
                                "%d.%d.%d.%d", ip & 0xff, (ip >> 8) & 0xff,
                                (ip >> 16) & 0xff, (ip >> 24) & 0xff);
                    }
                }
            }
        } catch (Exception ignored) {
            // Fall through to the interface walk.
        }
        try {
            // Interfaces are walked in system order and the first IPv4 text (no colon) with one of
            // the three prefixes wins. Loopback 127.x never matches.
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                NetworkInterface nif = ifs.nextElement();
                Enumeration<InetAddress> addrs = nif.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    String s = a.getHostAddress();
                    if (s != null && !s.contains(":")
                            && (s.startsWith("192.168.") || s.startsWith("10.")
                            || s.startsWith("172."))) {
                        return s;
                    }
                }
            }
        } catch (Exception ignored) {
            // No usable address.
        }
        // The empty string, not null, is the no-address signal, and every caller checks it with
        // isEmpty.
        return "";
    }

    /** The 254 plausible host addresses on a phone's /24. */
    static List<String> subnetHosts(String phoneIp) {
        List<String> out = new ArrayList<>();
        if (phoneIp == null) return out;
        // The netmask is never consulted: only the last octet varies, so the sweep always covers a
        // /24. Input without four dot-separated parts yields an empty list, and the phone's own
        // address is among the 254.
        String[] q = phoneIp.split("\\.");
        if (q.length != 4) return out;
        String prefix = q[0] + "." + q[1] + "." + q[2] + ".";
        // Stopping at 1 to 254 leaves out the .0 network address and the .255 broadcast.
        for (int i = 1; i <= 254; i++) out.add(prefix + i);
        return out;
    }

    /** The directed-broadcast address for a phone's /24, or "". */
    static String broadcastAddress() {
        // The local address is recomputed on each call. An empty result makes wake skip the
        // directed broadcast, and like subnetHosts this assumes a /24.
        String ip = localAddress();
        String[] q = ip.isEmpty() ? null : ip.split("\\.");
        if (q == null || q.length != 4) return "";
        return q[0] + "." + q[1] + "." + q[2] + ".255";
    }

    /** A speakable summary of what is on the wifi, for the assistant. */
    static String describe(List<Device> devices) {
        // A null or empty list gets a fixed sentence instead of a list.
        if (devices == null || devices.isEmpty()) {
            return "I looked at the wifi this phone is on and found nothing but the router. "
                    + "If the television is asleep it will not answer until something wakes it.";
        }
        StringBuilder sb = new StringBuilder("On this wifi I can see ");
        int shown = 0;
        for (Device d : devices) {
            // The spoken list stops at six. With nine devices it names six and then appends ", and
            // 3 more". With exactly six, the loop ends before this check, so no tail is added.
            if (shown == 6) {
                sb.append(", and ").append(devices.size() - shown).append(" more");
                break;
            }
            if (shown > 0) sb.append(", ");
            sb.append(d.label());
            if (!d.ip.isEmpty()) sb.append(" at ").append(d.ip);
            shown++;
        }
        sb.append(".");
        return sb.toString();
    }

    // ---- Teaching it which one is which ------------------------------------

    /**
     * This home's remembered aliases: spoken name -> device (by IP at the
     * time of naming, with its MAC held as well).
     *
     * A small JSON object in prefs keeps this self-describing without a
     * schema for a dozen rows.
     */
    static Map<String, Device> named() {
        // Each call rereads and parses the stored JSON, so it reflects the latest remember or
        // forget. Keys come back already normalised because remember stores them that way.
        Map<String, Device> out = new LinkedHashMap<>();
        SharedPreferences sp = prefs();
        if (sp == null) return out;
        try {
            // A missing key defaults to "{}", so a fresh install yields an empty map.
            JSONObject obj = new JSONObject(sp.getString(KEY_NAMED, "{}"));
            for (Iterator<String> it = obj.keys(); it.hasNext();) {
                String key = it.next();
                JSONObject rec = obj.optJSONObject(key);
                // Values that are not objects are skipped rather than failing the whole load.
                if (rec == null) continue;
                // The alias key becomes the Device name so label speaks the alias. A missing ip or
                // mac field comes back as "" from optString.
                Device d = new Device(rec.optString("ip"), rec.optString("mac"),
                        key, makerOf(rec.optString("mac")));
                d.named = true;
                out.put(key, d);
            }
        } catch (Exception ignored) {
            // Damaged store: start empty.
        }
        return out;
    }

    /**
     * Remember that {@code name} means this device, keyed by the normalised
     * name. No opinion about colliding names: the newest naming wins,
     * because the user just said so.
     */
    static void remember(String name, Device device) {
        SharedPreferences sp = prefs();
        // A missing store, a name that normalises to nothing (blank, only punctuation or only
        // determiners) or a null device returns silently and leaves the stored map untouched.
        if (sp == null || name == null || normalise(name).isEmpty() || device == null) return;
        try {
            // The whole map is read, one key is replaced and all of it is written back. For
            // example, "The TV" and "tv" share the key "tv", so the later pairing overwrites the
            // earlier one.
            JSONObject obj = new JSONObject(sp.getString(KEY_NAMED, "{}"));
            JSONObject rec = new JSONObject();
            rec.put("ip", device.ip);
            rec.put("mac", device.mac);
            obj.put(normalise(name), rec);
            // apply writes to disk in the background, but reads in this process see the new string
            // at once.
            sp.edit().putString(KEY_NAMED, obj.toString()).apply();
        } catch (Exception ignored) {
            // Store unwritable: the pairing is lost.
        }
    }

    /** Forget an alias. Returns true if there was one. */
    static boolean forget(String name) {
        SharedPreferences sp = prefs();
        if (sp == null) return false;
        try {
            JSONObject obj = new JSONObject(sp.getString(KEY_NAMED, "{}"));
            // Uses the same normalise as remember, so "the TV" forgets the alias stored as "tv".
            if (!obj.has(normalise(name))) return false;
            obj.remove(normalise(name));
            sp.edit().putString(KEY_NAMED, obj.toString()).apply();
            return true;
        } catch (Exception e) {
            // A parse or write failure reports false, the same as an alias that was never there.
            return false;
        }
    }

    /**
     * Resolve what the user called something to a real device, or null when
     * there is no safe single match: remembered aliases first, then device
     * names, then a bare television noun when exactly one candidate exists.
     */
    static Device resolve(String spoken, List<Device> found, Map<String, Device> named) {
        // Both sides are compared in normalised form. Input that normalises to "" (null, only
        // punctuation or only determiners) resolves to nothing.
        String s = normalise(spoken);
        if (s.isEmpty()) return null;
        // named must be non-null and keyed by normalised aliases, as named() returns it.
        Device exact = named.get(s);
        if (exact != null) return exact;
        for (Map.Entry<String, Device> e : named.entrySet()) {
            // Substring match in either direction, and the first hit in map order wins. Spoken
            // "kitchen tv please" finds the alias "kitchen tv", and spoken "tv" also finds
            // "kitchen tv".
            if (s.contains(e.getKey()) || e.getKey().contains(s)) return e.getValue();
        }
        // Reverse-DNS names from the scan come next, with the same two-way substring rule and the
        // first device in list order winning.
        for (Device d : found) {
            String n = normalise(d.name);
            if (n.isEmpty()) continue;
            if (n.equals(s) || n.contains(s) || s.contains(n)) return d;
        }
        // A bare type noun means the device of that kind, only when exactly
        // one candidate exists.
        if (isTelevision(s)) {
            List<Device> kind = new ArrayList<>();
            for (Device d : found) if (looksLikeTelevision(d)) kind.add(d);
            if (kind.size() == 1) return kind.get(0);
        }
        return null;
    }

    /** True when the user meant any television-shaped thing. */
    static boolean isTelevision(String normalised) {
        // Plain substring tests on already normalised text: "living room telly" is true.
        return normalised.contains("tv") || normalised.contains("television")
                || normalised.contains("telly");
    }

    /**
     * Profile a device only from its name and the MAC vendor guess; the
     * device itself is never queried.
     */
    static boolean looksLikeTelevision(Device d) {
        if (d == null) return false;
        String maker = d.maker == null ? "" : d.maker.toLowerCase(java.util.Locale.ROOT);
        String name = d.name == null ? "" : d.name.toLowerCase(java.util.Locale.ROOT);
        // A name containing a television word decides alone. Otherwise the lower-cased maker,
        // capitalised by makerOf, must contain one of the brand words.
        if (isTelevision(name)) return true;
        return maker.contains("samsung")
                || maker.contains("lg")
                || maker.contains("sony")
                || maker.contains("tcl")
                || maker.contains("hisense")
                || maker.contains("philips")
                || maker.contains("roku")
                || maker.contains("tv");
    }

    // ---- Waking a device ---------------------------------------------------

    /**
     * Send a Wake-on-LAN magic packet for {@code device} by UDP.
     *
     * A packet can be sent and still do nothing: many devices wake on the
     * LAN only while they are under power.
     *
     * Returns true when a packet was actually sent — which is all this class
     * can claim. Broadcasts are best-effort; repetition is the mitigation,
     * not the guarantee.
     */
    static boolean wake(Device device) {
        if (device == null) return false;
        // macBytes returns null for a malformed or all-zero MAC, and then nothing is sent.
        byte[] mac = macBytes(device.mac);
        if (mac == null) return false;
        // The magic packet: six 0xFF bytes, then the target MAC repeated 16x.
        byte[] packet = new byte[6 + 16 * 6];
        for (int i = 0; i < 6; i++) packet[i] = (byte) 0xFF;
        // Copy i lands at offset 6 + 6i, so the last copy ends at byte 101.
        for (int i = 0; i < 16; i++) System.arraycopy(mac, 0, packet, 6 + i * 6, 6);
        // Candidate targets: the directed broadcast address of the phone's
        // own wifi subnet, the broadcast setting, and the device's last-known
        // IP when it is known. Ports: 9 (discard) and 7 (echo) are the WOL
        // convention.
        List<String> targets = new ArrayList<>();
        String directed = broadcastAddress();
        if (!directed.isEmpty()) targets.add(directed);
        // The broadcast setting (the global broadcast by default) is always added, so the target
        // list is never empty.
        SharedPreferences p = prefs();
        targets.add(p == null ? "255.255.255.255" : p.getString(KEY_BROADCAST, "255.255.255.255"));
        if (!device.ip.isEmpty()) targets.add(device.ip);
        boolean sent = false;
        // Two rounds a beat apart, in case the first packet goes out while
        // the device's interface is not yet listening.
        for (int round = 0; round < 2; round++) {
            for (String target : targets) {
                // At most 3 targets × 2 ports × 2 rounds, which is 12 sends, each on a fresh
                // socket.
                for (int port : new int[] {9, 7}) {
                    DatagramSocket socket = null;
                    try {
                        socket = new DatagramSocket();
                        // Broadcast permission is required for the two broadcast targets and makes
                        // no difference for the unicast IP.
                        socket.setBroadcast(true);
                        socket.send(new DatagramPacket(packet, packet.length,
                                InetAddress.getByName(target), port));
                        // Set after any one successful send, so true does not mean every target or
                        // port was reached.
                        sent = true;
                    } catch (Exception ignored) {
                        // A dead target must not stop the others: the next
                        // port and the next address are the mitigation.
                    } finally {
                        if (socket != null) socket.close();
                    }
                }
            }
            if (round == 0) {
                try {
                    // The 120 ms pause happens only between rounds. An interrupt cuts it short,
                    // and the second round still runs.
                    Thread.sleep(120);
                } catch (InterruptedException ignored) {
                }
            }
        }
        return sent;
    }

    // ---- Pure helpers ------------------------------------------------------

    /** Lower-case, collapse whitespace, drop determiners: "the TV" -> "tv". */
    static String normalise(String s) {
        if (s == null) return "";
        // Everything except ASCII letters and digits becomes a space before the determiner pass,
        // so "the-TV!" gives "tv". Determiners are removed only as whole words, so "another"
        // stays.
        return s.toLowerCase(java.util.Locale.ROOT)
                .replaceAll("[^a-z0-9 ]", " ")
                .replaceAll("\\b(the|my|our|a|an)\\b", " ")
                .replaceAll("\\s+", " ").trim();
    }

    /**
     * A best-effort brand from the MAC's exact vendor prefix.
     *
     * This is a small, hand-curated table of prefixes and is explicitly NOT
     * a full IEEE OUI database. Unknown prefixes return "" and the list
     * shows the bare address; the app does not guess.
     */
    static String makerOf(String mac) {
        // Works on the tidied upper-case form, so "8c-79-f5-..." compares as "8C:79:F5". An
        // invalid MAC tidies to "" and fails the length check.
        String m = tidyMac(mac);
        if (m.length() < 8) return "";
        // The first eight characters are the three-octet prefix, colons included.
        String oui = m.substring(0, 8);
        // Rows are scanned in table order, and the first exact hit returns immediately.
        for (String[] row : VENDOR_PREFIXES) {
            for (int i = 1; i < row.length; i++) {
                // Returns the maker with only its first letter upper-cased, so the row "lg" yields
                // "Lg".
                if (row[i].length() == 8 && oui.equalsIgnoreCase(row[i])) return row[0].substring(0, 1)
                        .toUpperCase(java.util.Locale.ROOT) + row[0].substring(1);
            }
        }
        return "";
    }

    /** A small {maker, OUI...} table; entries that are not exactly eight
     *  characters long never match. */
    private static final String[][] VENDOR_PREFIXES = {
        {"samsung", "8C:79:F5", "5C:49:7B", "B8:BB:AF", "04:5D:4B",
            "F8:04:2E", "1C:5A:3B", "78:BD:BC", "3C:5A:37", "BC:14:85",
            "84:25:19", "E8:50:8B", "D0:03:DF"},
        {"lg", "A8:23:FE", "C4:36:6C", "2C:54:CF", "88:36:6C",
            "CC:2D:1A", "10:F1:F2", "B8:1D:AA", "6C:25:B9"},
        {"sony", "04:5D:56", "78:84:3C", "FC:F1:52", "30:F9:ED",
            "54:42:49", "AC:9B:0A", "B8:F9:34", "D8:D4:3C"},
        {"tcl", "9C:32:CE", "44:3E:B2", "D4:6E:5C", "8C:79:F5:TCL"},
        {"hisense", "34:C3:AC", "54:6C:EB", "80:4E:70", "E8:D0:FC"},
        {"philips", "00:1F:E2", "88:C9:E8", "4C:5A:86", "A0:99:9B"},
        {"roku", "B0:A7:37", "D8:31:34", "AC:3A:7A", "CC:6D:A0", "8C:3B:AD"},
        {"amazon", "74:C2:46", "44:65:0D", "FC:65:DE", "68:37:E9", "F0:81:73"},
        {"google", "F4:F5:D8", "1C:F2:9A", "48:D6:D5", "6C:AD:F8", "A4:77:33",
            "F4:F5:DB", "DC:A6:32", "94:EB:2C"},
        {"apple", "8C:85:90", "DC:A9:04", "F0:18:98", "AC:BC:32", "3C:AB:8E",
            "B8:17:C2", "68:AB:1E", "D0:03:DF:APPLE"},
        {"sonos", "5C:AA:FD", "78:28:CA", "B8:E9:37"},
        {"microsoft", "28:18:78", "7C:1E:52", "C8:3F:26", "00:0D:3A"},
        {"huawei", "00:E0:FC", "48:3C:0C", "F8:01:13"},
        {"xiaomi", "64:09:80", "78:11:DC", "8C:53:C3", "F0:B4:29"},
        {"nikon", "00:1A:87"},
    };

    /** "aa:bb:cc:dd:ee:ff" (either case, ':' or '-' separated) ->
     *  "AA:BB:CC:DD:EE:FF", or "" when it is malformed or all zeros. */
    static String tidyMac(String mac) {
        if (mac == null) return "";
        // Upper-casing and turning dashes into colons happen before validation, so
        // "aa-bb-cc-dd-ee-ff" becomes "AA:BB:CC:DD:EE:FF". Dotted or bare-hex forms fail the
        // pattern and give "".
        String m = mac.trim().toUpperCase(java.util.Locale.ROOT).replace('-', ':');
        if (!m.matches("[0-9A-F]{2}(:[0-9A-F]{2}){5}")) return "";
        if (m.equals("00:00:00:00:00:00")) return "";
        return m;
    }

    /** The six bytes of a colon-hex MAC, or null if malformed. */
    static byte[] macBytes(String mac) {
        String tidy = tidyMac(mac);
        if (tidy.isEmpty()) return null;
        String[] parts = tidy.split(":");
        byte[] out = new byte[6];
        try {
            // tidyMac guarantees six two-digit hex parts. Values above 127 wrap to negative bytes
            // with the same bit pattern, which is what the packet needs.
            for (int i = 0; i < 6; i++) out[i] = (byte) Integer.parseInt(parts[i], 16);
            return out;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean looksLikeIpv4(String s) {
        if (s == null) return false;
        String[] p = s.split("\\.");
        if (p.length != 4) return false;
        for (String x : p) {
            try {
                int v = Integer.parseInt(x);
                if (v < 0 || v > 255) return false;
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    // ---- IO ----------------------------------------------------------------

    /** Read a text file; "" on any failure. */
    private static String read(String path) {
        BufferedReader r = null;
        try {
            r = new BufferedReader(new FileReader(path));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) sb.append(line).append("\n");
            return sb.toString();
        } catch (Exception e) {
            // Denied or absent: an empty cache is a real answer.
            return "";
        } finally {
            if (r != null) {
                try {
                    r.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static SharedPreferences prefs() {
        Context ctx = WeluxApp.context();
        // Returns null when WeluxApp.context() is null, and every store method treats that as
        // having no store.
        return ctx == null ? null : ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The remembered aliases as sorted "alias → MAC" lines. */
    static List<String> namedList() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, Device> e : named().entrySet()) {
            // Each line shows the alias and its stored MAC, which may be "" if none was saved. The
            // sort is plain string order.
            out.add(e.getKey() + " \u2192 " + e.getValue().mac);
        }
        Collections.sort(out);
        return out;
    }

    /** Map of every device by IP. */
    static Map<String, Device> byIp(List<Device> devices) {
        Map<String, Device> m = new HashMap<>();
        // When two devices share an IP, the later one in list order is kept.
        for (Device d : devices) m.put(d.ip, d);
        return m;
    }
}
