/*
 * Parses a Matroska byte buffer by walking its EBML elements recursively. The walk enters only the
 * container ids it knows and copies the leaf values it needs into fields. The first TrackEntry
 * whose type is 2 fixes the audio track, the sample rate, the format name and, for AAC and MP3,
 * the samples per frame. Each SimpleBlock or Block of that track then becomes a sample position,
 * built from the latest cluster time, and is passed to put or putPcm. Values are read in document
 * order, so blocks that come before the Tracks element are skipped, and a TimecodeScale that comes
 * late does not apply to earlier blocks.
 */
package com.ixmetor.androidstudio.mediahandlers;

import com.ixmetor.androidstudio.audioprocessing.MediaFile;

/**
 * Matroska files (.webm, .mka, .mkv): the EBML tree is walked for the first audio track (codec,
 * sampling frequency) and the blocks of that track in each cluster (time = cluster time + block
 * time, in TimecodeScale units). The gain comes from the coded data where the codec carries one
 * in a header (AAC, MP3), is measured for PCM, and is the block size for Opus, Vorbis and other
 * variable-rate codecs, whose packets grow with the signal.
 */
public class WebmHandler extends FrameTable {
    /**
     * Element ids keep their length-marker bits, as vint returns them when id is true, so one-byte
     * ids such as 0xAE are compared as they stand.
     */
    private static final int SEGMENT = 0x18538067, INFO = 0x1549A966, TRACKS = 0x1654AE6B,
            TRACK_ENTRY = 0xAE, AUDIO = 0xE1, CLUSTER = 0x1F43B675, BLOCK_GROUP = 0xA0,
            TIMECODE_SCALE = 0x2AD7B1, TRACK_NUMBER = 0xD7, TRACK_TYPE = 0x83, CODEC_ID = 0x86,
            SAMPLING_FREQUENCY = 0xB5, CHANNELS = 0x9F, BIT_DEPTH = 0x6264, CLUSTER_TIME = 0xE7,
            SIMPLE_BLOCK = 0xA3, BLOCK = 0xA1;
    /**
     * Byte count of the last vint read; every call overwrites it, so a caller must copy it before
     * reading the next vint.
     */
    private int vintLength;
    /**
     * The block maths divides by 1e9, so timecodeScale is nanoseconds per tick; the default of one
     * million makes one tick a millisecond when no TimecodeScale element is present.
     */
    private long timecodeScale = 1000000, clusterTime;
    /**
     * audioTrack stays -1 until an audio TrackEntry is found, and block ignores everything while
     * it is negative.
     */
    private long number, type, channels = 1, bits = 16, audioTrack = -1;
    private String codec = "";
    private double frequency = 8000;
    /**
     * Scratch array filled by audioFrame; only its third slot is read, as the MP3 gain.
     */
    private final int[] frame = new int[3];

    public static MediaHandlerFactory getFactory() {
        return new MediaHandlerFactory() {
            public String[] getExtensions() {
                return new String[]{"webm", "mka", "mkv"};
            }

            public MediaFile createHandler() {
                return new WebmHandler();
            }
        };
    }

    /** EBML variable-length integer at p; the length marker is kept for ids. -1 for an unknown size. */
    private long vint(int p, boolean id) {
        // The leading zero bits of the first byte give the length: for 0x81, numberOfLeadingZeros
        // is 24, so the length is 1; a zero byte gives 9 and is rejected.
        int first = buf.get(p) & 0xFF, length = Integer.numberOfLeadingZeros(first) - 23;
        vintLength = Math.max(1, length);
        if (length < 1 || length > 8)
            return -1;
        // Sizes drop the marker bit and ids keep it. A size whose payload bits are all ones means
        // unknown: 0xFF gives 0x7F, which equals allOnes for one byte, so the method returns -1.
        long value = id ? first : first & (0xFF >> length), allOnes = (1L << (7 * length)) - 1;
        for (int i = 1; i < length; i++)
            value = value << 8 | (buf.get(p + i) & 0xFF);
        return !id && value == allOnes ? -1 : value;
    }

    private long uint(int p, int size) {
        long value = 0;
        for (int i = 0; i < size; i++)
            value = value << 8 | (buf.get(p + i) & 0xFF);
        return value;
    }

    @Override
    protected void parse() {
        walk(0, buf.limit());
    }

    /** Returns false to stop. */
    private boolean walk(int p, int end) {
        // The smallest id plus size takes two bytes, so a shorter tail ends this level.
        while (p + 2 <= end) {
            int id = (int) vint(p, true), idLength = vintLength;
            long size = vint(p + idLength, false);
            int data = p + idLength + vintLength;
            // An unknown size, or one that runs past the parent, is cut at the parent's end, so
            // the walk never leaves the enclosing element and the next sibling starts at stop.
            int stop = size < 0 ? end : (int) Math.min(end, data + size);
            switch (id) {
                case TRACK_ENTRY:
                    // Number and type are cleared before the children are walked, so values left
                    // by an earlier entry cannot mark this entry as audio.
                    number = type = 0;
                    walk(data, stop);
                    if (type == 2 && audioTrack < 0) {
                        audioTrack = number;
                        sampleRate = (int) frequency;
                        formatName = "Matroska/" + codec;
                        if (codec.equals("A_AAC"))
                            samplesPerFrame = 1024;
                        else if (codec.equals("A_MPEG/L3"))
                            samplesPerFrame = frequency < 32000 ? 576 : 1152;
                    }
                    break;
                case SEGMENT:
                case INFO:
                case TRACKS:
                case AUDIO:
                case CLUSTER:
                case BLOCK_GROUP:
                    // Only a block can make a nested walk return false, and that false stops every
                    // level above it at once.
                    if (!walk(data, stop))
                        return false;
                    break;
                case TIMECODE_SCALE:
                    timecodeScale = uint(data, stop - data);
                    break;
                case TRACK_NUMBER:
                    number = uint(data, stop - data);
                    break;
                case TRACK_TYPE:
                    type = uint(data, stop - data);
                    break;
                case CODEC_ID:
                    codec = new String(bytes(data, stop)).trim();
                    break;
                case SAMPLING_FREQUENCY:
                    // A 4-byte value is read as a float and any other size as an 8-byte double.
                    frequency = stop - data == 4 ? Float.intBitsToFloat(buf.getInt(data))
                            : Double.longBitsToDouble(buf.getLong(data));
                    break;
                case CHANNELS:
                    channels = uint(data, stop - data);
                    break;
                case BIT_DEPTH:
                    bits = uint(data, stop - data);
                    break;
                case CLUSTER_TIME:
                    clusterTime = uint(data, stop - data);
                    break;
                case SIMPLE_BLOCK:
                case BLOCK:
                    if (!block(data, stop))
                        return false;
                    break;
            }
            // Ids not handled by the switch land here and are skipped whole.
            p = stop;
        }
        return true;
    }

    private byte[] bytes(int p, int end) {
        byte[] b = new byte[end - p];
        for (int i = 0; i < b.length; i++)
            b[i] = buf.get(p + i);
        return b;
    }

    private boolean block(int p, int end) {
        if (audioTrack < 0 || vint(p, false) != audioTrack)
            return true;
        // Block layout: a track-number vint, then a signed 16-bit time relative to the cluster,
        // then one flags byte, then the frame data.
        int frameStart = p + vintLength + 3;
        long time = clusterTime + buf.getShort(p + vintLength);
        // Example: cluster time 1000 plus block time 20, with scale 1000000 at 48000 Hz, gives
        // 1020 * 1000000 * 48000 / 1000000000 = 48960. A negative sum is clamped to sample 0.
        long sample = Math.max(0, time * timecodeScale * sampleRate / 1000000000L);
        if (codec.startsWith("A_PCM/INT/LIT"))
            return putPcm(frameStart, end, sample, (int) bits, (int) (channels * bits / 8));
        int gain = end - frameStart;
        if (codec.equals("A_AAC"))
            gain = aacGain(buf, frameStart);
        else if (codec.equals("A_MPEG/L3") && audioFrame(buf, frameStart, frame) > 0)
            gain = frame[2];
        return put(sample, frameStart, gain, end - frameStart);
    }
}
