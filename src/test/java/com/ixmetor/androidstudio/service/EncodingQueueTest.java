/*
 * Queues encoding jobs through FFmpegJobQueue's static methods while the app's ongoing-task list
 * is open. It waits for the services to finish, then checks the encoded file, the task's list row
 * and the notifications. Input clips are made by the host's ffmpeg and measured with
 * NativeMediaTest.measure. A job's row is found by the clip's fName, which the row shows as its
 * title.
 */
package com.ixmetor.androidstudio.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixmetor.androidstudio.R;
import com.ixmetor.androidstudio.audioprocessing.FFmpegJobQueue;
import com.ixmetor.androidstudio.data.MediaData;
import com.ixmetor.androidstudio.data.TaskOptions;
import com.ixmetor.host.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.ixmetor.androidstudio.nativesupport.NativeMediaTest.measure;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EncodingQueueTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 160x120 clip with a tone, made by ffmpeg and measured by the app's extractMetadata. */
    private MediaData clip(String name, int seconds) throws Exception {
        File file = new File(tmp.getRoot(), name);
        // The tone has the same length as the picture, so the clip lasts the given number of
        // seconds.
        assertEquals(0, new ProcessBuilder("ffmpeg", "-v", "error", "-nostdin", "-f", "lavfi", "-i",
                "testsrc=size=160x120:rate=25:duration=" + seconds, "-f", "lavfi", "-i", "sine=duration=" + seconds,
                "-c:v", "mpeg4", "-c:a", "aac", file.getPath()).inheritIO().start().waitFor());
        MediaData md = measure(file);
        md.editOpt = "_job";
        md.prNAme = name;
        return md;
    }

    /** The app with its ongoing-tasks list opened from the drawer. */
    private static ListView openJobList() {
        // a new process has no finished tasks; the static list still holds earlier tests' ones
        FFmpegJobQueue.getDoneTasks().clear();
        Activity main = AppHost.launch(true);
        ListView drawer = main.findViewById(R.id.left_drawer);
        // Drawer row 1 opens the task list; idle lets its views be laid out before the ListView is
        // returned.
        drawer.performItemClick(drawer.getChildAt(1), 1, 0);
        AppHost.idle();
        return main.findViewById(R.id.jobList);
    }

    private static View row(ListView jobs, String title) {
        // Only the rows currently laid out are searched; null means no row with that title is
        // shown.
        for (int i = 0; i < jobs.getChildCount(); i++) {
            View row = jobs.getChildAt(i);
            if (((TextView) row.findViewById(R.id.title_text)).getText().toString().equals(title)) return row;
        }
        return null;
    }

    @Test
    public void queuedJobIsEncodedAndListedFinished() throws Exception {
        ListView jobs = openJobList();
        MediaData md = clip("clip1.mp4", 1);
        // 3gp asks for libopenh264
        FFmpegJobQueue.addTranscodeJobs(new ArrayList<>(Arrays.asList(md)), "160:120", "3gp", 1, true);
        // Waits for the services to finish, up to 60000, and fails if they did not.
        assertTrue(AppHost.awaitServices(60000));

        List<TaskOptions> done = FFmpegJobQueue.getDoneTasks();
        // The done list was cleared when the task list was opened, so its last entry is this job.
        TaskOptions task = done.get(done.size() - 1);
        MediaData out = measure(new File(task.outputFile));
        assertEquals("h264", out.vCodec);
        assertEquals(1e6, out.duration, 1e5);
        View row = row(jobs, md.fName);
        assertEquals(task.description, ((TextView) row.findViewById(R.id.process_text)).getText().toString());
        // A finished row shows the task's description and hides its progress bar.
        assertEquals(View.GONE, row.findViewById(R.id.prgBar).getVisibility());
        // the ongoing notification is gone, a finished one names the clip
        NotificationManager nm = (NotificationManager) jobs.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // shadowOf lists the notifications still posted, so a count of exactly one leaves room for
        // the finished one only.
        assertEquals(1, posted.size());
        assertEquals(md.fName, posted.get(0).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void cancelButtonStopsRunningJob() throws Exception {
        ListView jobs = openJobList();
        MediaData md = clip("clip2.mp4", 2);
        // realtime: the job takes the clip's length, long enough to watch and cancel it
        FFmpegJobQueue.addOutputJob(md, new ArrayList<>(Arrays.asList("-vf", "realtime")));
        // the row's bar follows the running job
        int progress = 0;
        // Polls for up to 20 s, idling the main looper so the row can update, until the bar shows
        // non-zero progress or time runs out.
        for (long end = System.currentTimeMillis() + 20000; progress == 0 && System.currentTimeMillis() < end; ) {
            AppHost.idle();
            Thread.sleep(20);
            View row = row(jobs, md.fName);
            progress = row == null ? 0 : ((ProgressBar) row.findViewById(R.id.prgBar)).getProgress();
        }
        // Progress strictly between 0 and 100 shows the job was caught while running.
        assertTrue(progress > 0 && progress < 100);
        // The task is read before cancelling because its output path is checked after the job
        // ends.
        TaskOptions task = FFmpegJobQueue.getTasks().get(0);

        row(jobs, md.fName).findViewById(R.id.cancelBut).performClick();
        // After the cancel click, the services must stop within 20000.
        assertTrue(AppHost.awaitServices(20000));

        assertEquals(jobs.getContext().getString(R.string.cancelledByUser),
                ((TextView) row(jobs, md.fName).findViewById(R.id.process_text)).getText().toString());
        // The cancelled row shows the cancelledByUser text, and no output file is left at the
        // task's path.
        assertFalse(new File(task.outputFile).exists());
    }
}
