/*
 * Runs a two-player NES session over UDP using delay-based lockstep. The caller invokes
 * advanceFrame once per display tick, and the emulator steps only when both the local and the
 * remote button masks for the current frame are known. A daemon IO thread owns the socket and runs
 * the HELLO/READY/SYNC handshake. It also resends recent inputs, and sends or reassembles chunked
 * state blobs, handing them to the frame thread through atomic pending fields that are consumed
 * with getAndSet. Order of use is startHost or startClient, then notifyLocalResetDone on both
 * sides once the emulator is reset; the match starts when each side has seen the other's SYNC.
 */
package com.renvorio.mrp;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * NES 联机：<b>帧级同步锁（Delay-based Lockstep）</b>。
 *
 * <p>仅在收到远端该帧输入后才 emuStep；缺输入时只 present 上一帧画面。
 *
 * <p>本地输入延迟 INPUT_DELAY 帧后生效，并经 UDP 发给对端。
 */
public final class RenvorioFcNetplay {

    private static final String TAG = "RenvorioFcNet";
    /**
     * The host binds this fixed port; the client binds an ephemeral port and always sends to this
     * one, so the host learns the client's port from its HELLO.
     */
    public static final int PORT = 19707;

    public static final int ROLE_NONE = 0;
    public static final int ROLE_HOST = 1;
    public static final int ROLE_CLIENT = 2;

    /**
     * Callbacks arrive from both the IO thread and the frame thread, and every call is wrapped so
     * a listener exception is swallowed.
     */
    public interface Listener {
        void onNetStatus(String text);
        void onNetConnected(boolean isHost);
        void onNetStartMatch();
        void onNetDisconnected(String reason);

        /** 联机存档写入共享槽完成（success 表示是否成功） */
        void onNetSharedSaveDone(int slot, boolean success);
    }

    /** 输入延迟帧数 */
    public static final int INPUT_DELAY = 6;

    /**
     * Read by ioLoop to choose its bind port, so it must be set before startIo runs.
     */
    private final AtomicInteger role = new AtomicInteger(ROLE_NONE);
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Set when HELLO or HELLO_OK is accepted; input and hash sends and most packet handling
     * require it.
     */
    private final AtomicBoolean linked = new AtomicBoolean(false);
    private final AtomicBoolean matchStarted = new AtomicBoolean(false);
    /**
     * Ensures onNetStartMatch fires and READY is echoed at most once per session.
     */
    private final AtomicBoolean startNotified = new AtomicBoolean(false);
    /**
     * tryStartMatch needs both reset flags; the local one comes from notifyLocalResetDone, the
     * peer one from a received SYNC.
     */
    private final AtomicBoolean localResetDone = new AtomicBoolean(false);
    private final AtomicBoolean peerResetDone = new AtomicBoolean(false);

    /**
     * Acts as the session identity: an ioLoop keeps running only while this still holds the socket
     * it opened, so a restart retires the old thread.
     */
    private volatile DatagramSocket socket;
    /**
     * The client resolves this from the typed IP; the host takes it from the first HELLO with a
     * matching fingerprint. While null, every send helper returns without sending.
     */
    private volatile InetAddress peerAddr;
    private volatile int peerPort = PORT;
    private volatile Listener listener;
    /**
     * Eight-byte ROM fingerprint sent in HELLO and compared by the host against the one the client
     * sends.
     */
    private volatile byte[] romFp = new byte[8];
    private volatile String gameId = "";

    /**
     * Live pad bitmask in bitForKey layout, written by the input side and sampled once per
     * advanceFrame call.
     */
    private final AtomicInteger localButtons = new AtomicInteger(0);
    /**
     * The next frame to step; advanceFrame waits until both input maps hold this key.
     */
    private final AtomicInteger frame = new AtomicInteger(0);

    /**
     * Frame number to 16-bit button mask. Local entries are scheduled INPUT_DELAY frames ahead and
     * resent from here; remote entries are filled by INPUT packets on the IO thread.
     */
    private final ConcurrentHashMap<Integer, Integer> localInputs = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<Integer, Integer> remoteInputs = new ConcurrentHashMap<>();

    /**
     * Client side: a full host state reassembled from STATE chunks, tagged with the host frame in
     * pendingPeerStateFrame, loaded by the next advanceFrame.
     */
    private final AtomicReference<byte[]> pendingPeerState = new AtomicReference<>(null);
    private final AtomicInteger pendingPeerStateFrame = new AtomicInteger(-1);
    /**
     * Host side: set by NEED_STATE, consumed by advanceFrame, which then snapshots right after its
     * next step.
     */
    private final AtomicBoolean clientNeedsResync = new AtomicBoolean(false);
    /** 客户端收到主机帧哈希，待在 advanceFrame 中到达该帧时比对 */
    private final AtomicInteger pendingHashFrame = new AtomicInteger(-1);
    /**
     * CRC that pairs with pendingHashFrame; a newer HASH packet overwrites both.
     */
    private final AtomicLong pendingHashCrc = new AtomicLong(0);
    /** 主机待发给客户端的完整状态（由 IO 线程分片发送） */
    private final AtomicReference<byte[]> pendingStateToSend = new AtomicReference<>(null);
    /**
     * Host frame count at snapshot time, sent in the chunk header so the client can adopt it.
     */
    private final AtomicInteger pendingStateSendFrame = new AtomicInteger(-1);
    /** 主机待发的开局状态 */
    private final AtomicReference<byte[]> pendingBootToSend = new AtomicReference<>(null);
    /** 客户端收到开局状态，待 UI 线程加载 */
    private final AtomicReference<byte[]> pendingBootState = new AtomicReference<>(null);
    /**
     * While true on the client, pollPreMatch only presents until a boot state arrives and loads.
     */
    private final AtomicBoolean clientAwaitBoot = new AtomicBoolean(false);
    /** 主机待写入共享槽的联机存档槽位 */
    private final AtomicInteger pendingSharedSaveSlot = new AtomicInteger(-1);
    /** 主机待发给客户端的存档快照（IO 线程 UDP） */
    private final AtomicReference<byte[]> pendingDiskSaveToSend = new AtomicReference<>(null);
    /**
     * Slot number that travels with pendingDiskSaveToSend.
     */
    private final AtomicInteger pendingDiskSaveSlot = new AtomicInteger(-1);
    /** 客户端收到的存档，待 UI 写入本地槽 */
    private final AtomicReference<byte[]> pendingDiskSaveRecv = new AtomicReference<>(null);
    /**
     * Slot that goes with pendingDiskSaveRecv, written by the IO thread before the blob is
     * published.
     */
    private final AtomicInteger pendingDiskSaveRecvSlot = new AtomicInteger(-1);

    /** 调用方记录的继续槽位 */
    private volatile int continueSlot = -1;

    /**
     * The host hashes its state every 90 stepped frames, about 1.5 s at the 16.67 ms step pace.
     */
    private static final int STATE_SYNC_EVERY = 90;

    /**
     * Only stored and returned here; nothing else in this class reads it.
     */
    public void setContinueSlot(int slot) {
        this.continueSlot = slot;
    }

    public int getContinueSlot() {
        return continueSlot;
    }

    public boolean isAwaitingBoot() {
        return clientAwaitBoot.get();
    }

    /**
     * Clears any stale boot blob so an earlier one is never loaded. Because startClient's
     * clearMatchFlags resets this flag, call it after startClient.
     */
    public void markClientAwaitBoot() {
        clientAwaitBoot.set(true);
        pendingBootState.set(null);
    }

    /**
     * Null or empty input is ignored. ioLoop resends the blob every second until the peer's SYNC
     * arrives, and startHost clears it, so queue it after startHost.
     */
    public void queueBootState(byte[] state) {
        if (state != null && state.length > 0) pendingBootToSend.set(state);
    }

    /**
     * Negative slots become 0. The host queues the slot for advanceFrame, which acts only once the
     * match has started. The client sends SAVE_REQ with only the low 8 bits, so slot 300 arrives
     * as 44.
     */
    public void requestSharedSave(int slot) {
        if (slot < 0) slot = 0;
        if (isHost()) {
            pendingSharedSaveSlot.set(slot);
        } else {
            sendSaveReq(slot);
            status("已请求主机存联机档 " + (slot + 1));
        }
    }

    /**
     * 对战开始前调用：客户端等待主机开局状态时加载它或只出上一帧画面。
     * 返回 true 表示本帧已处理。
     */
    public boolean pollPreMatch(EmuBridge em) {
        // Returning false tells the caller this class did not handle the frame: the host, an
        // unlinked session, an already started match, or a client not awaiting boot.
        if (!linked.get() || matchStarted.get() || em == null) return false;
        if (isHost() || !clientAwaitBoot.get()) return false;
        // getAndSet consumes the blob, so each received boot state is loaded once.
        byte[] boot = pendingBootState.getAndSet(null);
        if (boot == null) {
            // No boot state yet, so the last picture is redrawn to keep the screen alive.
            try { em.netPresentOnly(); } catch (Throwable ignored) {}
            return true;
        }
        try {
            // Audio is muted for the load and turned back on in finally, even when loading throws.
            em.netSetAudio(false);
            // On failure clientAwaitBoot stays true, and the host's once-per-second resend gives
            // another try.
            if (!em.netLoadState(boot)) {
                status("开局状态加载失败");
            } else {
                // notifyLocalResetDone then zeroes the frame counter and sends SYNC, which lets
                // the host mark peerResetDone and stop resending the boot state.
                em.netApplyPads(0, 0);
                clientAwaitBoot.set(false);
                status("已同步主机开局状态");
                notifyLocalResetDone();
            }
        } catch (Throwable t) {
            Log.w(TAG, "boot load", t);
        } finally {
            try { em.netSetAudio(true); } catch (Throwable ignored) {}
        }
        return true;
    }

    /**
     * Refreshed only by INPUT packets. tryStartMatch seeds it with the start time, so a stall is
     * measured from the later of match start or the last INPUT.
     */
    private final AtomicLong lastPeerPacketAt = new AtomicLong(0);
    /** 对端间隔太久无包，判定对方已断开（约 2.5s） */
    private static final long PEER_STALL_MS = 2500;

    /** 缺远端输入、正在等待时为 true */
    private volatile boolean wasWaitingInput = false;

    /**
     * Latest host snapshot taken for a hash or a resync.
     */
    private volatile byte[] lastHostStateForResync;

    /**
     * Every packet starts with the 4-byte big-endian MAGIC and a 1-byte type; handlePacket drops
     * shorter packets or a different magic.
     */
    private static final byte TYPE_HELLO = 1, TYPE_HELLO_OK = 2, TYPE_HELLO_FAIL = 3;
    private static final byte TYPE_READY = 4, TYPE_INPUT = 5, TYPE_BYE = 6;
    private static final byte TYPE_PING = 7, TYPE_SYNC = 8, TYPE_HASH = 9;
    private static final byte TYPE_STATE = 10, TYPE_NEED_STATE = 11;
    private static final byte TYPE_BOOT_STATE = 12;
    private static final byte TYPE_SAVE_REQ = 15, TYPE_DISK_SAVE = 13, TYPE_DISK_SAVE_ACK = 14;
    private static final int MAGIC = 0x4C46434E;
    /**
     * Chunk payload size. The receiver derives the chunk index as off / 1200, so sender and
     * assembler must agree. The largest datagram is a 21-byte header plus 1200 bytes, which fits
     * the 1400-byte receive buffer.
     */
    private static final int MAX_STATE_UDP = 1200;

    /**
     * Assembly state for one blob at a time, guarded by stateAssembleLock; a chunk with a
     * different kind, frame or total discards partial progress.
     */
    private byte[] assembleBuf;
    private BitSet assembleMask;
    private int assembleFrame = -1;
    private int assembleTotal = 0;
    private int assembleChunksGot = 0;
    private int assembleChunksNeed = 0;
    private int assembleKind = 0; // 0=STATE 1=BOOT 2=SAVE
    private int assembleSlot = 0;
    /**
     * Chunk index to payload, copied into place once every index is present.
     */
    private final HashMap<Integer, byte[]> assembleParts = new HashMap<>();
    /**
     * Needed because clearMatchFlags resets the assembly fields on the caller's thread while the
     * IO thread may be assembling.
     */
    private final Object stateAssembleLock = new Object();
    public void setListener(Listener l) { this.listener = l; }
    /**
     * True from startHost or startClient until stop, whether or not a peer is linked.
     */
    public boolean isActive() { return role.get() != ROLE_NONE && running.get(); }
    public boolean isLinked() { return linked.get(); }
    public boolean isMatchStarted() { return matchStarted.get(); }
    public boolean isHost() { return role.get() == ROLE_HOST; }

    // ─── 画面桥接 ───

    public interface EmuBridge {
        void netSetAudio(boolean on);
        /** 本步已同步双方输入：推进一帧并出画。 */
        void netEmuStep();
        /** 只出上一帧画面，不 step。 */
        void netPresentOnly();
        /**
         * p1 is always the host's mask and p2 the client's, on both devices.
         */
        void netApplyPads(int p1, int p2);
        /**
         * Besides resync, this blob is CRC-hashed, so matching emulator states must produce
         * byte-identical blobs on both devices for the hash check to pass.
         */
        byte[] netSaveState();
        boolean netLoadState(byte[] blob);
        void netWriteSharedSave(int slot, byte[] state);
    }

    // ─── 手柄位 ───

    public void setLocalButton(int keyCode, boolean down) {
        // Keys without a pad bit are ignored.
        int bit = bitForKey(keyCode);
        if (bit < 0) return;
        int mask = localButtons.get();
        // For example, mask 1 (B held) with START (bit 3) pressed gives 1 | 8 = 9.
        int v = down ? (mask | (1 << bit)) : (mask & ~(1 << bit));
        localButtons.set(v);
    }

    /**
     * Maps the eight pad keys to bits 0 to 7 and every other key to -1; keyForBit below is the
     * exact inverse.
     */
    public static int bitForKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BUTTON_B:
                return 0;
            case KeyEvent.KEYCODE_BUTTON_A:
                return 1;
            case KeyEvent.KEYCODE_BUTTON_SELECT:
                return 2;
            case KeyEvent.KEYCODE_BUTTON_START:
                return 3;
            case KeyEvent.KEYCODE_DPAD_UP:
                return 4;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return 5;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                return 6;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                return 7;
            default: return -1;
        }
    }

    public static int keyForBit(int bit) {
        switch (bit) {
            case 0: return KeyEvent.KEYCODE_BUTTON_B;
            case 1: return KeyEvent.KEYCODE_BUTTON_A;
            case 2: return KeyEvent.KEYCODE_BUTTON_SELECT;
            case 3: return KeyEvent.KEYCODE_BUTTON_START;
            case 4: return KeyEvent.KEYCODE_DPAD_UP;
            case 5: return KeyEvent.KEYCODE_DPAD_DOWN;
            case 6: return KeyEvent.KEYCODE_DPAD_LEFT;
            case 7: return KeyEvent.KEYCODE_DPAD_RIGHT;
            default: return -1;
        }
    }

    /**
     * Fingerprint is the first 8 bytes of the SHA-256 of the whole file. For a missing file or a
     * read error, the error is logged and the unfilled array is returned.
     */
    public static byte[] romFingerprint(File rom) {
        byte[] out = new byte[8];
        if (rom == null || !rom.isFile()) return out;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (FileInputStream fis = new FileInputStream(rom)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = fis.read(buf)) > 0) md.update(buf, 0, n);
            }
            System.arraycopy(md.digest(), 0, out, 0, 8);
        } catch (Throwable t) {
            Log.w(TAG, "rom fp: " + t.getMessage());
        }
        return out;
    }

    /**
     * Returns the device's IPv4 address as text so the host can show what the client should type.
     */
    public static String findLanIpv4(Context ctx) {
        try {
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                WifiInfo info = wm.getConnectionInfo();
                if (info != null) {
                    int ip = info.getIpAddress();
                    if (ip != 0) {
                        // WifiInfo keeps the first octet in the low byte, so 0x0100A8C0 is
                        // formatted as 192.168.0.1.
                        return String.format(Locale.US, "%d.%d.%d.%d",
                                (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // Fallback when Wi-Fi reports nothing: the first up, non-loopback, 4-byte address whose
        // text starts with one of these prefixes.
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) continue;
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (addr.isLoopbackAddress()) continue;
                    if (addr.getAddress().length != 4) continue;
                    String s = addr.getHostAddress();
                    if (s != null && (s.startsWith("192.168.") || s.startsWith("10.") || s.startsWith("172.")))
                        return s;
                }
            }
        } catch (Throwable ignored) {
        }
        // Null when neither route yields an address.
        return null;
    }

    // ─── 启停 ───

    public synchronized void startHost(String desiredGameId, byte[] fp) {
        // Closes any previous session without firing onNetDisconnected. Replacing the socket also
        // makes the old IO thread exit.
        stop("restart");
        this.gameId = desiredGameId != null ? desiredGameId : "";
        this.romFp = fp != null ? fp : new byte[8];
        role.set(ROLE_HOST);
        running.set(true);
        // State is reset before startIo so the new IO thread never sees the previous session's
        // flags or inputs.
        clearMatchFlags();
        startIo();
        status("等待对手加入… 端口 " + PORT);
    }

    /**
     * The host IP is resolved on the caller's thread. A null or unresolvable string is caught, and
     * the session falls back to ROLE_NONE.
     */
    public synchronized void startClient(String hostIp, String desiredGameId, byte[] fp) {
        stop("restart");
        this.gameId = desiredGameId != null ? desiredGameId : "";
        this.romFp = fp != null ? fp : new byte[8];
        role.set(ROLE_CLIENT);
        running.set(true);
        clearMatchFlags();
        try {
            peerAddr = InetAddress.getByName(hostIp.trim());
            peerPort = PORT;
        } catch (Throwable t) {
            role.set(ROLE_NONE);
            running.set(false);
            status("IP 无效");
            return;
        }
        startIo();
        status("正在连接 " + hostIp + "…");
        // The socket may not exist yet, in which case sendTo drops this HELLO; ioLoop repeats it
        // every 600 ms until linked.
        sendHello();
    }

    /**
     * Resets all per-session state; both start methods call it, so anything queued before starting
     * is discarded.
     */
    private void clearMatchFlags() {
        linked.set(false);
        matchStarted.set(false);
        startNotified.set(false);
        localResetDone.set(false);
        peerResetDone.set(false);
        frame.set(0);
        localButtons.set(0);
        localInputs.clear();
        remoteInputs.clear();
        pendingPeerState.set(null);
        pendingPeerStateFrame.set(-1);
        pendingHashFrame.set(-1);
        clientNeedsResync.set(false);
        pendingStateToSend.set(null);
        pendingBootToSend.set(null);
        pendingBootState.set(null);
        clientAwaitBoot.set(false);
        pendingSharedSaveSlot.set(-1);
        pendingDiskSaveToSend.set(null);
        pendingDiskSaveRecv.set(null);
        lastHostStateForResync = null;
        lastSentFrame.set(-1);
        // MIN_VALUE can never equal a 16-bit mask, so the first advanceFrame always sends its
        // input.
        lastSentButtons.set(Integer.MIN_VALUE);
        wasWaitingInput = false;
        synchronized (stateAssembleLock) {
            assembleFrame = -1;
            assembleBuf = null;
            assembleParts.clear();
            assembleMask = null;
            assembleChunksGot = 0;
            assembleChunksNeed = 0;
            assembleTotal = 0;
        }
        // 预填：本地与远端 0 ~ INPUT_DELAY-1 帧默认无输入
        for (int f = 0; f < INPUT_DELAY; f++) {
            // The first sampled input targets frame INPUT_DELAY, so without these entries frames 0
            // to 5 would wait forever.
            localInputs.put(f, 0);
            remoteInputs.put(f, 0);
        }
    }

    /**
     * Synchronized with the start methods. It also runs on the IO thread for BYE, HELLO_FAIL and
     * stall handling.
     */
    public synchronized void stop(String reason) {
        running.set(false);
        matchStarted.set(false);
        linked.set(false);
        startNotified.set(false);
        localResetDone.set(false);
        peerResetDone.set(false);
        role.set(ROLE_NONE);
        try {
            if (socket != null) {
                // BYE goes out before closing so the peer stops at once instead of waiting for its
                // stall timeout.
                try { sendBye(); } catch (Throwable ignored) {}
                // Closing makes a blocked receive throw; ioLoop's catch then sees running false
                // and reports nothing.
                socket.close();
            }
        } catch (Throwable ignored) {}
        socket = null;
        peerAddr = null;
        // "restart" and empty reasons are silent; any other reason reaches onNetDisconnected.
        if (reason != null && reason.length() > 0 && !"restart".equals(reason)) {
            Listener l = listener;
            if (l != null) {
                try { l.onNetDisconnected(reason); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Call after the emulator has been reset, or after a boot state loads. It restarts frame
     * numbering and prefill at 0 and announces SYNC, which ioLoop repeats every 300 ms until the
     * match starts.
     */
    public void notifyLocalResetDone() {
        localResetDone.set(true);
        frame.set(0);
        nextStepAtNs = 0;
        localButtons.set(0);
        localInputs.clear();
        remoteInputs.clear();
        pendingPeerState.set(null);
        for (int f = 0; f < INPUT_DELAY; f++) {
            localInputs.put(f, 0);
            remoteInputs.put(f, 0);
        }
        sendSimple(TYPE_SYNC);
        tryStartMatch();
    }

    /**
     * Reached from both the frame thread and the IO thread; compareAndSet lets only one of them
     * perform the start.
     */
    private void tryStartMatch() {
        if (!linked.get()) return;
        if (!localResetDone.get() || !peerResetDone.get()) return;
        if (!matchStarted.compareAndSet(false, true)) return;
        frame.set(0);
        status("对战开始（同步锁帧）");
        Log.i(TAG, "delay-lockstep started delay=" + INPUT_DELAY);
        wasWaitingInput = false;
        lastSentFrame.set(-1);
        lastPeerPacketAt.set(System.currentTimeMillis());
        nextStepAtNs = 0;
    }

    // ─── 主循环帧（步频锁 ~60fps）────────────────────────────

    /** 目标步进间隔（纳秒），约 60fps */
    private static final long FRAME_PERIOD_NS = 16_666_666L;
    /**
     * Deadline for the next step; 0 means step now and anchor the pace there.
     */
    private volatile long nextStepAtNs = 0;

    /**
     * Returns false only when no match is running. Otherwise one call either loads a host state,
     * steps one frame, or just presents. Save work and state loads are done here because only this
     * thread may touch the emulator.
     */
    public boolean advanceFrame(EmuBridge em) {
        if (!matchStarted.get() || em == null) return false;

        // Client: a save blob completed by the IO thread is written to the shared slot and
        // acknowledged.
        byte[] dsv = pendingDiskSaveRecv.getAndSet(null);
        if (dsv != null && !isHost()) {
            int slot = pendingDiskSaveRecvSlot.get();
            try {
                em.netWriteSharedSave(slot, dsv);
                sendDiskSaveAck(slot);
                status("已保存联机档 " + (slot + 1));
                notifySharedSave(slot, true);
            } catch (Throwable t) {
                Log.w(TAG, "disk save write", t);
                notifySharedSave(slot, false);
            }
        }

        // Host: the snapshot is taken between steps on this thread, so it is consistent. It is
        // written locally, then handed to the IO thread to send.
        int wantSlot = pendingSharedSaveSlot.getAndSet(-1);
        if (wantSlot >= 0 && isHost()) {
            try {
                byte[] snap = em.netSaveState();
                if (snap != null && snap.length > 0) {
                    em.netWriteSharedSave(wantSlot, snap);
                    pendingDiskSaveSlot.set(wantSlot);
                    pendingDiskSaveToSend.set(snap);
                    status("联机档 " + (wantSlot + 1) + " 已存，正在同步给对方");
                    notifySharedSave(wantSlot, true);
                } else notifySharedSave(wantSlot, false);
            } catch (Throwable t) {
                Log.w(TAG, "shared save", t);
                notifySharedSave(wantSlot, false);
            }
        }

        // Client resync: the host state replaces the local one and the frame counter jumps to the
        // host's. Inputs are re-prefilled from there; with pf = 540, frames 540 to 545 get 0 and
        // the next local input goes to 546.
        byte[] ps = pendingPeerState.getAndSet(null);
        if (ps != null && !isHost()) {
            try {
                em.netSetAudio(false);
                if (em.netLoadState(ps)) {
                    int pf = pendingPeerStateFrame.get();
                    // A missing frame tag keeps the current frame number.
                    if (pf < 0) pf = frame.get();
                    frame.set(pf);
                    localInputs.clear();
                    remoteInputs.clear();
                    for (int f = pf; f < pf + INPUT_DELAY; f++) {
                        localInputs.put(f, 0);
                        remoteInputs.put(f, 0);
                    }
                    em.netApplyPads(0, 0);
                    nextStepAtNs = 0;
                    status("已与主机画面同步");
                    Log.i(TAG, "client loaded host state frame=" + pf + " bytes=" + ps.length);
                }
            } catch (Throwable t) {
                Log.w(TAG, "load host state", t);
            } finally {
                try { em.netSetAudio(true); } catch (Throwable ignored) {}
            }
            // A load consumes the whole tick even if it failed, so stepping resumes on the next
            // call.
            return true;
        }
        int f = frame.get();

        // The host hashes after stepping to frame N, so the client compares when f == N, before
        // stepping N, at the same point. If the client is behind, it keeps waiting. Once f passes
        // N + 2, the hash is dropped unchecked.
        if (!isHost()) {
            int ph = pendingHashFrame.get();
            if (ph >= 0) {
                if (f == ph) {
                    pendingHashFrame.set(-1);
                    try {
                        byte[] local = em.netSaveState();
                        if (local != null) {
                            long lc = crc32(local);
                            long rc = pendingHashCrc.get();
                            if (lc != rc) {
                                Log.w(TAG, "desync hash local=" + lc + " host=" + rc + " f=" + f);
                                // On a mismatch, NEED_STATE is sent; the host answers with a
                                // snapshot taken after its next step.
                                sendNeedState();
                            }
                        }
                    } catch (Throwable ignored) {}
                } else if (f > ph + 2) {
                    pendingHashFrame.set(-1);
                }
            }
        }

        // Local input is scheduled INPUT_DELAY frames ahead, so at f = 100 it is stored for 106.
        // It is sent only when the target frame or mask changes, since ioLoop also resends the
        // window every 33 ms.
        int send = f + INPUT_DELAY;
        int liveMask = localButtons.get() & 0xFFFF;
        localInputs.put(send, liveMask);
        if (lastSentFrame.get() != send || lastSentButtons.get() != liveMask) {
            lastSentFrame.set(send);
            lastSentButtons.set(liveMask);
            sendInputDup(send, liveMask);
        }

        Integer localBtns = localInputs.get(f);
        Integer remoteBtns = remoteInputs.get(f);
        if (localBtns != null && remoteBtns != null) {
            // Both inputs are present, but stepping still follows a 60 Hz clock; a faster caller
            // only redraws until the deadline.
            long now = System.nanoTime();
            if (nextStepAtNs == 0) nextStepAtNs = now;
            if (now < nextStepAtNs) {
                em.netPresentOnly();
                return true;
            }
            int p1 = isHost() ? localBtns : remoteBtns;
            int p2 = isHost() ? remoteBtns : localBtns;
            em.netApplyPads(p1, p2);
            wasWaitingInput = false;
            em.netEmuStep();
            frame.incrementAndGet();
            // The deadline moves one period per step. If it falls more than three periods (about
            // 50 ms) behind, it is re-anchored to now plus one period instead of stepping on every
            // tick to catch up.
            nextStepAtNs += FRAME_PERIOD_NS;
            if (now - nextStepAtNs > FRAME_PERIOD_NS * 3L) {
                nextStepAtNs = now + FRAME_PERIOD_NS;
            }

            // Host only: hashes at frames 90, 180 and so on, and answers a pending resync with a
            // post-step snapshot tagged with the new frame.
            if (isHost()) {
                int curF = frame.get();
                if (curF > 0 && (curF % STATE_SYNC_EVERY) == 0) {
                    try {
                        byte[] sv = em.netSaveState();
                        if (sv != null && sv.length > 0) {
                            lastHostStateForResync = sv;
                            sendHash(curF, crc32(sv));
                        }
                    } catch (Throwable t) { Log.w(TAG, "host hash", t); }
                }
                if (clientNeedsResync.compareAndSet(true, false)) {
                    try {
                        byte[] sv = em.netSaveState();
                        if (sv != null && sv.length > 0) {
                            lastHostStateForResync = sv;
                            pendingStateSendFrame.set(frame.get());
                            pendingStateToSend.set(sv);
                        }
                    } catch (Throwable t) { Log.w(TAG, "host save for resync", t); }
                }
            }

            // Keeps the last 64 frames; at f = 200, keys below 136 are removed. The retransmit
            // window f to f + 6 is never touched.
            int keep = f - 64;
            if (keep > 0) {
                prune(localInputs, keep);
                prune(remoteInputs, keep);
            }
            return true;
        }

        // Waiting for remote input: a quiet peer beyond 2.5 s ends the session; otherwise the last
        // picture is redrawn.
        wasWaitingInput = true;
        long since = System.currentTimeMillis() - lastPeerPacketAt.get();
        if (lastPeerPacketAt.get() > 0 && since > PEER_STALL_MS) {
            Log.w(TAG, "peer stall " + since + "ms, disconnect");
            stop("对方无响应（可能已切后台）");
            return true;
        }
        em.netPresentOnly();
        return true;
    }

    /**
     * 把 [from, from+INPUT_DELAY] 区间的本地输入再发一遍（补包）。
     */
    private void retransmitAround(int from) {
        // Resends seven entries, from the current frame to the frame INPUT_DELAY ahead; at frame
        // 100 that is 100 to 106. Frames not yet scheduled have no entry and are skipped.
        for (int f = from; f <= from + INPUT_DELAY; f++) {
            Integer v = localInputs.get(f);
            if (v != null) sendInput(f, v);
        }
    }

    private static void prune(ConcurrentHashMap<Integer, Integer> map, int keep) {
        // ConcurrentHashMap key views are weakly consistent, so removing while iterating does not
        // throw even while the IO thread inserts.
        for (Integer k : map.keySet()) {
            if (k != null && k < keep) map.remove(k);
        }
    }

    /**
     * Returns the unsigned CRC-32 of the whole blob, held in a long.
     */
    private static long crc32(byte[] data) {
        java.util.zip.CRC32 c = new java.util.zip.CRC32();
        c.update(data);
        return c.getValue();
    }

    // ─── IO ───

    private void startIo() {
        Thread t = new Thread(new Runnable() {
            @Override public void run() { ioLoop(); }
        }, "renvorio-fc-net");
        // Daemon, so it never keeps the process alive. Each start spawns a fresh thread, and the
        // previous one exits once socket changes.
        t.setDaemon(true);
        t.start();
    }

    private void ioLoop() {
        DatagramSocket s = null;
        long lastHello = 0, lastSync = 0, lastNudge = 0, lastBoot = 0;
        try {
            // Only the host binds the fixed port.
            if (role.get() == ROLE_HOST) s = new DatagramSocket(PORT);
            else s = new DatagramSocket();
            // TOS 低延迟
            try { s.setTrafficClass(0x10); } catch (Throwable ignored) {}
            // The 25 ms timeout bounds each wait in receive, so the timed sends above run roughly
            // that often even when no packets arrive.
            s.setSoTimeout(25);
            // Publishing the socket enables sendTo; sends made earlier were dropped.
            socket = s;
            byte[] buf = new byte[1400];
            // 重启后旧线程的 socket 已换掉：旧线程退出，不去停新会话
            while (running.get() && socket == s) {
                long now = System.currentTimeMillis();
                if (role.get() == ROLE_CLIENT && !linked.get() && now - lastHello > 600) {
                    sendHello();
                    lastHello = now;
                }
                // Repeats SYNC after the local reset until the match starts, covering a lost SYNC
                // in either direction.
                if (linked.get() && localResetDone.get() && !matchStarted.get() && now - lastSync > 300) {
                    sendSimple(TYPE_SYNC);
                    lastSync = now;
                }
                // Every 33 ms, the input window around the current frame is resent, so a lost
                // INPUT is recovered without acks.
                if (matchStarted.get() && now - lastNudge > 33) {
                    retransmitAround(frame.get());
                    lastNudge = now;
                }
                if (role.get() == ROLE_HOST) {
                    // Resync states and disk saves are sent once; only the boot state is repeated.
                    byte[] toSend = pendingStateToSend.getAndSet(null);
                    if (toSend != null) sendStateChunks(TYPE_STATE, pendingStateSendFrame.get(), toSend);
                    // 开局状态每秒重发，直到对方载入后回 SYNC（丢片或载入失败时客户端不会一直等）
                    if (peerResetDone.get()) pendingBootToSend.set(null);
                    byte[] toBoot = pendingBootToSend.get();
                    if (toBoot != null && now - lastBoot > 1000) {
                        sendStateChunks(TYPE_BOOT_STATE, 0, toBoot);
                        lastBoot = now;
                    }
                    byte[] toDisk = pendingDiskSaveToSend.getAndSet(null);
                    if (toDisk != null) sendDiskSaveChunks(pendingDiskSaveSlot.get(), toDisk);
                }
                // The receive buffer is shared by every packet, so handlePacket copies any payload
                // it keeps into new arrays.
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(pkt);
                    handlePacket(pkt);
                } catch (java.net.SocketTimeoutException ignored) {
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "io", t);
            // Errors are reported only if this thread still owns the current session, so a retired
            // thread stays quiet.
            if (running.get() && socket == s) { status("联机错误: " + t.getMessage()); stop("联机错误"); }
        } finally {
            try { if (s != null) s.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Runs only on the IO thread. Each case checks role and length before reading its fields from
     * the big-endian buffer.
     */
    private void handlePacket(DatagramPacket pkt) {
        byte[] data = pkt.getData();
        int len = pkt.getLength();
        if (len < 5) return;
        ByteBuffer bb = ByteBuffer.wrap(data, 0, len).order(ByteOrder.BIG_ENDIAN);
        if (bb.getInt() != MAGIC) return;
        byte type = bb.get();
        InetAddress from = pkt.getAddress();
        int fromPort = pkt.getPort();

        switch (type) {
            case TYPE_HELLO:
                if (role.get() != ROLE_HOST) return;
                // 已连上时同一对端再发 HELLO：回复丢了，重发 HELLO_OK
                if (linked.get()) {
                    if (from.equals(peerAddr) && fromPort == peerPort) sendTo(from, fromPort, buildSimple(TYPE_HELLO_OK));
                    return;
                }
                // 13 bytes is the 5-byte header plus the 8-byte fingerprint; the game id that
                // follows is not read.
                if (len < 13) { sendTo(from, fromPort, buildFail("数据短")); return; }
                byte[] fp = new byte[8];
                bb.get(fp);
                if (!fpEquals(fp, romFp)) {
                    sendTo(from, fromPort, buildFail("ROM不一致"));
                    status("拒绝：对方 ROM 与本机不同");
                    return;
                }
                // The first matching HELLO fixes the peer. After that, HELLOs only get a repeated
                // HELLO_OK, and only from that same address and port.
                peerAddr = from;
                peerPort = fromPort;
                linked.set(true);
                sendTo(from, fromPort, buildSimple(TYPE_HELLO_OK));
                status("对手已连接");
                notifyConnected(true);
                // Both sides send READY right after linking. Each side answers the first READY it
                // sees once, so each learns of the other even if one READY is lost.
                sendSimple(TYPE_READY);
                break;
            case TYPE_HELLO_OK:
                if (role.get() != ROLE_CLIENT) return;
                // The client adopts the address and port the reply came from as its peer.
                peerAddr = from;
                peerPort = fromPort;
                linked.set(true);
                status("已连接主机");
                notifyConnected(false);
                sendSimple(TYPE_READY);
                break;
            case TYPE_HELLO_FAIL:
                // Any HELLO_FAIL ends the session; the message text in the packet is not read.
                status("连接失败：ROM 不一致");
                stop("握手失败");
                break;
            case TYPE_READY:
                if (!linked.get()) return;
                if (startNotified.compareAndSet(false, true)) {
                    Listener l = listener;
                    if (l != null) {
                        try { l.onNetStartMatch(); } catch (Throwable ignored) {}
                    }
                    sendSimple(TYPE_READY);
                }
                break;
            case TYPE_SYNC:
                if (!linked.get()) return;
                // If this side has already reset, it answers with its own SYNC so a peer that
                // reset first still learns of it.
                peerResetDone.set(true);
                if (localResetDone.get()) sendSimple(TYPE_SYNC);
                tryStartMatch();
                break;
            case TYPE_INPUT: {
                // 11 bytes is the header, a 4-byte frame and a 2-byte mask. Duplicates simply
                // overwrite the same key.
                if (len < 11) return;
                int f = bb.getInt();
                int btn = bb.getShort() & 0xFFFF;
                remoteInputs.put(f, btn);
                lastPeerPacketAt.set(System.currentTimeMillis());
                break;
            }
            case TYPE_BYE:
                stop("对方已断开");
                break;
            case TYPE_HASH:
                // 17 bytes is the header, a 4-byte frame and an 8-byte CRC.
                if (isHost() || len < 17) return;
                int hf = bb.getInt();
                long crc = bb.getLong();
                pendingHashFrame.set(hf);
                pendingHashCrc.set(crc);
                break;
            case TYPE_NEED_STATE:
                if (!isHost()) return;
                clientNeedsResync.set(true);
                break;
            case TYPE_STATE:
            case TYPE_BOOT_STATE:
                if (isHost() || len < 18) return;
                boolean boot = (type == TYPE_BOOT_STATE);
                int tf = bb.getInt();
                int total = bb.getInt();
                int off = bb.getInt();
                int clen = bb.getInt();
                // The header is 21 bytes, so this check guarantees the whole payload is inside the
                // packet before it is copied.
                if (clen < 0 || clen + 21 > len) return;
                byte[] chunk = new byte[clen];
                bb.get(chunk);
                byte[] full = assembleChunk(boot ? 1 : 0, 0, tf, total, off, chunk);
                if (full != null) {
                    if (boot) {
                        // Boot states are picked up by pollPreMatch, and resync states by
                        // advanceFrame along with their frame tag.
                        pendingBootState.set(full);
                    } else {
                        pendingPeerStateFrame.set(tf);
                        pendingPeerState.set(full);
                    }
                }
                break;
            case TYPE_SAVE_REQ:
                if (!isHost() || len < 6) return;
                // The slot is an unsigned byte, 0 to 255.
                int slot = bb.get() & 0xFF;
                pendingSharedSaveSlot.set(slot);
                break;
            case TYPE_DISK_SAVE:
                if (isHost() || len < 19) return;
                int ds = bb.get() & 0xFF;
                int dt = bb.getInt();
                int doff = bb.getInt();
                int dclen = bb.getInt();
                // The disk-save header is 18 bytes: the common 5, a slot byte, then total, offset
                // and length.
                if (dclen < 0 || dclen + 18 > len) return;
                byte[] dchunk = new byte[dclen];
                bb.get(dchunk);
                // The slot is also passed as the frame key, so chunks for a different slot restart
                // assembly.
                byte[] dfull = assembleChunk(2, ds, ds, dt, doff, dchunk);
                if (dfull != null) {
                    pendingDiskSaveRecvSlot.set(ds);
                    pendingDiskSaveRecv.set(dfull);
                }
                break;
            case TYPE_DISK_SAVE_ACK:
                if (!isHost() || len < 6) return;
                int as = bb.get() & 0xFF;
                status("对方已保存联机档 " + (as + 1));
                break;
            default:
                break;
        }
    }

    /**
     * Compares the first 8 bytes; null or shorter arrays never match.
     */
    private boolean fpEquals(byte[] a, byte[] b) {
        if (a == null || b == null || a.length < 8 || b.length < 8) return false;
        for (int i = 0; i < 8; i++) if (a[i] != b[i]) return false;
        return true;
    }

    /**
     * Layout is magic, type, the 8-byte fingerprint, a 2-byte length, then up to 60 bytes of the
     * game id in the platform default charset. Only the written bytes are sent.
     */
    private void sendHello() {
        if (peerAddr == null) return;
        ByteBuffer bb = ByteBuffer.allocate(79).order(ByteOrder.BIG_ENDIAN);
        bb.putInt(MAGIC);
        bb.put(TYPE_HELLO);
        bb.put(romFp, 0, 8);
        byte[] gid = (gameId != null ? gameId : "").getBytes();
        int gl = Math.min(gid.length, 60);
        bb.putShort((short) gl);
        if (gl > 0) bb.put(gid, 0, gl);
        sendTo(peerAddr, peerPort, bb.array(), bb.position());
    }

    /**
     * Lets advanceFrame skip resending an unchanged input for the same target frame.
     */
    private final AtomicInteger lastSentFrame = new AtomicInteger(-1);
    private final AtomicInteger lastSentButtons = new AtomicInteger(Integer.MIN_VALUE);

    private void sendInput(int frame, int btn) {
        // Inputs are sent only while linked, so a pre-link call sends nothing.
        if (peerAddr == null || !linked.get()) return;
        ByteBuffer bb = ByteBuffer.allocate(11).order(ByteOrder.BIG_ENDIAN);
        bb.putInt(MAGIC);
        bb.put(TYPE_INPUT);
        bb.putInt(frame);
        bb.putShort((short) (btn & 0xFFFF));
        sendTo(peerAddr, peerPort, bb.array(), 11);
    }

    /**
     * The input goes out twice at once, so a single lost datagram costs nothing.
     */
    private void sendInputDup(int frame, int btn) {
        sendInput(frame, btn);
        sendInput(frame, btn);
    }

    private void sendHash(int frame, long crc) {
        if (peerAddr == null) return;
        ByteBuffer bb = ByteBuffer.allocate(17).order(ByteOrder.BIG_ENDIAN);
        bb.putInt(MAGIC);
        bb.put(TYPE_HASH);
        bb.putInt(frame);
        bb.putLong(crc);
        sendTo(peerAddr, peerPort, bb.array(), bb.capacity());
    }

    private void sendNeedState() {
        if (peerAddr == null) return;
        sendSimple(TYPE_NEED_STATE);
    }

    /**
     * Returns the whole blob once every chunk is present, else null. For total = 3000, need = 3
     * chunks at offsets 0, 1200 and 2400, with lengths 1200, 1200 and 600. A chunk is accepted
     * only at an aligned offset with exactly the expected length, and repeats are ignored through
     * the mask.
     */
    private byte[] assembleChunk(int kind, int slot, int frame, int total, int off, byte[] chunk) {
        int clen = chunk == null ? 0 : chunk.length;
        if (total <= 0 || off < 0) return null;
        synchronized (stateAssembleLock) {
            final int chunkSize = MAX_STATE_UDP;
            int need = total / chunkSize + (total % chunkSize != 0 ? 1 : 0);
            // A new kind, frame or total, or a finished previous blob (mask null), starts a fresh
            // assembly and discards partial chunks.
            if (assembleKind != kind || assembleFrame != frame || assembleMask == null || assembleTotal != total) {
                assembleKind = kind;
                assembleSlot = slot;
                assembleFrame = frame;
                assembleTotal = total;
                assembleBuf = null;
                assembleParts.clear();
                assembleMask = new BitSet();
                assembleChunksGot = 0;
                assembleChunksNeed = need;
            }
            if (off < total && off % chunkSize == 0 && clen == Math.min(chunkSize, total - off)) {
                int idx = off / chunkSize;
                if (idx < assembleChunksNeed && !assembleMask.get(idx)) {
                    assembleParts.put(idx, chunk);
                    assembleMask.set(idx);
                    assembleChunksGot++;
                }
            }
            // Each part is copied to index * 1200, and the state is cleared so the next chunk
            // starts a new blob.
            if (assembleChunksGot >= assembleChunksNeed && assembleMask != null) {
                byte[] full = new byte[assembleTotal];
                for (Map.Entry<Integer, byte[]> e : assembleParts.entrySet()) {
                    byte[] part = e.getValue();
                    System.arraycopy(part, 0, full, e.getKey() * chunkSize, part.length);
                }
                assembleParts.clear();
                assembleBuf = null;
                assembleMask = null;
                assembleFrame = -1;
                assembleChunksGot = 0;
                return full;
            }
        }
        return null;
    }

    /**
     * Each datagram has a 21-byte header. The 2 ms pause between datagrams paces the burst, and
     * because this runs on the IO thread, receiving waits until all chunks are out; 3000 bytes
     * take three datagrams.
     */
    private void sendStateChunks(byte t, int frame, byte[] state) {
        if (peerAddr == null || state == null) return;
        final int chunkSize = MAX_STATE_UDP;
        int total = state.length;
        for (int off = 0; off < total; ) {
            int n = Math.min(chunkSize, total - off);
            ByteBuffer bb = ByteBuffer.allocate(5 + 4 + 4 + 4 + 4 + n).order(ByteOrder.BIG_ENDIAN);
            bb.putInt(MAGIC);
            bb.put(t);
            bb.putInt(frame);
            bb.putInt(total);
            bb.putInt(off);
            bb.putInt(n);
            bb.put(state, off, n);
            sendTo(peerAddr, peerPort, bb.array(), bb.position());
            off += n;
            try { Thread.sleep(2); } catch (InterruptedException ignored) {}
        }
        Log.i(TAG, "sent chunks type=" + t + " frame=" + frame + " bytes=" + total);
    }

    /**
     * Same chunking as sendStateChunks, but with an 18-byte header that carries the slot byte
     * instead of a frame number.
     */
    private void sendDiskSaveChunks(int slot, byte[] state) {
        if (peerAddr == null || state == null) return;
        final int chunkSize = MAX_STATE_UDP;
        int total = state.length;
        for (int off = 0; off < total; ) {
            int n = Math.min(chunkSize, total - off);
            ByteBuffer bb = ByteBuffer.allocate(5 + 1 + 4 + 4 + 4 + n).order(ByteOrder.BIG_ENDIAN);
            bb.putInt(MAGIC);
            bb.put(TYPE_DISK_SAVE);
            bb.put((byte) (slot & 0xFF));
            bb.putInt(total);
            bb.putInt(off);
            bb.putInt(n);
            bb.put(state, off, n);
            sendTo(peerAddr, peerPort, bb.array(), bb.position());
            off += n;
            try { Thread.sleep(2); } catch (InterruptedException ignored) {}
        }
        Log.i(TAG, "sent disk save slot=" + slot + " bytes=" + total);
    }

    /**
     * Six bytes: header plus the slot's low 8 bits.
     */
    private void sendSaveReq(int slot) {
        if (peerAddr == null) return;
        ByteBuffer bb = ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN);
        bb.putInt(MAGIC);
        bb.put(TYPE_SAVE_REQ);
        bb.put((byte) (slot & 0xFF));
        sendTo(peerAddr, peerPort, bb.array(), 6);
    }

    private void sendDiskSaveAck(int slot) {
        if (peerAddr == null) return;
        ByteBuffer bb = ByteBuffer.allocate(6).order(ByteOrder.BIG_ENDIAN);
        bb.putInt(MAGIC);
        bb.put(TYPE_DISK_SAVE_ACK);
        bb.put((byte) (slot & 0xFF));
        sendTo(peerAddr, peerPort, bb.array(), 6);
    }

    private void notifySharedSave(int slot, boolean ok) {
        Listener l = listener;
        if (l != null) {
            try { l.onNetSharedSaveDone(slot, ok); } catch (Throwable ignored) {}
        }
    }

    private void sendBye() {
        if (peerAddr == null) return;
        sendSimple(TYPE_BYE);
    }

    /**
     * Five-byte packets that carry only the type; nothing is sent while the peer is unknown.
     */
    private void sendSimple(byte type) {
        if (peerAddr == null) return;
        sendTo(peerAddr, peerPort, buildSimple(type));
    }

    private byte[] buildSimple(byte type) {
        ByteBuffer bb = ByteBuffer.allocate(5).order(ByteOrder.BIG_ENDIAN);
        bb.putInt(MAGIC);
        bb.put(type);
        return bb.array();
    }

    /**
     * A length byte and up to 100 message bytes follow the header; the receiver does not read
     * them.
     */
    private byte[] buildFail(String msg) {
        byte[] mb = (msg != null ? msg : "").getBytes();
        int ml = Math.min(100, mb.length);
        ByteBuffer bb = ByteBuffer.allocate(5 + 1 + ml).order(ByteOrder.BIG_ENDIAN);
        bb.putInt(MAGIC);
        bb.put(TYPE_HELLO_FAIL);
        bb.put((byte) ml);
        if (ml > 0) bb.put(mb, 0, ml);
        return bb.array();
    }

    private void sendTo(InetAddress dst, int port, byte[] data) {
        sendTo(dst, port, data, data.length);
    }

    /**
     * Reads the socket once so a concurrent stop cannot swap it mid-call. Send errors are logged,
     * not thrown, so callers on the frame thread never see them.
     */
    private void sendTo(InetAddress dst, int port, byte[] data, int len) {
        DatagramSocket s = socket;
        if (s == null || dst == null || data == null) return;
        try {
            s.send(new DatagramPacket(data, len, dst, port));
        } catch (Throwable t) {
            Log.w(TAG, "send: " + t.getMessage());
        }
    }

    /**
     * Called from both threads, so the listener must handle being invoked off the UI thread.
     */
    private void status(String t) {
        Listener l = listener;
        if (l != null) {
            try { l.onNetStatus(t); } catch (Throwable ignored) {}
        }
    }

    private void notifyConnected(boolean isHost) {
        Listener l = listener;
        if (l != null) {
            try { l.onNetConnected(isHost); } catch (Throwable ignored) {}
        }
    }
}
