/*
 * parse skips an ID3v2 tag, then scans for frame headers with audioFrame. The first valid frame
 * fixes the sample rate, frame width and format, and later frames are put at a running sample
 * count. Bytes that don't parse as a frame are stepped over one at a time.
 */
package com.ixmetor.androidstudio.mediahandlers;

import com.ixmetor.androidstudio.audioprocessing.MediaFile;

/**
 * Raw audio streams: MPEG audio Layer III (.mp3, after an optional ID3v2 tag) and AAC in ADTS
 * (.aac). Every frame has a header, so the stream is read frame by frame; a frame's bytes and all
 * after them play on their own, which gives the byte offsets for partial playback.
 */
public class GenericMediaHandler extends FrameTable {

    public static MediaHandlerFactory getFactory() {
        return new MediaHandlerFactory() {
            public String[] getExtensions() {
                return new String[]{"mp3", "aac"};
            }

            public MediaFile createHandler() {
                return new GenericMediaHandler();
            }
        };
    }

    @Override
    protected void parse() {
        int p = 0, end = buf.limit();
        if (end > 10 && buf.get(0) == 'I' && buf.get(1) == 'D' && buf.get(2) == '3') {
            // The tag size is a 28-bit synchsafe value with seven bits per byte, excluding the
            // 10-byte header: size bytes 00 00 02 01 give 257, so the scan starts at 267.
            p = 10 + ((buf.get(6) & 0x7F) << 21 | (buf.get(7) & 0x7F) << 14
                    | (buf.get(8) & 0x7F) << 7 | (buf.get(9) & 0x7F));
            // Flag bit 0x10 of byte 5 marks a footer.
            if ((buf.get(5) & 0x10) != 0)
                p += 10; // footer
        }
        int[] frame = new int[3];
        long sample = 0;
        // Every frame header starts a decodable stream, so the offsets recorded by put serve
        // partial playback.
        seekable = true;
        while (p < end) {
            int length = audioFrame(buf, p, frame);
            // A header whose rate differs from the first frame's is a false sync inside data.
            if (length == 0 || (sampleRate != 0 && frame[0] != sampleRate)) {
                p++;
                continue;
            }
            if (sampleRate == 0) {
                sampleRate = frame[0];
                samplesPerFrame = frame[1];
                // ADTS has layer bits 00 in byte 1, while Layer III sets them.
                formatName = (buf.get(p + 1) & 6) == 0 ? "AAC" : "MP3";
                // The info frame is skipped before put, so it adds neither a frame nor sample
                // time.
                if (isInfoFrame(p, length)) {
                    p += length;
                    continue;
                }
            }
            if (!put(sample, p, frame[2], length))
                return;
            sample += frame[1];
            p += length;
        }
    }

    /** The first frame of an encoder's VBR/CBR header ("Xing" or "Info") holds no audio. */
    private boolean isInfoFrame(int p, int length) {
        // Searches for the tag from just after the 4-byte header up to the first 48 bytes of the
        // frame.
        for (int i = p + 4; i + 4 <= Math.min(p + Math.min(length, 48), buf.limit()); i++) {
            int tag = buf.getInt(i);
            if (tag == fourcc("Xing") || tag == fourcc("Info"))
                return true;
        }
        return false;
    }
}
