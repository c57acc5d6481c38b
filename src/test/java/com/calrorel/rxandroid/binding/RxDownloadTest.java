/*
 * Downloads the channel-entitlements endpoint served by CloudIdServer into the app's files
 * directory through RxDownload. It then checks the saved body, the progress statuses reported
 * along the way, and the error produced when the owner is unknown.
 */
package com.calrorel.rxandroid.binding;

import android.net.Uri;

import cloudid.server.CloudIdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RxDownloadTest {

    private static final String CHANNELS = "https://idp.cloudid.example/mediation/3/entitlements/owners/100877/channel";

    @Test
    public void downloadCopiesTheBodyAndReportsProgressOrTheHttpError() throws Exception {
        // start creates the server only on the first call in a process; later calls find it
        // already registered and do nothing.
        CloudIdServer.start();
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "channels.json");
        List<RxDownload.DownloadStatus> statuses = RxDownload.download(Uri.parse(CHANNELS), file, true).toList().blockingGet();
        String body = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        assertEquals("{\"response\":{\"entitlements\":{\"stations\":[\"PBS\"]}}}", body);
        RxDownload.DownloadStatus last = statuses.get(statuses.size() - 1);
        assertEquals(body.length(), last.totalBytes);
        // The first status is expected to report totalBytes as -1, and the second to carry the
        // mime type, which the server sets to application/json on every reply.
        assertEquals(-1, statuses.get(0).totalBytes);
        assertEquals("application/json", statuses.get(1).mimeType);

        // An owner id missing from the users file makes the server answer 404. ignoreElements
        // turns the download into a Completable, whose blockingGet returns the error rather than
        // throwing it, and the message must begin with that status.
        Throwable error = RxDownload.download(Uri.parse(CHANNELS.replace("100877", "nobody")), file, true).ignoreElements().blockingGet();
        assertTrue(error.getMessage(), error.getMessage().startsWith("404:"));
    }
}
