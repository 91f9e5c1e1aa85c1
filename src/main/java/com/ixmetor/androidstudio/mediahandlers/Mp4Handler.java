/*
 * parse finds moov and takes the first trak whose handler type is soun, and readTrack walks that
 * track's sample tables chunk by chunk. child scans sibling boxes and leaves the found box's end
 * in boxEnd, which callers read right after each call, before any other child call overwrites it.
 * Each sample goes to put with its time converted from timescale ticks to samples.
 */
package com.ixmetor.androidstudio.mediahandlers;

import com.ixmetor.androidstudio.audioprocessing.MediaFile;

/**
 * ISO base media files (.mp4, .m4a, .3gp): the first sound track's sample tables (stsz, stsc,
 * stco/co64, stts) give each audio sample's offset, size and time; the gain is read from the
 * sample itself (AAC global_gain, or Layer III side information for MP3 in MP4). Other codecs
 * (AMR...) get the sample size as their gain, which follows the loudness of variable-rate audio.
 */
public class Mp4Handler extends FrameTable {
    /**
     * End of the box found by the latest successful child call.
     */
    private int boxEnd;

    public static MediaHandlerFactory getFactory() {
        return new MediaHandlerFactory() {
            public String[] getExtensions() {
                return new String[]{"mp4", "m4a", "3gp"};
            }

            public MediaFile createHandler() {
                return new Mp4Handler();
            }
        };
    }

    /** Payload offset of the n-th child box of the given type in [p, end), or -1; its end goes to boxEnd. */
    private int child(int p, int end, int type, int n) {
        while (p + 8 <= end) {
            long size = buf.getInt(p) & 0xFFFFFFFFL;
            int head = 8;
            // A 32-bit size of 1 means a 64-bit size follows the type; 0 means the box runs to the
            // end of its parent.
            if (size == 1) {
                size = buf.getLong(p + 8);
                head = 16;
            } else if (size == 0) {
                size = end - p;
            }
            // A size smaller than its header would not move p forward past the box, so the scan
            // gives up.
            if (size < head)
                return -1;
            // n counts matches down, so n = 2 returns the third box of that type.
            if (buf.getInt(p + 4) == type && n-- == 0) {
                boxEnd = (int) Math.min(end, p + size);
                return p + head;
            }
            p += size;
        }
        return -1;
    }

    private int path(int p, int end, String... types) {
        for (String type : types) {
            p = child(p, end, fourcc(type), 0);
            if (p < 0)
                return -1;
            // Each step searches only inside the box found by the previous step.
            end = boxEnd;
        }
        return p;
    }

    @Override
    protected void parse() {
        int moov = path(0, buf.limit(), "moov"), moovEnd = boxEnd;
        for (int t = 0; moov >= 0; t++) {
            int trak = child(moov, moovEnd, fourcc("trak"), t), trakEnd = boxEnd;
            if (trak < 0)
                return;
            int hdlr = path(trak, trakEnd, "mdia", "hdlr");
            // The hdlr payload has 4 bytes of version and flags and 4 of pre_defined, then
            // handler_type at offset 8.
            if (hdlr >= 0 && buf.getInt(hdlr + 8) == fourcc("soun")) {
                readTrack(trak, trakEnd);
                return;
            }
        }
    }

    private void readTrack(int trak, int trakEnd) {
        int mdhd = path(trak, trakEnd, "mdia", "mdhd");
        // mdhd version 1 has 64-bit creation and modification times, which moves timescale from
        // offset 12 to 20.
        long timescale = buf.getInt(mdhd + (buf.get(mdhd) == 1 ? 20 : 12)) & 0xFFFFFFFFL;
        int stbl = path(trak, trakEnd, "mdia", "minf", "stbl"), stblEnd = boxEnd;
        int stsd = child(stbl, stblEnd, fourcc("stsd"), 0);
        int stsz = child(stbl, stblEnd, fourcc("stsz"), 0);
        int stsc = child(stbl, stblEnd, fourcc("stsc"), 0);
        int stts = child(stbl, stblEnd, fourcc("stts"), 0);
        int stco = child(stbl, stblEnd, fourcc("stco"), 0);
        // Chunk offsets are 32-bit in stco and 64-bit in co64.
        boolean co64 = stco < 0;
        if (co64)
            stco = child(stbl, stblEnd, fourcc("co64"), 0);
        if (stsd < 0 || stsz < 0 || stsc < 0 || stts < 0 || stco < 0 || timescale == 0)
            return;
        // stsd has version, flags and an entry count before the first entry; the entry's format
        // code follows its 4-byte size.
        int entry = stsd + 8, codec = buf.getInt(entry + 4);
        // The sample entry's rate is 16.16 fixed point at offset 32; only the integer part is
        // kept.
        sampleRate = buf.getInt(entry + 32) >>> 16;
        if (sampleRate == 0)
            sampleRate = (int) timescale;
        // The frame width comes from the first stts delta: 1024 ticks at timescale 44100 and rate
        // 44100 gives 1024 samples.
        samplesPerFrame = (int) Math.max(1, (buf.getInt(stts + 12) & 0xFFFFFFFFL) * sampleRate / timescale);
        formatName = "MP4/" + new String(new char[]{(char) (codec >>> 24), (char) (codec >>> 16 & 0xFF),
                (char) (codec >>> 8 & 0xFF), (char) (codec & 0xFF)}).trim();

        // A nonzero fixedSize means every sample has that size and the size table is not read.
        int fixedSize = buf.getInt(stsz + 4), samples = buf.getInt(stsz + 8);
        int chunks = buf.getInt(stco + 4), runs = buf.getInt(stsc + 4), deltas = buf.getInt(stts + 4);
        // deltaLeft counts the samples left in the current stts entry.
        int run = 0, delta = 0, deltaLeft = deltas > 0 ? buf.getInt(stts + 8) : 0;
        long time = 0;
        int[] frame = new int[3];
        for (int chunk = 0, s = 0; chunk < chunks && s < samples; chunk++) {
            // stsc first_chunk values are 1-based, hence chunk + 1; an entry lasts until the next
            // entry's first chunk.
            while (run + 1 < runs && buf.getInt(stsc + 8 + 12 * (run + 1)) <= chunk + 1)
                run++;
            int perChunk = buf.getInt(stsc + 8 + 12 * run + 4);
            long offset = co64 ? buf.getLong(stco + 8 + 8 * chunk) : buf.getInt(stco + 8 + 4 * chunk) & 0xFFFFFFFFL;
            for (int i = 0; i < perChunk && s < samples; i++, s++) {
                int size = fixedSize != 0 ? fixedSize : buf.getInt(stsz + 12 + 4 * s);
                // mp4a first tries an MPEG audio header, for MP3 stored in MP4, and otherwise
                // reads the sample as a raw AAC block.
                int gain = codec != fourcc("mp4a") ? size
                        : audioFrame(buf, (int) offset, frame) > 0 ? frame[2] : aacGain(buf, (int) offset);
                // Ticks become samples: 90000 ticks at timescale 90000 and rate 44100 is sample
                // 44100.
                if (!put(time * sampleRate / timescale, (int) offset, gain, size))
                    return;
                // Samples in a chunk are contiguous, so the next one starts right after this one.
                offset += size;
                // Moves to the next stts entry once the current one is used up.
                while (deltaLeft == 0 && delta + 1 < deltas)
                    deltaLeft = buf.getInt(stts + 8 + 8 * ++delta);
                time += buf.getInt(stts + 12 + 8 * delta) & 0xFFFFFFFFL;
                deltaLeft--;
            }
        }
    }
}
