package com.ixmetor.host;

import android.content.Context;

import com.ixmetor.androidstudio.nativesupport.FFmpegController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

/**
 * Stand-in for the native library MediaShop_2, FFmpegController part: ffmpegRun and ffprobeRun run
 * Debian's ffmpeg and ffprobe (/usr/bin) with the given arguments (argv[0] is the program name)
 * and block until the program ends. Every callback comes on the calling thread, as from the
 * library: ffmpeg's log lines go to gotMsgFromNative, its -progress output to
 * gotProgressFromNative as {"time": microseconds}, and its exit code to gotExitRequest, once (9
 * when cancelFFmpegRun stopped it). ffprobe's output goes to gotProbeMsgFromNative line by line,
 * and its exit code to gotProbeExitFromNative, once.
 */
@Implements(FFmpegController.class)
public class ShadowFFmpegController {
    private static final Runnable END = () -> { };
    private static final Object lock = new Object();
    private static Process running;
    private static boolean cancelled;

    @Implementation
    protected static int ffmpegRun(String[] command, Context context) {
        List<String> args = new ArrayList<>();
        args.add("/usr/bin/ffmpeg");
        // The library's ffmpeg read no terminal. Today's ffmpeg reads stdin for keys and asks there
        // before overwriting a file, which would block the job forever: -nostdin keeps it off.
        args.add("-nostdin");
        // Progress as key=value lines on stdout (out_time_us), in place of the stats line.
        args.add("-progress");
        args.add("pipe:1");
        args.add("-nostats");
        for (int i = 1; i < command.length; i++) {
            // Today's ffmpeg turns each input by its display matrix; the one the app was built for
            // did not, and the app adds its own transpose for MediaData.portAngle. -noautorotate
            // before each input keeps the rotation from being applied twice.
            if (command[i].equals("-i")) args.add("-noautorotate");
            // The library's ffmpeg was built with libopenh264, which the app names for H.264
            // (codec preference, 3gp/flv output); Debian's ffmpeg has no libopenh264 encoder but
            // has libx264, so the same H.264 encoding is asked of that one.
            boolean h264 = command[i].equals("libopenh264") && (command[i - 1].equals("-vcodec") || command[i - 1].equals("-c:v"));
            // A still image read by the movie source with loop=0 (loop for ever) never lets
            // today's ffmpeg end the graph once the main input has ended: it hangs at the first
            // frame, even under SIGTERM (the kaleidoscope mask). The library's ffmpeg ended with
            // the main input. Without the option the image is still repeated, by framesync, for
            // every frame of the main input, and the graph ends with it.
            String arg = command[i].replaceAll("(movie=[^,;:\\[]*\\.png):loop=0", "$1");
            // The library's ffmpeg read drawbox's thickness "max" as a filled box; today's ffmpeg
            // spells that "fill" and refuses "max" (the filled colour box).
            arg = arg.replaceAll("(drawbox=(?:'[^']*'|[^,;\\['])*?):t=max(?=[:,;\\[\\s]|$)", "$1:t=fill");
            // negate's first unnamed option was negate_alpha in the library's ffmpeg; today it is
            // components, which refuses "1" on yuv input (the Negate colour option).
            arg = arg.replaceAll("(?<!\\w)negate=([^:=,;\\[\\]\\s']+)(?=[:,;\\[\\]\\s]|$)", "negate=negate_alpha=$1");
            args.add(h264 ? "libx264" : arg);
        }
        int code = run(args, line -> {
            if (line.startsWith("out_time_us=")) {
                try {
                    long time = Long.parseLong(line.substring(12).trim());
                    FFmpegController.gotProgressFromNative("{\"time\": " + time + "}");
                } catch (NumberFormatException ignored) {
                    // "N/A" before the first frame
                }
            }
        }, FFmpegController::gotMsgFromNative);
        FFmpegController.gotExitRequest(code);
        return code;
    }

    @Implementation
    protected static int ffprobeRun(String[] command, Context context) {
        List<String> args = new ArrayList<>();
        args.add("/usr/bin/ffprobe");
        for (int i = 1; i < command.length; i++) args.add(command[i]);
        int code = run(args, line -> FFmpegController.gotProbeMsgFromNative(line + "\n"), line -> { });
        FFmpegController.gotProbeExitFromNative(code);
        return code;
    }

    @Implementation
    protected static void cancelFFmpegRun() {
        synchronized (lock) {
            if (running != null) {
                cancelled = true;
                running.destroyForcibly();
            }
        }
    }

    /** Runs the program, passing its stdout and stderr lines on the calling thread. */
    private static int run(List<String> args, Consumer<String> out, Consumer<String> err) {
        BlockingQueue<Runnable> lines = new LinkedBlockingQueue<>();
        Process process;
        synchronized (lock) {
            cancelled = false;
            try {
                process = new ProcessBuilder(args).start();
            } catch (IOException e) {
                err.accept(e.toString());
                return 1;
            }
            running = process;
        }
        pump(process.getInputStream(), out, lines);
        pump(process.getErrorStream(), err, lines);
        int code;
        try {
            for (int open = 2; open > 0; ) {
                Runnable line = lines.take();
                if (line == END) open--;
                else line.run();
            }
            code = process.waitFor();
        } catch (InterruptedException e) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            code = 1;
        }
        synchronized (lock) {
            running = null;
            return cancelled ? 9 : code;
        }
    }

    private static void pump(InputStream stream, Consumer<String> sink, BlockingQueue<Runnable> lines) {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    String text = line;
                    lines.add(() -> sink.accept(text));
                }
            } catch (IOException ignored) {
                // the process was stopped
            } finally {
                lines.add(END);
            }
        }, "ffmpeg-output");
        reader.setDaemon(true);
        reader.start();
    }
}
