package com.ixmetor.host;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * A device's shared storage: one fixed folder for the whole test run, as on a phone, where
 * Robolectric would give every test a new one (the app keeps its folder paths in statics). It is
 * emptied after each test. One folder per JVM, so that parallel runs do not meet.
 */
@Implements(Environment.class)
public class ShadowDeviceStorage extends ShadowEnvironment {
    private static final File ROOT = new File(System.getProperty("java.io.tmpdir"),
            "ixmetor-device-" + ProcessHandle.current().pid());

    @Implementation
    protected static File getExternalStorageDirectory() {
        ROOT.mkdirs();
        return ROOT;
    }

    @Resetter
    public static void emptyStorage() {
        ShadowEnvironment.reset();
        if (!ROOT.exists()) {
            return;
        }
        try (Stream<Path> files = Files.walk(ROOT.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException ignore) {
        }
    }
}
