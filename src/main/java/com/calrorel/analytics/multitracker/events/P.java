/*
 * Holds the parameter keys, and their allowed string values, that callers put into tracking params
 * maps, grouped into the APPIA_ group, device settings, environment, item events and types,
 * launcher sections, widgets and folders. The keys are plain strings in the same map as raw caller
 * keys, so a raw key equal to one of these values fills the same slot.
 */
package com.calrorel.analytics.multitracker.events;

/**
 * This class is for parameters, and keys for parameters.
 * Actions/categories should be enumerated in the H class.
 */
public class P {
    /**
     * This constant is an action name even though it sits among the keys; the APPIA_ constants
     * after it are the param keys and trigger-type values that go with it.
     */
    public static final String APPIA_ACTION = "AppiaAdvertismentAction";

    public static final String APPIA_APP_ID = "appId";

    public static final String APPIA_BID_RATE = "bidRate";

    /**
     * APPIA_TRIGGER_TYPE is the key, and the two constants after it are its values.
     */
    public static final String APPIA_TRIGGER_TYPE = "triggerType";
    public static final String APPIA_TRIGGER_TYPE_APPLICATION = "Application";
    public static final String APPIA_TRIGGER_TYPE_WIDGET = "Widget";

    public static final String APPIA_CAMPAIGN_DISPLAY_ORDER = "campaignDisplayOrder";

    public static final String APPIA_CAMPAIGN_TYPE_ID = "campaignTypeId";

    public static final String APPIA_CATEGORY_NAME = "categoryName";

    public static final String APPIA_IS_RANDOM_PICK = "isRandomPick";

    public static final String APPIA_CLICK_PROXY_URL = "clickProxyURL";

    public static final String APPIA_NUMBER_OF_RATINGS = "numberOfRatings";

    public static final String APPIA_PRODUCT_ID = "productId";

    public static final String APPIA_PRODUCT_NAME = "productName";

    public static final String APPIA_PRODUCT_THUMBNAIL = "productThumbnail";

    public static final String APPIA_RATING = "rating";

    /**
     * Device locale to report to analytics as a parameter
     */
    public static final String DEVICE_LOCALE = "DeviceLocale";

    /**
     * Device location string
     */
    public static final String DEVICE_LOCATION = "DeviceLocation";

    // Device Settings
    public static final String DEVICE_ORIENTATION_KEY = "DeviceOrientation";
    /**
     * ActionBuilder.addTimeParams writes these two keys: epoch milliseconds as a decimal string,
     * and the zone offset such as +05:30.
     */
    public static final String DEVICE_TIME = "DeviceTime";
    public static final String DEVICE_TIMEZONE = "DeviceTimeZone";

    /**
     * The key is followed by its two values. The values equal
     * H.FIRST_LAUNCH_ENVIRONMENT_DEVELOPMENT and H.FIRST_LAUNCH_ENVIRONMENT_PRODUCTION, but the
     * key differs from H.FIRST_LAUNCH_ENVIRONMENT_KEY.
     */
    public static final String ENVIRONMENT_KEY = "Environment";
    public static final String ENVIRONMENT_DEVELOPMENT = "Development";
    public static final String ENVIRONMENT_PRODUCTION = "Production";

    public static final String GRID_WH = "GridWH";

    public static final String ITEM_ACTION = "ItemAction";

    /**
     * ITEM_EVENT_KEY is the key and the nine constants after it are its values.
     * ITEM_EVENT_CATEGORY_KEY at the end is a separate key, not a value.
     */
    public static final String ITEM_EVENT_KEY = "ItemEvent";
    public static final String ITEM_EVENT_LAUNCHED = "Launched";
    public static final String ITEM_EVENT_CLICK = "Click";
    public static final String ITEM_EVENT_CREATED = "Created";
    public static final String ITEM_EVENT_PLACED = "Placed";
    public static final String ITEM_EVENT_APPROVED = "Approved";
    public static final String ITEM_EVENT_UNAPPROVED = "Unapproved";
    public static final String ITEM_EVENT_REMOVED = "Removed";
    public static final String ITEM_EVENT_INSTALLED = "Installed";
    public static final String ITEM_EVENT_UNINSTALLED = "Uninstalled";
    public static final String ITEM_EVENT_CATEGORY_KEY = "Category";

    /**
     * A constant representing the "Page" key.
     * This represents the page number.
     */
    public static final String PAGE = "Page";

    /**
     * A constant representing the "Package" key.
     * This represents the package the event is associated with.
     */
    public static final String PACKAGE = "Package";

    /**
     * A constant representing the "PositionXY" key.
     * This is designed to track widget/folder positions.
     */
    public static final String POSITION_XY = "PositionXY";

    /**
     * A constant representing any package linked.
     * eg. installs, folder contents, uninstalls, custom names
     */
    public static final String SOURCE_PACKAGE = "SourcePackage";

    /**
     * Launcher package to send
     */
    public static final String LAUNCHER_PACKAGE = "LauncherPackage";
    /**
     * Launcher section to send
     */
    public static final String LAUNCHER_SECTION = "LauncherSection";
    // Launcher section values
    public static final String LAUNCHER_SECTION_DASHBOARD = "Dashboard";
    public static final String LAUNCHER_SECTION_TRAY = "Tray";
    public static final String LAUNCHER_SECTION_CATALOG = "Catalog";

    /**
     * Content type to send.
     */
    public static final String ITEM_TYPE = "ItemType";
    // Different event types can be sent.
    public static final String ITEM_TYPE_APPLICATION = "Application";
    /**
     * Item-type values share strings with other groups: "Application" and "Widget" are also
     * APPIA_TRIGGER_TYPE values, so only the key tells them apart.
     */
    public static final String ITEM_TYPE_WIDGET = "Widget";
    public static final String ITEM_TYPE_SHORTCUT = "Shortcut";
    public static final String ITEM_TYPE_FOLDER = "Folder";


    /**
     * Widget type to send.  Determines if it was native or web
     */
    public static final String WIDGET_TYPE = "WidgetType";
    // types to send
    public static final String WIDGET_TYPE_NATIVE = "Native";
    public static final String WIDGET_TYPE_WEB = "Web";


    public static final String WEB_WIDGET_ACTION = "WebWidgetAction";
    public static final String WIDGET_BASE_URL = "WidgetBaseURL";
    public static final String WIDGET_WEB_VERSION = "WebWidgetVersion";
    public static final String WIDGET_COMMON_LIBRARY_VERSION = "WidgetCatalogCommonLibraryVersion";

    public static final String WIDGET_CATALOG_RETRIEVED = "WidgetCatalogRetrieved";

    /**
     * These are two separate keys with numeric suffixes, so two package values can sit in one
     * params map without one overwriting the other.
     */
    public static final String FOLDER_CREATED_APP_PACKAGE_1 = "FolderCreatedAppPackage1";
    public static final String FOLDER_CREATED_APP_PACKAGE_2 = "FolderCreatedAppPackage2";
}
