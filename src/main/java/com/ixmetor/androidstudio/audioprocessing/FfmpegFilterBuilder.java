/*
 * Builds two ffmpeg filter-graph strings that lay a clip over part of a main video and edit its
 * audio. The main input [0:v] is split into up to three segments: before the start time, start to
 * end, and after the end. The middle segment gets the clip (scaled, rotated and optionally keyed)
 * overlaid, and the segments are concatenated into [outfinv]. Audio follows the same split into
 * [a]. buildFilterGraphs must run before the getters, which return empty strings until then. It
 * also writes outWid and outHt on outputMedia when the output is rotated a quarter turn.
 */
package com.ixmetor.androidstudio.audioprocessing;

import android.graphics.Point;

import com.ixmetor.androidstudio.data.MediaData;

public class FfmpegFilterBuilder {
    // unique prefix for filter labels
    private String labelPrefix ;
    /**
     * Shared by all instances and bumped once per builder, so two builders in one process get
     * different prefixes.
     */
    private static int builders = 0;
    private MediaData outputMedia, clipMedia;
    /**
     * 1 mixes the middle section's own audio with the clip audio. 2 mutes the middle section's own
     * audio before that mix. 0 and every other value pass the main audio through unchanged.
     */
    private int audioMode = -1;
    private float startSeconds, endSeconds;
    private Point position, size;
    private boolean loop;
    /**
     * A percentage, divided by 100 for chromakey; the default 20 becomes 0.2.
     */
    private int similarity = 20;
    /**
     * 0 keys out green; any other value keys out blue.
     */
    private int chromaColorIndex = 0;

    private String videoFilterGraph = "", audioFilterGraph = "";

    private boolean flipHorizontal = false, chromaKey = false;

    public FfmpegFilterBuilder(MediaData outputMedia, MediaData clipMedia, int audioMode, long startMicros,
                               long endMicros, Point position, Point size, boolean loop)
    {
        this(outputMedia, clipMedia, audioMode, startMicros, endMicros, position, size, loop, false);
    }

    public FfmpegFilterBuilder(MediaData outputMedia, MediaData clipMedia, int audioMode, long startMicros,
                               long endMicros, Point position, Point size, boolean loop, boolean flipHorizontal)
    {
        this(outputMedia, clipMedia, audioMode, startMicros, endMicros, position, size, loop, flipHorizontal, false);
    }

    public FfmpegFilterBuilder(MediaData outputMedia, MediaData clipMedia, int audioMode, long startMicros,
                               long endMicros, Point position, Point size, boolean loop, boolean flipHorizontal,
                               boolean chromaKey)
    {
        // Every label in both graphs starts with this prefix, so they don't collide with labels
        // from other graphs joined into the same command. The count keeps builders made in the
        // same millisecond apart.
        labelPrefix = System.currentTimeMillis() + "n" + (builders++);
        this.outputMedia = outputMedia;
        this.clipMedia = clipMedia;
        this.audioMode = audioMode;
        // Microseconds to seconds, e.g. 2500000 becomes 2.5.
        startSeconds = startMicros/1000000f;
        endSeconds = endMicros/1000000f;
        this.position = position;
        this.size = size;
        this.loop = loop;
        this.flipHorizontal = flipHorizontal;
        this.chromaKey = chromaKey;
    }

    public String getVideoFilterGraph() {
        return videoFilterGraph;
    }

    public void setSimilarity(int similarity) {
        this.similarity = similarity;
    }

    public String getAudioFilterGraph() {
        return audioFilterGraph;
    }

    public void setChromaColorIndex(int chromaColorIndex) {
        this.chromaColorIndex = chromaColorIndex;
    }

    /**
     * A path as a filter graph takes it: escaped once as an option value (\ ' :) and once for the
     * graph (\ ' [ ] , ;), so "/a/b, c:d.mp4" becomes "/a/b\, c\\\:d.mp4".
     */
    public static String escapePath(String path) {
        return path.replaceAll("[\\\\':]", "\\\\$0").replaceAll("[\\\\'\\[\\],;]", "\\\\$0");
    }

    public void buildFilterGraphs() {
        // before trimming
        String pre_start_vid = "", pre_start_aud = "";
        String splitVideoLabels = "", splitAudioLabels = "";
        // video labels
        String beforeStartStreams = "";
        String afterStartStreams = "";
        // audio labels
        String beforeStartStreamsAudio = "";
        String afterStartStreamsAudio = "";
        int numSplits = 0, numSplitsAudio = 0;

        // The leading segment exists only when the clip starts after 0. The labels are fixed by
        // segment: 1 is before, 2 is the clip section, 3 is after, whichever of them exist.
        if (startSeconds > 0) {
            numSplits++;

            splitVideoLabels = "[" + labelPrefix + "split" + numSplits + "]";
            pre_start_vid = splitVideoLabels + " trim=0:" + startSeconds + ", setpts=PTS-STARTPTS"
                    +", setsar=" + outputMedia.sar + ", setdar=" + outputMedia.dar
                    + " [" + labelPrefix + "trim" + numSplits + "]; ";
            beforeStartStreams += "[" + labelPrefix + "trim" + numSplits + "] ";
            // Audio gets a matching leading segment only when audioMode is 1 or more.
            if (audioMode >= 1) {
                numSplitsAudio++;

                splitAudioLabels = "[" + labelPrefix + "asplit" + numSplitsAudio + "]";
                pre_start_aud = splitAudioLabels + " atrim=0:" + startSeconds + ", asetpts=PTS-STARTPTS [" + labelPrefix + "atrim" + numSplitsAudio + "]; ";
                beforeStartStreamsAudio += "[" + labelPrefix + "atrim" + numSplitsAudio + "] ";
            }
        }

        // size holds the far corner of the overlay box, not its width. Position (100,50) with size
        // (420,290) scales the clip to 320x240.
        int w = size.x - position.x, h = size.y - position.y;

        String bgEffects = "";
        // Clip rotation: 1 turns it clockwise (transpose=1), 2 flips both ways for a half turn,
        // and 3 turns it counter-clockwise (transpose=2).
        if (clipMedia.portAngle == 1)
            bgEffects = ", transpose=1";
        else if (clipMedia.portAngle == 2)
            bgEffects = ", hflip, vflip";
        else if (clipMedia.portAngle == 3)
            bgEffects = ", transpose=2";

        if (flipHorizontal)
            bgEffects += ", hflip";
        if (chromaKey)
            bgEffects += ", format=rgb24, chromakey=" + (chromaColorIndex==0? "green" : "blue") + ":similarity=" + similarity/100f;

        // now prepare the background video stream, whether it loops or not
        String set_bg = "";
        int nLoops = 1;
        String afilter_src = "amovie=" + escapePath(clipMedia.fSrc);
        // A clip with no audio gets a silent source as long as the clip, so the audio chain keeps
        // the same shape.
        if (!clipMedia.hasAudio) {
            afilter_src = "aevalsrc=0:d=" + clipMedia.duration/1000000d;
        }
        if (loop) {
            float clipLen = (float) (clipMedia.duration/1000000d);
            // Copies needed to fill the span, e.g. a 10 s span with a 4 s clip gives ceil(2.5) =
            // 3.
            nLoops = (int) Math.ceil((endSeconds - startSeconds) / clipLen);
        }

        if (nLoops > 1) {
            float clipLen = (float) (clipMedia.duration/1000000d);
            float totalVideoLength = (endSeconds - startSeconds);

            StringBuilder labelsBuilder = new StringBuilder();
            StringBuilder joinsBuilder = new StringBuilder();
            StringBuilder audiolabelsBuilder = new StringBuilder();
            StringBuilder audiojoinsBuilder = new StringBuilder();
            // Copies 1 to nLoops-1 play at full length. Each opens the file again with its own
            // label, because a labelled stream can feed only one filter.
            for (int i = 1; i < nLoops; i++) {
                // full-length copies of the clip, each with its own label
                joinsBuilder.append("movie=" + escapePath(clipMedia.fSrc) + bgEffects + ", scale=" + w + ":" + h + " [" + labelPrefix + "effectsplit" + i + "]; ");
                audiojoinsBuilder.append(afilter_src + " [" + labelPrefix + "effectasplit" + i + "]; ");
                labelsBuilder.append("[" + labelPrefix + "effectsplit" + i + "] ");
                audiolabelsBuilder.append("[" + labelPrefix + "effectasplit" + i + "] ");
            }

            // last stream trimmed to the remaining length
            float lastClipLen = totalVideoLength - (nLoops - 1) * clipLen;
            // The remaining length from the line above: 10 - 2 * 4 = 2 s for the third copy.
            joinsBuilder.append("movie=" + escapePath(clipMedia.fSrc) + bgEffects + ", trim=0:" + lastClipLen + ", scale=" + w + ":" + h + " [" + labelPrefix + "effectsplit" + nLoops + "]; ");
            audiojoinsBuilder.append(afilter_src + ", atrim=0:" + lastClipLen + " [" + labelPrefix + "effectasplit" + nLoops + "]; ");
            labelsBuilder.append("[" + labelPrefix + "effectsplit" + nLoops + "] ");
            audiolabelsBuilder.append("[" + labelPrefix + "effectasplit" + nLoops + "] ");

            // concat the selected streams
            labelsBuilder.append("concat=n=" + nLoops + ":v=1:a=0 [" + labelPrefix + "bg]; ");
            audiolabelsBuilder.append("concat=n=" + nLoops + ":v=0:a=1 [" + labelPrefix + "abg]; ");

            set_bg = joinsBuilder.toString() + labelsBuilder.toString();
            afilter_src = audiojoinsBuilder.toString() + audiolabelsBuilder.toString();

        } else {
            // NO looping
            set_bg = "movie=" + escapePath(clipMedia.fSrc) + bgEffects + ", trim=0:" + (endSeconds - startSeconds) + ", scale=" + w + ":" + h
                    + " [" + labelPrefix + "bg]; ";
            afilter_src += ", atrim=0:" + (endSeconds - startSeconds) + ", asetpts=PTS-STARTPTS [" + labelPrefix + "abg]; ";
        }

        // The clip section of the main video is cut from start to end, with timestamps reset to 0
        // so it lines up with bg, which also starts at 0.
        String trim_vid = pre_start_vid
                + "[" + labelPrefix + "split2]"
                + " trim=" + startSeconds + ":" + endSeconds
                + ", setpts=PTS-STARTPTS";
        // Draws bg over the main section with its top-left corner at position. setsar and setdar
        // give this segment the same aspect values as the other segments for concat.
        trim_vid+= " [" + labelPrefix + "tr1]; " + set_bg
                + "[" + labelPrefix + "tr1][" + labelPrefix + "bg] overlay=" + position.x + ":" + position.y
                + ", setsar=" + outputMedia.sar + ", setdar=" + outputMedia.dar
                + " [" + labelPrefix + "trim2]; ";
        splitVideoLabels += "[" + labelPrefix + "split2]";
        afterStartStreams = beforeStartStreams + "[" + labelPrefix + "trim2] ";

        numSplits++;

        String trim_aud = "";
        // The middle section's own audio and the clip audio are mixed. duration=first keeps the
        // length of the main section.
        if (audioMode == 1) {
            numSplitsAudio++;
            splitAudioLabels = splitAudioLabels + "[" + labelPrefix + "asplit2]";
            trim_aud = pre_start_aud
                    + "[" + labelPrefix + "asplit2]"
                    + " atrim=" + startSeconds + ":" + endSeconds + ", asetpts=PTS-STARTPTS";
            trim_aud += " [" + labelPrefix + "atr1]; " + afilter_src
                    + "[" + labelPrefix + "atr1] [" + labelPrefix + "abg] amix=inputs=2:duration=first:dropout_transition=2"
                    + " [" + labelPrefix + "atrim2]; ";
            afterStartStreamsAudio = beforeStartStreamsAudio + "[" + labelPrefix + "atrim2] ";
        } else if (audioMode == 2) {
            numSplitsAudio++;
            splitAudioLabels = splitAudioLabels + "[" + labelPrefix + "asplit2]";
            trim_aud = pre_start_aud
                    + "[" + labelPrefix + "asplit2]"
                    + " atrim=" + startSeconds + ":" + endSeconds + ", asetpts=PTS-STARTPTS, volume=0";
            trim_aud += " [" + labelPrefix + "atr1]; " + afilter_src
                    + "[" + labelPrefix + "atr1] [" + labelPrefix + "abg] amix=inputs=2:duration=first:dropout_transition=2"
                    + " [" + labelPrefix + "atrim2]; ";
            afterStartStreamsAudio = beforeStartStreamsAudio + "[" + labelPrefix + "atrim2] ";
        }

        // after trimming
        if (endSeconds < (outputMedia.duration - 5000d)/1000000) {
            numSplits++;
            String splitPostStart = "[" + labelPrefix + "split3]";
            splitVideoLabels += splitPostStart;
            trim_vid += splitPostStart + " trim=" + endSeconds + ":" + outputMedia.duration/1000000d + ", setpts=PTS-STARTPTS, setsar=" + outputMedia.sar +
                    ", setdar=" + outputMedia.dar + " [" + labelPrefix + "trim3]; ";
            afterStartStreams += "[" + labelPrefix + "trim3] ";

            if (audioMode >= 1) {
                numSplitsAudio++;
                splitAudioLabels += "[" + labelPrefix + "asplit3]";
                trim_aud += "[" + labelPrefix + "asplit3] atrim=" + endSeconds + ":" + outputMedia.duration/1000000d + ", asetpts=PTS-STARTPTS [" + labelPrefix + "atrim3]; ";
                afterStartStreamsAudio += "[" + labelPrefix + "atrim3] ";
            }
        }

        // split and asplit give two outputs by default, so the count is written only for three
        // segments, e.g. "=3".
        String splitCountString = (numSplits > 2)? String.valueOf("=" + numSplits) : "";
        String asplitAudioString = (numSplitsAudio > 2)? String.valueOf("=" + numSplitsAudio) : "";

        // only at the end, construct the final filter_graph for video
        String videoEffects = "";
        // Rotation of the main video is applied before the split, so every segment is already
        // turned. For quarter turns, the output size switches to the portrait dimensions.
        if (outputMedia.portAngle == 1) {
            videoEffects = "transpose=1";
            outputMedia.outWid = outputMedia.portWidth;
            outputMedia.outHt = outputMedia.portHeight;
        } else if (outputMedia.portAngle == 2) {
            videoEffects = "hflip, vflip";
        } else if (outputMedia.portAngle == 3) {
            videoEffects = "transpose=2";
            outputMedia.outWid = outputMedia.portWidth;
            outputMedia.outHt = outputMedia.portHeight;
        }

        // This case happens when the clip starts at 0 and runs to the end. With one segment, null
        // passes the stream through, and no split or concat is used.
        if (numSplits == 1) {
            if (outputMedia.portAngle != 0) { // no need to use a split node if only 1 split
                videoFilterGraph = "[0:v] " + videoEffects + " " + splitVideoLabels + "; "
                        + trim_vid + "[" + labelPrefix + "trim2] null [outfinv]; ";
            } else {
                videoFilterGraph = "[0:v] null " + splitVideoLabels + "; " + trim_vid + "[" + labelPrefix + "trim2] null [outfinv]; ";
            }
        } else {
            // concat takes the segments in label order: before, clip section, after.
            if (outputMedia.portAngle != 0) {
                videoFilterGraph = "[0:v] " + videoEffects + ", split" + splitCountString + " " + splitVideoLabels + "; "
                        + trim_vid + afterStartStreams + "concat=n=" + numSplits + ":v=1:a=0 [outfinv]; ";
            } else {
                videoFilterGraph = "[0:v] split" + splitCountString + " " + splitVideoLabels + "; "
                        + trim_vid + afterStartStreams + "concat=n=" + numSplits + ":v=1:a=0 [outfinv]; ";
            }
        }

        // A main video without audio gets a silent source of its full length, labelled adin, so
        // the audio graph still has an input.
        if (!outputMedia.hasAudio) {
            audioFilterGraph = "aevalsrc=0:d=" + outputMedia.duration/1000000d + " [adin]; [adin] ";
        } else {
            audioFilterGraph = "[0:a] ";
        }

        if (audioMode == 0)
            audioFilterGraph += "anull [a]; [outfinv] ";
        else if (audioMode == 1 || audioMode == 2) {
            // Checks the video segment count. When the video has one segment, the audio has only
            // asplit2 and passes through anull.
            if (numSplits == 1) {
                audioFilterGraph += "anull " + splitAudioLabels + "; " + trim_aud + "[" + labelPrefix + "atrim2] anull [a]; [outfinv] ";
            } else {
                // The audio string ends with [outfinv] as the input of whatever text follows it.
                audioFilterGraph += "asplit" + asplitAudioString + " " + splitAudioLabels + "; " + trim_aud + afterStartStreamsAudio + "concat=n=" + numSplitsAudio + ":v=0:a=1 [a]; [outfinv] ";
            }
        } else {
            audioFilterGraph += "anull [a]; [outfinv] ";
        }
    }

}
