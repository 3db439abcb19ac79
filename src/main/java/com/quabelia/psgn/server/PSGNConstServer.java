/*
 * Holds the shared constants the client uses to reach its servers and keep local state: host base
 * URLs, endpoint paths, preference file names and keys, JSON tag names for scripts and assets,
 * billing parameter names and icon image paths. A caller builds a request URL by joining a host
 * and a path, then appends its query string. The enums name data types, function kinds and the
 * actions that PSGNDialog reports by their name() strings. Every field is public static and not
 * final, so any code can reassign one at runtime, and every later reader then sees the new value.
 */
package com.quabelia.psgn.server;

public class PSGNConstServer {

    // /// Server related
	public static String DVS_HOST				= "https://dvs.game-network.example/";
	public static String HSS_HOST				= "https://hss.game-network.example/";
	public static String LES_HOST				= "https://les.game-network.example/";
	
	public static String EXES_HOST = "https://exes.game-network.example/";
	
	/**
	 * Every path ends with "?", so the caller can append "key=value&key=value" straight after it
	 * without adding a separator.
	 */
	public static String PUSH_REGISTER = "pushRegister.php?";
    public static String PUSH_UNREGISTER = "pushUnregister.php?";
    public static String INSTALL_URL = "inst.php?";
    public static String OPEN_URL = "check.php?";
    public static String CONFIG_URL = "getScript.php?";
    public static String TRACK_URL = "track.php?";
    
    /**
     * Social, profile, notification and score endpoints follow the same trailing "?" convention as
     * the paths above.
     */
    public static String FRIENDS_URL 					= "processFriends.php?";
    public static String GET_ITEM 						= "getItem.php?";
    public static String GAMES_URL 						= "getGames.php?";
    public static String MY_PLAY_URL 					= "myplay.php?";
    public static String CREDIT_TRANSACTIONS 			= "getCreditTransactions.php?";
    public static String NOTIFICATIONS_URL 				= "getNotifications.php?";
    public static String REMOVE_NOTIFICATION_URL 		= "removeNotification.php?";
    public static String UPDATE_LEADERBOARD_URL 		= "updateLeaderboard.php?";
    public static String UPDATE_ACHIEVEMENT_URL 		= "updateAchievement.php?";
    public static String GET_PROFILE_URL 				= "getFullProfile.php?";
    public static String UPDATE_SETTINGS_URL 			= "updateSettings.php?";
    public static String GET_FRIEND_PROFILE_URL 		= "getFriendProfile.php?";
    public static String INVITE_FRIEND_URL 				= "inviteFriend.php?";
    public static String REQUEST_FRIEND_URL 			= "requestFriend.php?";
    public static String ACCEPT_FRIEND_REQUEST 			= "acceptFriend.php?";
    public static String REMOVE_FRIEND 					= "removeFriend.php?";
    
    public static String GET_REMOTE_GAME_PROFILE 		= "getGameProfile.php?";
    public static String UPLOAD_REMOTE_GAME_PROFILE 	= "uploadGameProfile.php?";
    
    public static String GET_AVAILABLE_EXPANSIONS		= "getAvailableExpansions.php?";
	public static String GET_EXPANSION					= "getExpansion.php?";
	
	public static String GET_SUBSCRIPTIONS				= "getPlayerSubscription.php?";
	
    public static String DEFAULT_APP_ID = "YOUR_APP_ID";
    /**
     * Key names for the HashMap of values that travels with an action, such as the callback names
     * onSuccess and onFail and the player guid.
     */
    public static String HASH_VALUES_SESSION_KEY = "ACTION_SESSION_KEY";
    public static String HASH_VALUES_JSCRIPT_ACTION_VALUES  = "JSCRIPT_VALUES";
    public static String HASH_VALUES_ON_SUCCESS = "onSuccess";
    public static String HASH_VALUES_ON_FAIL = "onFail";
    public static String HASH_VALUES_MESSAGE = "message";
    public static String HASH_VALUES_ACTION_OBJECT = "gx_action_object";
    public static String HASH_VALUES_PLAYER_GUID = "guid";
    /**
     * Tags for the kinds of data requested from or returned by the services.
     */
    public enum PSGNDataTypes {
        PSGN_PLAYER,
        PSGN_FRIENDS,
        PSGN_GUID,
        PSGN_GET_AVAILABLE_EXPANSIONS,
        PSGN_GET_EXPANSION,
        PSGN_GET_SUBSCRIPTIONS
    }
    public static int SERVICE_RETRY_TIME = 300000;


    /**
     * Actions are sent by name(), as PSGNDialog does with PSGN_PURCHASE_CANCEL and
     * PSGN_DIALOG_CLOSED. Renaming a constant therefore changes the string that the receiving code
     * compares against.
     */
    public enum PSGNActions {
        PSGN_DASHBOARD, PSGN_DASHBOARD_FRIENDS, PSGN_DASHBOARD_PROFILE,
        PSGN_DASHBOARD_GAMES, PSGN_DASHBOARD_NOTIFICATIONS,
        PSGN_DASHBOARD_MYPLAY, PSGN_DASHBOARD_EARN, PSGN_DASHBOARD_CREDITS,
        PSGN_PLAY, PSGN_LOGIN,
        PSGN_ADD_LEADERBOARD_SCORE, PSGN_ADD_ACHIEVEMENT, PSGN_SHOW_ICON,
        PSGN_HIDE_ICON, PSGN_SEND_BACK, PSGN_OPEN_BROWSER, PSGN_FACEBOOK_LOGIN,
        PSGN_FACEBOOK_LOGOUT, PSGN_FACEBOOK_MASS_INVITE,
        PSGN_FACEBOOK_INVITE_ONE, PSGN_FACEBOOK_UPDATE_STREAM,
        PSGN_FACEBOOK_UPDATE_GRAPH, PSGN_UPDATE_FACEBOOK,
        PSGN_FACEBOOK_AUTHORIZE_CALLBACK, PSGN_RESTORE_PURCHASES,
        PSGN_PURCHASE, PSGN_PURCHASE_COMPLETE, PSGN_PURCHASE_FAIL,
        PSGN_PURCHASE_CANCEL, PSGN_PURCHASE_RESTORED,
        PSGN_REGISTER_NOTIFICATION, PSGN_UNREGISTER_NOTIFICATION,
        PSGN_HANDLE_NOTIFICATION, PSGN_USER_UPDATED, PSGN_DIALOG_OPENED, PSGN_DIALOG_CLOSED
    }

    /**
     * Kinds of function call that a script entry can name.
     */
    public enum ActionTypes {
        FUNCTION, STATIC_FUNCTION
    }

    /**
     * The preference file that holds the downloaded configuration, plus the keys for its stored
     * value and the time of the last check.
     */
    public static String CONFIG_PREFS = "com.quabelia.psgn.Config";
    public static String LAST_CONFIG_CHECK = "last_config_check";
    public static String CONFIG_SETTINGS = "MP_CONFIG";

    /**
     * Field names read from each entry of the script JSON: its type, the class and method to call,
     * whether a proxy is needed, its values, a response id and its rules.
     */
    public static String SCRIPT_TAG = "script";
    public static String SCRIPT_ACTION_TYPE = "type";
    public static String SCRIPT_CLASS = "class";
    public static String SCRIPT_METHOD = "method";
    public static String SCRIPT_NEEDS_PROXY = "proxy";
    public static String SCRIPT_VALUES = "values";
    public static String SCRIPT_RESPONSE_ID = "id";
    public static String SCRIPT_RULES = "rules";

    /**
     * Field names of each asset entry: its id, version, source url, destination and whether it is
     * fetched at once. ASSET_PREFS names the preference file that tracks assets.
     */
    public static String ASSET_TAG = "assets";
    public static String ASSET_PREFS = "com.quabelia.psgn.Assets";
    public static String ASSET_ID = "id";
    public static String ASSET_VERSION = "version";
    public static String ASSET_URL = "url";
    public static String ASSET_DESTINATION = "destination";
    public static String ASSET_GET_NOW = "immediate";

    /**
     * A fixed non-zero id. PSGNDialog.createView assigns any non-zero id straight to its WebView
     * and only draws a random id when it gets 0.
     */
    public static int DASHBOARD_ID = 514423123;

    /**
     * Player Preferences *
     */
    public static String PLAYER_PREFERENCES = "com.quabelia.psgn.Player";
    /**
     * Keys inside the PLAYER_PREFERENCES file for the guid, the profiles, the backup flag, the
     * config version and the friends list.
     */
    public static String PLAYER_GUID = "guid";
    public static String PLAYER_GUID_KEY = "uguid_key";
    public static String PLAYER_PROFILE = "player";
    public static String PLAYER_GAME_PROFILE = "player_game";
    public static String PLAYER_NEEDS_BACKUP = "needs_backup";
    public static String PLAYER_CONFIG_VERSION = "CONFIG_VERSION";
    public static String PLAYER_FRIENDS = "friends";

    // //////////////////
    // Action Preferences
    // ////////////
    public static String ACTION_VALUES = "PSGN_ACTION_VALUES";

    // //////////////////
    // Install Preferences
    // ////////////
    public static String INSTALL_PREFERENCES = "PSGN_INSTALL_PREFS";
    /**
     * Key inside INSTALL_PREFERENCES that records whether the install has been reported.
     */
    public static String INSTALLED_KEY = "INSTALLED";

    // //////////////////
    // Session Preferences
    // ////////////
    public static String SESSION_VALUES = "PSGN_SESSION_VALUES";
    /**
     * Keys inside SESSION_VALUES for session start, end and length.
     */
    public static String SESSION_START = "session_start";
    public static String SESSION_END = "session_end";
    public static String SESSION_LENGTH = "session_length";
    public static int SESSION_FLOAT_TIME = 10;

    // //////////////////
    // Billing
    // ////////////
    public static String BILLING_CHECK = "provider.php?";
    /**
     * Billing endpoints use the same trailing "?" convention; BILLING_CHECK above belongs to this
     * group.
     */
    public static String BILLING_ENDPOINT = "purchase.php?";
    public static String BILLING_RESTORE = "getPurchasedDurables.php?";
    public static String BILLING_MARKET_ENDPOINT = "marketPurchase.php?";

    /**
     * Request parameter names sent with billing calls: player id, item id, app package, key and
     * provider.
     */
    public static String BILLING_PLAYER_ID = "uguid";

    public static String BILLING_ITEM_ID = "item_id";
    public static String BILLING_APP = "pkg";
    public static String BILLING_KEY = "vk";
    public static String BILLING_PROVIDER = "provider";

    /**
     * Preference file and keys used to evaluate script rules: install time, frequency, completion
     * count and delay.
     */
    public static String RULE_PREFS = "PSGN_RULES";
    public static String RULE_INSTALL_TIME = "install_time";
    public static String RULE_FREQUENCY = "frequency";
    public static String RULE_COMPLETIONS = "completions";
    public static String RULE_DELAY = "delay";
    
    
    public static String PSGN_ICON_REMOTE_IMAGE_URL = "http://les.asset-host.example/assets/dashboard/images/btn-p.png";
    public static String PSGN_ICON_IMAGE_URL = "/dashboard/images/btn-p.png";
    public static String PSGN_ICON_NOTIFICATION_REMOTE_IMAGE_URL = "http://les.asset-host.example/assets/dashboard/images/btn-p-notification.png";
    public static String PSGN_ICON_NOTIFICATION_IMAGE_URL = "/dashboard/images/btn-p-notification.png";
    
    public static String PSGN_NOTIFICATION_BG_REMOTE_IMAGE_URL = "http://les.asset-host.example/assets/dashboard/images/notification_bg.png";
	public static String PSGN_NOTIFICATION_BG_IMAGE_URL = "/dashboard/images/notification_bg.png";
	
	/**
	 * Each platform code string is paired with the package name on the following line.
	 */
	public static String VERIZON_PLATFORM = "6";
	public static String VERIZON_PACKAGE = "com.verizon.quabelia.gameportal";
	
	public static String ATT_PLATFORM = "7";
	public static String ATT_PACKAGE = "com.att.quabelia.gameportal";
	
	public static String CLARO_PLATFORM = "8";
	public static String CLARO_PACKAGE = "com.claro.quabelia.play.gameportal";
	
	public static String SPRINT_PLATFORM = "9";
	public static String SPRINT_PACKAGE = "com.sprint.quabelia.gameportal";
	
	public static String SINGTEL_PLATFORM = "10";
	public static String SINGTEL_PACKAGE = "com.singtel.quabelia.gameportal";
	
	
}
