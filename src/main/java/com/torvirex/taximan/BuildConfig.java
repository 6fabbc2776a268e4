package com.torvirex.taximan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.torvirex.taximan.app.test.ok";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "okdev";
  public static final int VERSION_CODE = 683;
  public static final String VERSION_NAME = "2.683 dev ok";
  public static final String DATE_FORMAT = "d MMMM HH:mm";
  // REST endpoint
  public static final String REST_ENDPOINT = "https://ws3-t.dispatch-one.example";
  // 1 Enable additional GUI features for power users
  public static final boolean EXTENDED_DASHBOARD_FEATURES = true;
  // 2 Use branding
  public static final boolean USE_BRANDING = false;
  // 3 Use region features
  public static final boolean REGION_FEATURES = false;
  // 4 Map extra features
  public static final boolean MAP_EXTRA_FEATURES = false;
  public static final boolean MAP_EXTRA_FEATURES_COLORCODING = false;
  public static final boolean MAP_ON_INITIAL_SCREEN_GEOCODING = true;
  public static final boolean MAP_ON_INITIAL_SCREEN_GEOCODING_GOOGLE = false;
  public static final boolean MAP_ON_INITIAL_SCREEN_GEOCODING_OSM = true;
  public static final String OSM_TILE_PROVIDER_URL = "";
  // Save password on login screen
  public static final boolean LOGIN_SCREEN_SAVE_PASSWORD = true;
  // Orderlist order taken only
  public static final boolean ORDERLIST_TAKEN_ONLY = true;
  public static final boolean PLOT_FEATURES = true;
  // Multimessage sync features
  public static final boolean MULTIMESSAGE_SYNC_FEATURES = false;
  // Help url
  public static final String HELP_URL = "http://m.cab-alpha.example/help";
  // 8 Audio message features
  public static final boolean AUDIO_MESSAGE_FEATURES = false;
  // 8 Direction picker
  public static final boolean DIRECTION_PICKER = false;
  // Scan receipt features
  public static final boolean SCAN_RECEIPT_FEATURES = true;
  // Scan receipt required
  public static final boolean SCAN_RECEIPT_REQUIRED = true;
  // Receipt image required
  public static final boolean RECEIPT_IMAGE_REQUIRED = false;
  // Mock locations check
  public static final boolean MOCK_LOCATIONS_CHECK = true;
  // Positioning debug
  public static final boolean POSITIONING_DEBUG = false;
  public static final String OSM_ROUTING_URL = "https://routing.dispatch-one.example/route/v1/driving/";
  public static final boolean PANICBTN_FEATURES = true;
  // Enable distance features
  public static final boolean ENABLE_DISTANCE = false;
  // Allow freetext messages
  public static final Boolean ALLOW_FREETEXT_MESSAGES = false;
  // Cancel button visible timeout in second
  public static final Integer CANCEL_BUTTON_VISIBLE_TIMEOUT = 0;
  // Start timer timeout in second
  public static final Integer INITIAL_TIMER_TIMEOUT = 10;
  // Cancel button visible timeout in order request input state
  public static final Integer INRQ_CANCEL_BUTTON_VISIBLE_TIMEOUT =
    CANCEL_BUTTON_VISIBLE_TIMEOUT;// Enable loop sound
  public static final boolean LOOP_SOUND = false;
  // new order sound play max time in ms
  public static final Long LOOP_SOUND_MAX_DURATION = 30000L;
  // 9 Localized build
  public static final boolean LOCALIZED_BUILD = true;
  // Language
  public static final String L18N_LANGUAGE = "bg";
  // Region
  public static final String L18N_REGION = "BG";
  // Timer timeout in s
  public static final Integer MAIN_TIMER_TIMEOUT = 30;
  // 10 Show message in inline order screen rather than in a sep. dialog
  public static final boolean INLINE_NEW_ORDER = false;
  public static final boolean DISABLE_INITIAL_ORDER_SCREEN = false;
  // 3 Use modified variant of maps initial screen
  public static final boolean MAP_ON_INITIAL_SCREEN_FEATURES = true;
  // Show on/ff switch in main menu
  public static final boolean ONOFF_SWITCH = true;
  // Disabled gps stops position update
  public static final boolean DISABLED_GPS_STOPS_LOCUPDATE = true;
  // The AD_URL to open
  public static final String AD_URL = "";
  // New permissions check
  public static final boolean NEW_PERMISSIONS_CHECK_FEATURES = true;
  // In - app payment features
  public static final boolean INAPP_PAYMENTS = true;
  // price required
  public static final boolean PRICE_REQUIRED = true;
  // price distance features
  public static final boolean PRICE_DISTANCE_FEATURES = true;
  // Minutes to arrive configuration
  public static final String MINUTES_TO_ARRIVE_CONFIG = "1,4,7,10,15";
  // Use watchdog
  public static final boolean ENABLE_WATCHDOG = true;
  // Track user agent at login
  public static final boolean TRACK_USER_AGENT_AT_LOGIN = false;
  // May read imei
  public static final boolean READ_IMEI_FEATURES = false;
  public static final String FILE_PROVIDER_AUTHORITY =
    "com.torvirex.taximan.app.test.ok.fileprovider";
  // Enable strict mode
  public static final boolean ENABLE_STRICT_MODE = false;
  // Appupdate via google play manager
  public static final boolean APPUPDATE_GOOGLEPLAY = false;
  // Transfer orders feature
  public static final boolean TRANSFER_FEATURES = false;
  // Use cron scheduler
  public static final boolean USE_CRON_SCHEDULER = false;
  public static final boolean VIDEOCHAT_FEATURES = false;
  public static final Integer PANICBTN_IMPL = 1;
}
