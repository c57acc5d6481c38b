/*
 * Forwards each call to every BugTrackerClient in the list given to setClients, in list order.
 * start and stop use mDidStart so that a repeated call does nothing until the opposite one runs,
 * and both do nothing when no clients are set. Breadcrumbs are numbered from a counter kept across
 * calls. The path-setting methods clear every client's breadcrumbs before leaving new ones. Calls
 * made before setClients are dropped, not queued.
 */
package com.calrorel.bugtracking;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BugTrackerManager {
	private List<BugTrackerClient> mBugTrackerClients;
	/**
	 * Maps a path to its breadcrumb list. Entries are never removed, so setBreadcrumbs replays
	 * every path stored so far, not only the latest one.
	 */
	private Map<String, List<String>> mBreadcrumbPathBreadcrumbs = new HashMap<>();
	/**
	 * Never reset, so numbering keeps rising across clears: after crumbs #0, #1 and #2 the next
	 * one is #3.
	 */
	private int mBreadcrumbSequenceNumber = 0; // new breadcrumbs also get a sequence number.
	private boolean mDidStart = false;
	private Context mContext = null;
	
	public BugTrackerManager(Context context) {
		mContext = context;
	}
	
	public void setClients(List<BugTrackerClient> bugTrackerClients) {
		mBugTrackerClients = bugTrackerClients;
	}
	
	public void start() {
		if (mBugTrackerClients == null || mBugTrackerClients.isEmpty()) {
			return;
		}
		if (mDidStart) {
			return;
		}
		for (BugTrackerClient bugTrackerClient : mBugTrackerClients) {
			bugTrackerClient.start();
		}
		mDidStart = true;
	}
	
	public void stop() {
		if (mBugTrackerClients == null || mBugTrackerClients.isEmpty()) {
			return;
		}
		if (!mDidStart) {
			return;
		}
		for (BugTrackerClient bugTrackerClient : mBugTrackerClients) {
			bugTrackerClient.stop();
		}
		mDidStart = false;
	}
	
	/* Breadcrumbs Methods */
	public void setActiveBreadcrumbPath(String breadcrumbPath) {
		clearBreadcrumbs();
		leaveBreadcrumb(breadcrumbPath);
	}
	
	public void setBreadcrumbs(List<String> breadcrumbs, String path) {
		clearBreadcrumbs();
		mBreadcrumbPathBreadcrumbs.put(path, breadcrumbs);
		// Because the map keeps older paths, each call re-sends all of them. With path A holding
		// [x], a call with ([y], B) sends both "A : x" and "B : y" as numbered crumbs, in HashMap
		// iteration order.
		for (Map.Entry<String, List<String>> entry : mBreadcrumbPathBreadcrumbs.entrySet()) {
			for (String breadcrumb : entry.getValue()) {
				leaveBreadcrumb(entry.getKey() + " : " + breadcrumb);
			}
		}
	}
	
	/* ----------- Utilities -----------*/
	public void logMessage(String message) {
		logMessage(message, null);
	}
	
	public void logMessage(String message, HashMap<String, Object> customData) {
		if (customData == null) {
			customData = new HashMap<String, Object>();
		}
		if (mBugTrackerClients == null) {
			return;
		}
		for (BugTrackerClient bugTrackerClient : mBugTrackerClients) {
			bugTrackerClient.logMessage(message, customData);
		}
	}

	public void logException(Exception handledException) {
		if (mBugTrackerClients == null) {
			return;
		}
		for (BugTrackerClient bugTrackerClient : mBugTrackerClients) {
			bugTrackerClient.logException(handledException);
		}
	}
	
	/**
	 * \brief Clear breadcrumbs on all clients.
	 */
	public void clearBreadcrumbs() {
		if (mBugTrackerClients == null) {
			return;
		}
		for (BugTrackerClient bugTrackerClient : mBugTrackerClients) {
			bugTrackerClient.clearBreadcrumbs();
		}
	}
	
	/**
	 * \brief Leave a crumb, prefixed with a sequence number.
	 * 
	 * @param breadcrumb
	 */
	public void leaveBreadcrumb(String breadcrumb) {
		if (mBugTrackerClients == null) {
			return;
		}
		// For example, counter 4 and "Login" give "#4 Login". The counter only advances when
		// clients are set, because the early return comes first.
		String numberedBreadcrumb = "#" + mBreadcrumbSequenceNumber++ + " " + breadcrumb;
		for (BugTrackerClient bugTrackerClient : mBugTrackerClients) {
			bugTrackerClient.leaveBreadcrumb(numberedBreadcrumb);
		}
	}
}
