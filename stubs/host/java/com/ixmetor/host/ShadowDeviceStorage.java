package com.ixmetor.host;

import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * A device's shared storage: one fixed folder for the whole test run, as on a phone, where
 * Robolectric would give every test a new one (the app keeps its folder paths in statics). One
 * folder per JVM, so that parallel runs do not meet. Surefire runs {@link Cleaner} before each
 * test, which empties it (Robolectric calls no resetter of a shadow listed in its config).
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

    /**
     * Empties the device storage before each test.
     */
    public static class Cleaner extends RunListener {
        @Override
        public void testStarted(Description description) {
            emptyStorage();
        }
    }

    static void emptyStorage() {
        if (!ROOT.exists()) {
            return;
        }
        try (Stream<Path> files = Files.walk(ROOT.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException ignore) {
        }
    }
}
