/*
 * Holds string constants for action names and state names sent as tracking values, plus the key
 * and two values for the first-launch environment.
 */
package com.calrorel.analytics.multitracker.events;

/**
 * This class is for actions, categories, and such.
 * Keys should be enumerated in the P class.
 */
public class H {
    public static final String DASHBOARD_LOADED_FROM_REMOTE_ACTION = "HitDashboardLoadedFromRemoteAction";

    public static final String FEATURED_LIST_ADDED_ACTION = "HitFeaturedListAddedAction";

    public static final String FIRST_LAUNCH_ENVIRONMENT_ACTION = "FirstLaunchEnvironmentAction";

    public static final String FIRST_LAUNCH_ENVIRONMENT_KEY = "FirstLaunchEnvironment";
    public static final String FIRST_LAUNCH_ENVIRONMENT_DEVELOPMENT = "Development";
    public static final String FIRST_LAUNCH_ENVIRONMENT_PRODUCTION = "Production";

    /**
     * This value is upper case, unlike "Catalog" in P.LAUNCHER_SECTION_CATALOG, so an exact string
     * comparison between the two does not match.
     */
    public static final String STATE_CATALOG = "CATALOG";

    public static final String STATE_DASHBOARD = "Dashboard";

    public static final String STATE_LOCKSCREEN = "Lockscreen";
}
