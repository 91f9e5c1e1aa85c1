/*
 * setFile maps the whole file read-only, calls the subclass's parse, then drops the buffer, so buf
 * and the helpers that read it work only during that call. parse reports packets through put or
 * putPcm, which turn sample numbers into frame indexes and grow the gain and offset tables. The
 * static audioFrame, aacGain and icsInfo read gains from MPEG and AAC bit streams through the Bits
 * reader. After parsing, only the tables and fields set during parse serve the getters.
 */
package com.ixmetor.androidstudio.mediahandlers;

import com.ixmetor.androidstudio.audioprocessing.MediaFile;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Common part of the format handlers: the file is mapped, the subclass walks its container and
 * reports each audio packet (its time, byte offset, size and a gain read from the coded data),
 * and the packets are laid out on frames of samplesPerFrame samples. WaveformView and
 * AudioEditingActivity read the MediaFile getters: getNumFrames(), getSamplesPerFrame(),
 * getFrameGains() (the gain of each frame), getSampleRate(), getSeekableFrameOffset(frame) (the
 * byte offset from which the file plays on its own, -1 when the bytes need their container),
 * getAvgBitrateKbps() and getFormatName() (the container and codec).
 */
abstract class FrameTable extends MediaFile {
    protected int sampleRate;
    /**
     * put computes frame indexes as sample / samplesPerFrame, so changing this after packets were
     * added shifts where later packets land.
     */
    protected int samplesPerFrame = 1024;
    protected String formatName = "";
    /** Set for raw MPEG audio and ADTS, where every frame starts a playable stream. */
    protected boolean seekable;
    protected ByteBuffer buf;
    /**
     * Number of frames filled. gains and offsets may be longer; only their first count entries
     * hold data.
     */
    private int count;
    private int[] gains = new int[256];
    private int[] offsets = new int[256];
    /**
     * Sum of the byte counts passed to put; used only for the average bitrate.
     */
    private long audioBytes;
    /**
     * Kept because buf is released after parsing; it serves the progress fraction and the offset
     * past the last frame.
     */
    private int fileLength;
    private boolean stopped;

    @Override
    public void setFile(File file) throws IOException {
        super.setFile(file);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            FileChannel channel = in.getChannel();
            // The mapping outlives the channel closed by try-with-resources. A file over
            // Integer.MAX_VALUE bytes can't be mapped into one ByteBuffer.
            buf = channel.map(FileChannel.MapMode.READ_ONLY, 0, channel.size());
        }
        fileLength = buf.limit();
        parse();
        // The getters never read buf, so it can be released here.
        buf = null;
        // A stopped parse keeps the frames read so far without an error. An unstopped parse with
        // no frames or no rate fails.
        if (!stopped && (count == 0 || sampleRate <= 0))
            throw new IOException("No audio frames found in " + file.getName());
    }

    /** Walks the mapped file and calls put for each audio packet, in time order. */
    protected abstract void parse() throws IOException;

    /**
     * Adds a packet that starts at the given sample number. Frames before it that no packet started
     * in are covered by the previous packet and get its gain and offset. Returns false once the
     * progress listener asks to stop.
     */
    protected boolean put(long sample, int offset, int gain, int bytes) {
        // Example: sample 2048 with 1024 samples per frame lands in frame 2.
        int frame = (int) (sample / samplesPerFrame);
        audioBytes += bytes;
        // A packet inside a frame that has already started only raises that frame's gain; the
        // offset stays at the first packet's start.
        if (frame < count) {
            gains[frame] = Math.max(gains[frame], gain);
            return !stopped;
        }
        // Fills every frame up to this one. With width 1024, count 1 and sample 3072, frames 1 and
        // 2 become copies of frame 0, and frame 3 gets this packet's gain and offset.
        while (count <= frame) {
            // Capacity doubles when full: 256, 512, 1024 and so on.
            if (count == gains.length) {
                gains = java.util.Arrays.copyOf(gains, count * 2);
                offsets = java.util.Arrays.copyOf(offsets, count * 2);
            }
            // While count is 0 there is nothing to copy, so frames before the first packet all
            // take that packet's values.
            boolean gap = count < frame && count > 0;
            gains[count] = gap ? gains[count - 1] : gain;
            offsets[count] = gap ? offsets[count - 1] : offset;
            count++;
        }
        // The listener is asked every 64 frames. The fraction is this packet's byte offset over
        // the file length, so it nears 1 only at the end. A false answer stops the parse.
        if ((count & 63) == 0 && progressListener != null
                && !progressListener.onProgress(offset / (double) fileLength))
            stopped = true;
        return !stopped;
    }

    /**
     * PCM samples from p to end, blockAlign bytes per sample (all channels), as frames starting at
     * sample number first. A frame's gain is its peak, on an 8-bit scale (0..128).
     */
    protected boolean putPcm(int p, int end, long first, int bits, int blockAlign) {
        // step is the bytes per channel value, and framesBytes is one frame of all channels: 1024
        // samples of 4 bytes is 4096 for 16-bit stereo.
        int step = bits / 8, framesBytes = samplesPerFrame * blockAlign;
        for (; p < end; p += framesBytes, first += samplesPerFrame) {
            int peak = 0, stop = Math.min(end, p + framesBytes);
            // Every channel value in the frame is scanned, so the peak covers all channels.
            for (int q = p; q + step <= stop; q += step) {
                // 8-bit PCM is unsigned around 128. Wider samples are read only by their last
                // byte, the most significant one in little-endian order, as a signed byte: 0x7FFF
                // gives 127.
                int v = bits == 8 ? (buf.get(q) & 0xFF) - 128 : buf.get(q + step - 1);
                peak = Math.max(peak, Math.abs(v));
            }
            // A short final frame reports its true byte count, stop - p.
            if (!put(first, p, peak, stop - p))
                return false;
        }
        return true;
    }

    /**
     * Reads the MPEG audio (Layer III) or ADTS (AAC) frame header at p. Returns the frame length,
     * or 0 when no such header starts there, and fills out with sample rate, samples per frame and
     * the frame's gain: the largest global_gain of its granules and channels (Layer III side
     * information) or of its first channel element (AAC).
     */
    protected static int audioFrame(ByteBuffer b, int p, int[] out) {
        // Needs 7 bytes, the longest header read here.
        if (p + 7 > b.limit())
            return 0;
        int h = b.getInt(p);
        // Twelve sync bits followed by layer bits 00 mark ADTS; the MPEG test below requires layer
        // bits 01.
        if ((h >>> 20) == 0xFFF && ((h >>> 17) & 3) == 0) { // ADTS
            int rateIndex = (h >>> 10) & 15;
            // The 13-bit frame_length spans header bytes 3 to 5 and includes the header, so a
            // value below 7 is rejected.
            int length = ((h & 3) << 11) | ((b.get(p + 4) & 0xFF) << 3) | ((b.get(p + 5) & 0xFF) >>> 5);
            // rateIndex above 12 falls outside AAC_RATES.
            if (rateIndex > 12 || length < 7)
                return 0;
            out[0] = AAC_RATES[rateIndex];
            // The low two bits of byte 6 hold the number of raw data blocks minus one, each of
            // 1024 samples.
            out[1] = 1024 * ((b.get(p + 6) & 3) + 1);
            // The header is 7 bytes when protection_absent is set and 9 with a CRC; the gain is
            // read from the block right after it.
            out[2] = aacGain(b, p + ((h & 0x10000) != 0 ? 7 : 9));
            return length;
        }
        // The check below rejects version 1, any layer other than Layer III, bitrate indexes 0 and
        // 15, and rate index 3.
        int version = (h >>> 19) & 3, bitrate = (h >>> 12) & 15, rate = (h >>> 10) & 3;
        if ((h >>> 21) != 0x7FF || version == 1 || ((h >>> 17) & 3) != 1 || bitrate == 0
                || bitrate == 15 || rate == 3)
            return 0;
        boolean mpeg1 = version == 3, mono = ((h >>> 6) & 3) == 3;
        // The rate halves for version 2 and quarters for version 0: index 0 gives 44100, 22050 or
        // 11025.
        out[0] = new int[]{44100, 48000, 32000}[rate] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
        out[1] = mpeg1 ? 1152 : 576;
        // Side information follows the 4-byte header, or the 2-byte CRC when protection is on.
        Bits side = new Bits(b, p + ((h & 0x10000) == 0 ? 6 : 4));
        // main_data_begin, private bits and scfsi come before the granules
        side.skip(mpeg1 ? (mono ? 18 : 20) : (mono ? 9 : 10));
        int gain = 0;
        // MPEG-1 has two granules and the other versions one, each with one block per channel.
        for (int g = mpeg1 ? 2 : 1; g > 0; g--)
            for (int c = mono ? 1 : 2; c > 0; c--) {
                int coded = side.read(12); // part2_3_length: 0 when the granule is silent
                side.skip(9); // big_values
                int globalGain = side.read(8);
                gain = Math.max(gain, coded == 0 ? 0 : globalGain);
                // Skips the rest of the granule-channel block so the next read lands on the next
                // part2_3_length.
                side.skip(mpeg1 ? 30 : 34);
            }
        out[2] = gain;
        int kbps = (mpeg1 ? MP3_KBPS_V1 : MP3_KBPS_V2)[bitrate];
        // Frame bytes plus the padding bit: 128 kbps at 44100 Hz gives 144000 × 128 / 44100 = 417,
        // or 418 with padding.
        return (mpeg1 ? 144000 : 72000) * kbps / out[0] + ((h >>> 9) & 1);
    }

    /**
     * global_gain of the first channel element of an AAC raw data block at p (fill elements
     * skipped). For a channel pair with a common window the shared ics_info and M/S mask come
     * first. 0 for other elements.
     */
    protected static int aacGain(ByteBuffer b, int p) {
        Bits s = new Bits(b, p);
        int id = s.read(3);
        while (id == 6) { // FIL
            int n = s.read(4);
            // A count of 15 is extended by an 8-bit escape, giving 15 + esc - 1 bytes.
            if (n == 15)
                n += s.read(8) - 1;
            s.skip(8 * n);
            id = s.read(3);
        }
        s.skip(4); // element_instance_tag
        if (id != 0 && id != 1 && id != 3)
            return 0;
        int info = -1;
        if (id == 1 && s.read(1) == 1) { // common window: ics_info and M/S mask come first
            info = icsInfo(s);
            // A mask value of 1 sends one bit per band per group: 2 groups of 40 bands skip 80
            // bits.
            if (info >= 0 && s.read(2) == 1)
                s.skip((info >> 8) * (info & 0xFF));
        }
        // Without a common window, global_gain comes before the channel's own ics_info.
        int gain = s.read(8);
        if (info == -1)
            info = icsInfo(s);
        // The -2 marker has a nonzero low byte, so a frame with prediction data still returns its
        // gain.
        return (info & 0xFF) == 0 ? 0 : gain; // no scale factor band: a silent frame
    }

    /**
     * Reads ics_info and returns window groups << 8 | max_sfb, or -2 for AAC Main prediction data,
     * which is not read.
     */
    private static int icsInfo(Bits s) {
        s.skip(1);
        // Window sequence 2 uses a 4-bit max_sfb and a grouping field; the other sequences use 6
        // bits and one group.
        int sequence = s.read(2), groups = 1;
        s.skip(1);
        int maxSfb = s.read(sequence == 2 ? 4 : 6);
        if (sequence != 2)
            return s.read(1) == 1 ? -2 : 1 << 8 | maxSfb;
        // Each clear bit of the 7-bit grouping starts a new group: all ones keeps 1 group, all
        // zeros makes 8.
        int grouping = s.read(7);
        for (int i = 0; i < 7; i++)
            if ((grouping & (1 << i)) == 0)
                groups++;
        return groups << 8 | maxSfb;
    }

    protected int le32(int p) {
        // Reads little-endian; a ByteBuffer reads big-endian by default.
        return Integer.reverseBytes(buf.getInt(p));
    }

    protected int le16(int p) {
        // Masked to the unsigned range 0..65535.
        return Short.reverseBytes(buf.getShort(p)) & 0xFFFF;
    }

    protected static int fourcc(String s) {
        // Packs four chars big-endian so the result equals buf.getInt over the same four bytes:
        // "RIFF" gives 0x52494646.
        return s.charAt(0) << 24 | s.charAt(1) << 16 | s.charAt(2) << 8 | s.charAt(3);
    }

    protected static final int[] AAC_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000,
            22050, 16000, 12000, 11025, 8000, 7350};
    private static final int[] MP3_KBPS_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192,
            224, 256, 320};
    private static final int[] MP3_KBPS_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128,
            144, 160};

    /** Big-endian bit reader; reads past the end give zeros. */
    static final class Bits {
        private final ByteBuffer b;
        /**
         * Absolute bit position, counted from the start of the buffer.
         */
        private long pos;

        Bits(ByteBuffer b, int p) {
            this.b = b;
            pos = 8L * p;
        }

        int read(int n) {
            int v = 0;
            for (; n > 0; n--, pos++) {
                int i = (int) (pos >> 3);
                // Bits are taken from the most significant end of each byte.
                v = v << 1 | (i < b.limit() ? (b.get(i) >> (7 - (int) (pos & 7))) & 1 : 0);
            }
            return v;
        }

        void skip(int n) {
            pos += n;
        }
    }

    @Override
    public int getNumFrames() {
        return count;
    }

    @Override
    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    @Override
    public int[] getFrameGains() {
        // Returns the live table, which may be longer than getNumFrames().
        return gains;
    }

    @Override
    public int getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getSeekableFrameOffset(int frame) {
        if (!seekable)
            return -1;
        // Before the first frame the offset is 0, and past the last it is the file length, so a
        // range ending at the last frame still has an end offset.
        return frame <= 0 ? 0 : frame >= count ? fileLength : offsets[frame];
    }

    @Override
    public int getAvgBitrateKbps() {
        // Bytes × 8 × rate over the total sample count gives bits per second: 417960 bytes over
        // 1000 frames of 1152 at 44100 gives 128 kbps.
        return count == 0 ? 0 : (int) (audioBytes * 8 * sampleRate / ((long) count * samplesPerFrame) / 1000);
    }

    @Override
    public String getFormatName() {
        return formatName;
    }
}
