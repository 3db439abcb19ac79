/*
 * Key strings shared by the game and the SDK. They cover property names stored through
 * PSGN.setProperty, the intent extra that carries a proxied action, action and data names, and the
 * keys of the values maps passed to doAction and handlers. For instance, the example's score map
 * puts "high_scores" under "leaderboard_id" and 1200 under "score".
 */
package com.quabelia.psgn;

public class PSGNConst {

	// Properties
	public static String PROPERTY_PLATFORM = "PLATFORM";
	/**
	 * Takes either of the two values below, show or hide.
	 */
	public static String PROPERTY_ICON = "PSGN_ICON";
	public static String PROPERTY_VALUE_ICON_SHOW = "show";
	public static String PROPERTY_VALUE_ICON_HIDE = "hide";
	public static String PROPERTY_TEST_MODE = "TEST_MODE";
	public static String PROPERTY_SECRET_KEY = "SECRET_KEY";
	/**
	 * Read by BillingSecurity as the base64 X.509 key for checking purchase signatures.
	 */
	public static String PROPERTY_BILLING_PUBLIC_KEY = "BILLING_PUBLIC_KEY";

	// Proxy
	public static String PROXY_ACTION = "PROXY_ACTION";

	// Actions
	public static String PSGN_FACEBOOK_LOGIN = "PSGN_FACEBOOK_LOGIN";

	// Data
	public static String DATA_PLAYER_ID = "player_id";

	// Hash values
	public static String HASH_VALUES_ACTIVITY = "activity";
	public static String HASH_VALUES_ACTION = "action";
	public static String HASH_VALUES_PLAYER_DATA = "player_data";
	public static String HASH_VALUES_FRIEND_DATA = "friend_data";
	public static String HASH_VALUES_LEADERBOARD_ID = "leaderboard_id";
	public static String HASH_VALUES_LEADERBOARD_SCORE = "score";
	public static String HASH_VALUES_ACHIEVEMENT_ID = "achievement_id";
	public static String HASH_VALUES_PURCHASE_PSGN_ITEM_ID = "item_id";
	public static String HASH_VALUES_FACEBOOK_ID = "fbid";
	public static String HASH_VALUES_FACEBOOK_STREAM_LINK = "link";
	public static String HASH_VALUES_FACEBOOK_STREAM_NAME = "name";
	public static String HASH_VALUES_FACEBOOK_STREAM_PICTURE = "picture";
	public static String HASH_VALUES_FACEBOOK_STREAM_CAPTION = "caption";
	public static String HASH_VALUES_FACEBOOK_STREAM_DESCRIPTION = "description";
	public static String HASH_VALUES_FACEBOOK_GRAPH_NAMESPACE = "namespace";
	public static String HASH_VALUES_FACEBOOK_GRAPH_ACTION = "graph_action";
	public static String HASH_VALUES_FACEBOOK_GRAPH_PARAM_BUNDLE = "param_bundle";
}
