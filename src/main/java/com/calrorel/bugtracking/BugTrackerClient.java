/*
 * Operations each reporting backend implements: messages with custom data, exceptions,
 * breadcrumbs, and start and stop.
 */
package com.calrorel.bugtracking;

import java.util.HashMap;

public interface BugTrackerClient {
    
    void logMessage(String message, HashMap<String, Object> customData);

    void logException(Exception ex);

    void clearBreadcrumbs();

    void leaveBreadcrumb(String breadcrumb);

    void start();

    void stop();
}
