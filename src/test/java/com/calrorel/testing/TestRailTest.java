/*
 * Builds a TestRail.Run against a local TestRailServer, submits it, and reads the stored run back
 * over HTTP to check what submit sent. The checks cover the title, the project id, the case ids in
 * the order they were added, and one result per case. The server is stopped in finally, so it is
 * released even when an assertion fails.
 */
package com.calrorel.testing;

import com.calrorel.net.http.HttpTask;
import com.google.gson.JsonObject;

import testrail.server.TestRailServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** A run is opened on the TestRail stand-in and its case results reported to it. */
@RunWith(RobolectricTestRunner.class)
public class TestRailTest {

    @Test
    public void submitOpensARunAndReportsEachCase() throws Exception {
        TestRailServer server = new TestRailServer();
        try {
            // With 7 as the project id and false as the third setProject argument, the stored run
            // is expected to carry project_id 7 and no assignedto_id. Cases can be added either as
            // id, status and comment or as a Case object.
            new TestRail.Run().setService(server.url(), "qa@home.example:secret").setProject(7, 2, false).setTitle("Sign-in")
                    .addCase(101, TestRail.Case.STATUSID_PASSED, "signed in")
                    .addCase(new TestRail.Case(102, TestRail.Case.STATUSID_FAILED))
                    .submit();
            HttpTask.HttpRequestBase get = HttpTask.createGet(server.url() + "get_run/1");
            get.addHeader("Authorization", "Basic cWE=");
            JsonObject run = HttpTask.getContentsAsJson(HttpTask.executeSync(get), JsonObject.class);
            assertEquals("Sign-in", run.get("name").getAsString());
            assertEquals(7, run.get("project_id").getAsInt());
            assertFalse(run.has("assignedto_id"));
            assertEquals("[101,102]", run.get("case_ids").toString());
            // STATUSID_PASSED and STATUSID_FAILED are sent as 1 and 5. Case 102, added without a
            // comment, is reported with an empty comment.
            assertEquals("[{\"case_id\":101,\"status_id\":1,\"comment\":\"signed in\"},{\"case_id\":102,\"status_id\":5,\"comment\":\"\"}]",
                    run.get("results").toString());
        } finally {
            server.stop();
        }
    }
}
