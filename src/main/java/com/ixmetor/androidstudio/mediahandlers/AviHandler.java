/*
 * parse checks the RIFF signature, then walk goes through the chunk tree recursively, bounded by
 * the RIFF size. Stream headers are counted, so the first audio stream's number is known before
 * its format and data chunks appear. Format chunks set the sample rate and codec. Each data chunk
 * goes to audio, which turns it into packets for FrameTable.put using a running sample counter.
 */
package com.ixmetor.androidstudio.mediahandlers;

import com.ixmetor.androidstudio.audioprocessing.MediaFile;

/**
 * RIFF files: AVI (.avi) and WAVE (.wav). The chunk tree gives the audio format (WAVEFORMATEX:
 * the 'strf' of the first 'auds' stream, or 'fmt ') and the audio data: the 'data' chunk, or
 * the stream's "##wb" chunks in 'movi'. PCM frames get their peak level as gain, MP3 frames the
 * global_gain of their side information, other codecs the chunk size.
 */
public class AviHandler extends FrameTable {
    private static final int RIFF = fourcc("RIFF"), LIST = fourcc("LIST"), STRH = fourcc("strh"),
            STRF = fourcc("strf"), FMT = fourcc("fmt "), DATA = fourcc("data"), AUDS = fourcc("auds");
    /**
     * audioStream stays -1 until an strh of type auds is seen; streams counts every strh, so the
     * stream being read is streams - 1.
     */
    private int streams, audioStream = -1, formatTag, blockAlign = 1, bits = 16, byteRate;
    private long sample;
    /**
     * Reused output of audioFrame: sample rate, samples per frame, gain.
     */
    private final int[] frame = new int[3];

    public static MediaHandlerFactory getFactory() {
        return new MediaHandlerFactory() {
            public String[] getExtensions() {
                return new String[]{"avi", "wav"};
            }

            public MediaFile createHandler() {
                return new AviHandler();
            }
        };
    }

    @Override
    protected void parse() {
        // The walk stops at the declared RIFF end or the file end, whichever comes first, so bytes
        // after the RIFF chunk are ignored.
        if (buf.limit() >= 12 && buf.getInt(0) == RIFF)
            walk(12, Math.min(buf.limit(), le32(4) + 8));
    }

    private boolean walk(int p, int end) {
        while (p + 8 <= end) {
            int id = buf.getInt(p), size = le32(p + 4), data = p + 8;
            // The size is read unsigned and the child's end is clamped to the parent's end, so an
            // oversized chunk stops at its parent.
            int stop = (int) Math.min(end, (long) data + (size & 0xFFFFFFFFL));
            if (id == LIST) {
                // A LIST payload starts with its 4-byte list type, hence data + 4. A false result
                // means the listener asked to stop, which ends the whole walk.
                if (!walk(data + 4, stop))
                    return false;
            } else if (id == STRH) {
                if (buf.getInt(data) == AUDS && audioStream < 0)
                    audioStream = streams;
                streams++;
            } else if ((id == STRF && audioStream == streams - 1 && sampleRate == 0) || id == FMT) {
                formatTag = le16(data);
                sampleRate = le32(data + 4);
                byteRate = le32(data + 8);
                blockAlign = Math.max(1, le16(data + 12));
                bits = Math.max(8, le16(data + 14));
                formatName = (id == FMT ? "WAV/" : "AVI/") + (formatTag == 1 ? "PCM"
                        : formatTag == 0x55 ? "MP3" : String.format("0x%04X", formatTag));
            } else if (id == DATA || isAudioChunk(id)) {
                if (!audio(data, stop))
                    return false;
            }
            // Chunks are padded to even length: a chunk ending at 21 resumes at 22.
            p = stop + (stop & 1);
        }
        return true;
    }

    /** "##wb": a chunk of stream ## (two decimal digits) in 'movi'. */
    private boolean isAudioChunk(int id) {
        // The stream number is the first two characters read as decimal digits: "01wb" gives tens
        // 0 and units 1, which is stream 1.
        int tens = (id >>> 24) - '0', units = (id >>> 16 & 0xFF) - '0';
        return (id & 0xFFFF) == ('w' << 8 | 'b') && audioStream >= 0 && tens * 10 + units == audioStream;
    }

    private boolean audio(int p, int end) {
        // Data chunks seen before any format are skipped.
        if (sampleRate <= 0)
            return true;
        if (formatTag == 1) {
            boolean more = putPcm(p, end, sample, bits, blockAlign);
            // The counter advances by whole blocks: 4410 bytes at blockAlign 4 adds 1102.
            sample += (end - p) / blockAlign;
            return more;
        }
        if (formatTag == 0x55) {
            for (int length; p < end && (length = audioFrame(buf, p, frame)) > 0; p += length) {
                // Each MP3 frame sets the frame width, so later put calls divide sample numbers by
                // the latest frame's length.
                samplesPerFrame = frame[1];
                if (!put(sample, p, frame[2], length))
                    return false;
                sample += frame[1];
            }
            return true;
        }
        boolean more = put(sample, p, end - p, end - p);
        // Elapsed samples come from the byte rate: 1000 bytes at 16000 bytes/s and 8000 Hz adds
        // 500 samples; without a byte rate, one frame is assumed.
        sample += byteRate > 0 ? (long) (end - p) * sampleRate / byteRate : samplesPerFrame;
        return more;
    }
}
