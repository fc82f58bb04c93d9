// Stand-in for the NES core that RenvorioFcPlayActivity drives (the FC plugin's native core in the
// product). It emulates no CPU, PPU or APU and decodes nothing: it checks the iNES header and keeps
// the ROM, 2 KB of RAM, both pads and a frame counter. Each frame moves one marker per pad (A cycles
// its colour), applies the cheats, and draws the markers into the caller's pixel buffer. The state
// blob holds all of that and round-trips.
package com.renvorio.nes;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

public final class NesCore {
    public static final int WIDTH = 256;
    public static final int HEIGHT = 240;
    /** Pad bits, in the order of the NES controller's shift register. */
    public static final int A = 1, B = 2, SELECT = 4, START = 8, UP = 16, DOWN = 32, LEFT = 64, RIGHT = 128;

    private static final int STATE_MAGIC = 0x4E455331; // "NES1"
    private static final String GG_LETTERS = "APZLGITYEOXUKSVN";
    /** RAM bytes the stand-in's "game" uses: x, y, colour of each marker. */
    private static final int RAM_P1 = 0x10, RAM_P2 = 0x14;

    private byte[] prg = new byte[0];
    private long romCrc;
    private final byte[] ram = new byte[2048];
    private final int[] pads = new int[2];
    private int frame;
    private boolean audio = true;
    /** Each {address, value, compare or -1}: below 0x2000 a RAM poke per frame, else a ROM read patch. */
    private final List<int[]> cheats = new ArrayList<int[]>();

    /** Takes an iNES image; throws IllegalArgumentException when it is not one. */
    public synchronized void load(byte[] rom) {
        if (rom == null || rom.length < 16 || rom[0] != 'N' || rom[1] != 'E' || rom[2] != 'S' || rom[3] != 0x1A) {
            throw new IllegalArgumentException("不是 iNES 格式的 ROM");
        }
        int prgLen = (rom[4] & 0xFF) * 16384;
        int chrLen = (rom[5] & 0xFF) * 8192;
        int off = 16 + ((rom[6] & 4) != 0 ? 512 : 0);
        if (prgLen == 0 || off + prgLen + chrLen > rom.length) throw new IllegalArgumentException("ROM 数据不完整");
        prg = Arrays.copyOfRange(rom, off, off + prgLen);
        CRC32 crc = new CRC32();
        crc.update(rom);
        romCrc = crc.getValue();
        reset();
    }

    public synchronized void reset() {
        Arrays.fill(ram, (byte) 0);
        pads[0] = pads[1] = 0;
        frame = 0;
        ram[RAM_P1] = 64;
        ram[RAM_P1 + 1] = 112;
        ram[RAM_P1 + 2] = 0x16;
        ram[RAM_P2] = (byte) 184;
        ram[RAM_P2 + 1] = 112;
        ram[RAM_P2 + 2] = 0x2A;
    }

    public synchronized void setPad(int player, int bits) {
        if (player == 0 || player == 1) pads[player] = bits & 0xFF;
    }

    public synchronized void setAudioEnabled(boolean on) {
        audio = on;
    }

    public synchronized boolean isAudioEnabled() {
        return audio;
    }

    /** Runs one frame and writes it as WIDTH x HEIGHT ARGB pixels into out. */
    public synchronized void stepFrame(int[] out) {
        frame++;
        movePlayer(RAM_P1, pads[0]);
        movePlayer(RAM_P2, pads[1]);
        for (int[] c : cheats) if (c[0] < 0x2000) ram[c[0] & 0x7FF] = (byte) c[1];
        if (out == null || out.length < WIDTH * HEIGHT) return;
        Arrays.fill(out, 0, WIDTH * HEIGHT, color(peek(0xFFFC) & 0x3F));
        for (int x = 0; x < (frame & 0xFF); x++) out[(HEIGHT - 4) * WIDTH + x] = 0xFFFFFFFF;
        drawMarker(out, RAM_P1);
        drawMarker(out, RAM_P2);
    }

    /** A CPU-bus read: RAM (mirrored) below 0x2000, patched PRG from 0x8000, else 0. */
    public synchronized int peek(int addr) {
        addr &= 0xFFFF;
        if (addr < 0x2000) return ram[addr & 0x7FF] & 0xFF;
        if (addr < 0x8000 || prg.length == 0) return 0;
        int v = prg[(addr - 0x8000) % prg.length] & 0xFF;
        for (int[] c : cheats) if (c[0] == addr && (c[2] < 0 || c[2] == v)) return c[1];
        return v;
    }

    /**
     * Replaces the cheat list. Takes Game Genie codes (6 or 8 letters) and raw "AAAA:VV" or
     * "AAAA:VV:CC" (hex); returns how many were understood.
     */
    public synchronized int setCheats(List<String> codes) {
        cheats.clear();
        if (codes == null) return 0;
        for (String code : codes) {
            int[] c = parseCheat(code);
            if (c != null) cheats.add(c);
        }
        return cheats.size();
    }

    public synchronized byte[] saveState() {
        ByteBuffer bb = ByteBuffer.allocate(4 + 8 + 4 + 2 + ram.length);
        bb.putInt(STATE_MAGIC).putLong(romCrc).putInt(frame).put((byte) pads[0]).put((byte) pads[1]).put(ram);
        return bb.array();
    }

    /** False, and nothing changed, for a blob that is not a state of this ROM. */
    public synchronized boolean loadState(byte[] blob) {
        if (blob == null || blob.length != 4 + 8 + 4 + 2 + ram.length) return false;
        ByteBuffer bb = ByteBuffer.wrap(blob);
        if (bb.getInt() != STATE_MAGIC || bb.getLong() != romCrc) return false;
        frame = bb.getInt();
        pads[0] = bb.get() & 0xFF;
        pads[1] = bb.get() & 0xFF;
        bb.get(ram);
        return true;
    }

    private void movePlayer(int base, int bits) {
        int x = ram[base] & 0xFF, y = ram[base + 1] & 0xFF;
        if ((bits & LEFT) != 0 && x > 0) x--;
        if ((bits & RIGHT) != 0 && x < WIDTH - 8) x++;
        if ((bits & UP) != 0 && y > 0) y--;
        if ((bits & DOWN) != 0 && y < HEIGHT - 16) y++;
        ram[base] = (byte) x;
        ram[base + 1] = (byte) y;
        if ((bits & A) != 0) ram[base + 2] = (byte) ((ram[base + 2] + 1) & 0x3F);
    }

    private void drawMarker(int[] out, int base) {
        int x0 = ram[base] & 0xFF, y0 = ram[base + 1] & 0xFF, c = color(ram[base + 2] & 0x3F);
        for (int y = y0; y < y0 + 8 && y < HEIGHT; y++) {
            for (int x = x0; x < x0 + 8 && x < WIDTH; x++) out[y * WIDTH + x] = c;
        }
    }

    /** A fixed 64-colour table standing in for the NES palette. */
    private static int color(int i) {
        return 0xFF000000 | ((i * 37 + 40) & 0xFF) << 16 | ((i * 91 + 20) & 0xFF) << 8 | ((i * 53 + 60) & 0xFF);
    }

    private static int[] parseCheat(String code) {
        if (code == null) return null;
        String s = code.trim().toUpperCase(Locale.US).replace("-", "").replace(" ", "");
        if (s.matches("[0-9A-F]{4}[:=][0-9A-F]{2}([:?][0-9A-F]{2})?")) {
            return new int[]{Integer.parseInt(s.substring(0, 4), 16), Integer.parseInt(s.substring(5, 7), 16),
                    s.length() > 7 ? Integer.parseInt(s.substring(8, 10), 16) : -1};
        }
        if (!s.matches("[" + GG_LETTERS + "]{6}|[" + GG_LETTERS + "]{8}")) return null;
        int[] n = new int[s.length()];
        for (int i = 0; i < n.length; i++) n[i] = GG_LETTERS.indexOf(s.charAt(i));
        int addr = 0x8000 | ((n[3] & 7) << 12) | ((n[5] & 7) << 8) | ((n[4] & 8) << 8)
                | ((n[2] & 7) << 4) | ((n[1] & 8) << 4) | (n[4] & 7) | (n[3] & 8);
        int last = n.length == 8 ? n[7] : n[5];
        int value = ((n[1] & 7) << 4) | ((n[0] & 8) << 4) | (n[0] & 7) | (last & 8);
        int compare = n.length == 8 ? ((n[7] & 7) << 4) | ((n[6] & 8) << 4) | (n[6] & 7) | (n[5] & 8) : -1;
        return new int[]{addr, value, compare};
    }
}
