package com.ixmetor.host;

import com.ixmetor.androidstudio.nativesupport.MediaDataExtractor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the native library MediaShop_2, MediaDataExtractor part: naInit measures the file
 * with Debian's ffprobe and returns the JSON that MediaData.setData reads: its "mediaStudio"
 * marker, duration in microseconds, frame rate in hundredths of a frame per second, bit rates in
 * kbit/s, the stored (unturned) width and height, SAR and DAR as "a/b", codec names, stream flags,
 * and the quarter turns ffmpeg's autorotate would apply (portangle, portrait when 1 or 3). A file
 * ffprobe cannot read, or one with neither video nor audio, gives an empty string, which setData
 * leaves with no streams.
 */
@Implements(MediaDataExtractor.class)
public class ShadowMediaDataExtractor {

    @Implementation
    protected static String naInit(String videoPath) {
        try {
            Process process = new ProcessBuilder("/usr/bin/ffprobe", "-v", "error", "-print_format", "json",
                    "-show_streams", "-show_format", videoPath).redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) return "";
            JSONObject probe = new JSONObject(text);
            JSONObject format = probe.getJSONObject("format");
            JSONArray streams = probe.optJSONArray("streams");
            JSONObject video = null, audio = null;
            for (int i = 0; streams != null && i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                String type = stream.optString("codec_type");
                JSONObject disposition = stream.optJSONObject("disposition");
                // a cover picture in an audio file is no video
                boolean picture = disposition != null && disposition.optInt("attached_pic") == 1;
                if (video == null && type.equals("video") && !picture) video = stream;
                if (audio == null && type.equals("audio")) audio = stream;
            }
            if (video == null && audio == null) return "";

            JSONObject data = new JSONObject();
            data.put("mediaStudio", true);
            data.put("duration", Math.round(format.optDouble("duration", 0) * 1e6));
            data.put("bitrate", format.optLong("bit_rate") / 1000);
            data.put("containvideo", video != null);
            data.put("containaudio", audio != null);
            data.put("audiorate", audio == null ? 0 : audio.optLong("bit_rate") / 1000);
            data.put("audiocodec", audio == null ? "" : audio.optString("codec_name"));
            if (video == null) video = new JSONObject();
            int width = video.optInt("width"), height = video.optInt("height");
            long rate = hundredths(video.optString("avg_frame_rate"));
            data.put("framerate", rate > 0 ? rate : hundredths(video.optString("r_frame_rate")));
            data.put("videorate", video.optLong("bit_rate") / 1000);
            data.put("videocodec", video.optString("codec_name"));
            data.put("width", width);
            data.put("height", height);
            // ffprobe leaves out an unknown SAR; ffmpeg takes that as square pixels
            String sar = video.optString("sample_aspect_ratio", width > 0 ? "1:1" : "");
            String dar = video.optString("display_aspect_ratio", width > 0 ? width / gcd(width, height) + ":" + height / gcd(width, height) : "");
            data.put("sar", sar.replace(':', '/'));
            data.put("dar", dar.replace(':', '/'));
            // ffprobe's rotation is counter-clockwise; portangle counts clockwise quarter turns
            double rotation = 0;
            JSONArray sideData = video.optJSONArray("side_data_list");
            for (int i = 0; sideData != null && i < sideData.length(); i++) {
                rotation = sideData.getJSONObject(i).optDouble("rotation", rotation);
            }
            int angle = Math.floorMod(Math.round((float) (-rotation / 90)), 4);
            data.put("portangle", angle);
            data.put("portrait", angle % 2 == 1);
            return data.toString();
        } catch (IOException | JSONException e) {
            return "";
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        }
    }

    private static long hundredths(String fraction) {
        String[] parts = fraction.split("/");
        if (parts.length != 2) return 0;
        long den = Long.parseLong(parts[1]);
        return den == 0 ? 0 : Math.round(Long.parseLong(parts[0]) * 100.0 / den);
    }

    private static int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }
}
