/*
 * Writes the same two-second clip, one second of silence then a 440 Hz tone, in seven containers
 * and opens each with MediaFile. Frame count times samples per frame over sample rate must match
 * the end of the last audio packet ffprobe lists. The mean gain of the silent part must stay under
 * a quarter of the tone's. For the raw mp3 and aac streams, a mid-file seek offset must land on a
 * frame header, while the other containers return -1.
 */
package com.ixmetor.androidstudio.audioprocessing;

import static com.ixmetor.androidstudio.audioediting.AudioEditTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.RandomAccessFile;

/**
 * The format handlers behind the waveform editor, on files ffmpeg writes: one second of silence,
 * then one second of tone. Each handler's frames span the length ffprobe measures, the silent
 * second has lower gains than the tone, and the byte offsets of raw streams start frames.
 */
public class MediaFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static double average(int[] gains, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++)
            sum += gains[i];
        return sum / (to - from);
    }

    @Test
    public void handlersGiveFramesGainsAndOffsets() throws Exception {
        for (String name : new String[]{"a.mp3", "a.aac", "a.m4a", "a.webm", "a.mka", "a.wav", "a.avi"}) {
            File file = new File(tmp.getRoot(), name);
            run("ffmpeg", "-v", "error", "-nostdin", "-f", "lavfi", "-i", "anullsrc=r=44100:cl=mono:d=1",
                    "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=44100:duration=1",
                    "-filter_complex", "[0:a][1:a]concat=n=2:v=0:a=1", file.getPath());
            // The path is upper-cased, so the extension check must ignore case.
            assertTrue(MediaFile.isSupported(file.getPath().toUpperCase()));
            MediaFile media = MediaFile.open(file.getPath(), fraction -> true);

            int frames = media.getNumFrames();
            // For example, 77 frames of 1152 samples at 44100 Hz give 2.01 s.
            double seconds = frames * (double) media.getSamplesPerFrame() / media.getSampleRate();
            double probed = 0; // end of the last audio packet
            for (String line : run("ffprobe", "-v", "error", "-select_streams", "a", "-show_entries",
                    "packet=pts_time,duration_time", "-of", "csv=p=0", file.getPath()).split("\n")) {
                String[] v = line.split(",");
                // Lines without a duration field are skipped, so probed ends as the largest pts
                // plus duration.
                if (v.length > 1)
                    probed = Math.max(probed, Double.parseDouble(v[0]) + Double.parseDouble(v[1]));
            }
            assertEquals(name, probed, seconds, 0.06);
            // The first and last 40 % of frames are averaged, skipping the 20 % around the 1 s
            // boundary. With 77 frames, that is frames 0 to 29 and 46 to 76.
            double silence = average(media.getFrameGains(), 0, frames * 2 / 5);
            double tone = average(media.getFrameGains(), frames * 3 / 5, frames);
            assertTrue(name + ": " + silence + " vs " + tone, silence * 4 < tone);

            int offset = media.getSeekableFrameOffset(frames / 2);
            if (name.equals("a.mp3") || name.equals("a.aac")) {
                try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                    in.seek(offset);
                    // The top 11 bits at the offset must all be set, the frame sync that MPEG
                    // audio and ADTS headers begin with. Bytes FF FB give 0xFFFB >> 4 = 0xFFF,
                    // which masks to 0xFFE.
                    assertEquals(name, 0xFFE, in.readUnsignedShort() >> 4 & 0xFFE);
                }
            } else {
                assertEquals(name, -1, offset);
            }
        }
        // Ogg is not handled, and a name without a dot does not count as an mp3 extension.
        assertTrue(!MediaFile.isSupported("a.ogg") && !MediaFile.isSupported("mp3"));
    }
}
