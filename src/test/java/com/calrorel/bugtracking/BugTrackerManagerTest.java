/*
 * Checks that BugTrackerManager forwards calls only to clients that were set and started, starts
 * each client once, and turns a breadcrumb list into numbered crumbs under a path. The client
 * records every call as a string, so the final list gives the exact order.
 */
package com.calrorel.bugtracking;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BugTrackerManagerTest {

    @Test
    public void clientsStartOnceAndGetMessagesAndPathBreadcrumbs() {
        List<String> calls = new ArrayList<>();
        BugTrackerClient client = new BugTrackerClient() {
            public void logMessage(String message, HashMap<String, Object> customData) { calls.add("message " + message + customData); }
            public void logException(Exception ex) { calls.add("exception " + ex.getMessage()); }
            public void clearBreadcrumbs() { calls.add("clear"); }
            public void leaveBreadcrumb(String breadcrumb) { calls.add("crumb " + breadcrumb); }
            public void start() { calls.add("start"); }
            public void stop() { calls.add("stop"); }
        };
        BugTrackerManager manager = new BugTrackerManager(RuntimeEnvironment.getApplication());
        // These three calls come before any client is set, and the expected list shows that none
        // of them reach the client later.
        manager.logMessage("before clients");
        manager.logException(new Exception("before clients"));
        manager.setActiveBreadcrumbPath("before clients");
        manager.setClients(Collections.singletonList(client));
        manager.start();
        // The second start adds no further "start" entry, so repeated starts must not restart
        // clients.
        manager.start();
        manager.logMessage("signed in");
        manager.setBreadcrumbs(Arrays.asList("login"), "main");
        manager.stop();
        // The empty custom data map prints as "{}", and setBreadcrumbs first clears, then leaves
        // "#0 main : login" for index 0 of the list under the path "main".
        assertEquals(Arrays.asList("start", "message signed in{}", "clear", "crumb #0 main : login", "stop"), calls);
    }
}
