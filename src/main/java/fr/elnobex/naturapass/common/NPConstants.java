/*
 * Gathers the app's shared constants in one place: cache file names, preference and bundle keys,
 * screen-origin codes, filter and album type codes, push-notification type strings, broadcast keys
 * and map thresholds. The class has no methods or instance state, so callers read these static
 * fields directly. Code elsewhere can only match a key or code when both sides use the same
 * literal value.
 */
package fr.elnobex.naturapass.common;

/**
 * Only static fields are declared here, and the default constructor is never needed to reach them.
 */
public class NPConstants {
	/**
	 * Integer setting read as a day count for cache refresh; its value here is zero.
	 */
	public static final int DAY_UPDATE_CACHE = 0;
	public static final String EXPECT_AMIS = "expect_amis";

    /**
     * The names below that end in .json are plain file names, with no directory part.
     */
    public static final String GROUP_ID_CACHE = "group_id";
    public static final String COLOR_VALUE_CACHE_FILE = "color_value.json";
	public static final String CHASSE_FRIEND_SUBSCRIBER_CACHE_FILE = "chasse_friend_subscriber_cache_file.json";
	public static final String GROUP_FRIEND_SUBSCRIBER_CACHE_FILE = "group_friend_subscriber_cache_file.json";
    public static final String MES_GROUPE_CACHE_FILE = "mes_groupe_cache_file.json";
    public static final String MES_CHASSE_CACHE_FILE = "mes_chasse_cache_file.json";
    public static final String WEATHER_CACHE_FILE = "weather_cache_file.json";


    public static final String WIND_SPEED_CACHE = "wind_speed_cache.json";


    /**
     * USER_FRIEND_VALUE, COLOR_VALUE_UPDATE_TIME and SETTING_PARAM are plain key strings, with no
     * file extension.
     */
    public static final String USER_FRIEND_VALUE = "user_friend_value";
    public static final String COLOR_VALUE_UPDATE_TIME = "color_update_time";
    public static final String SETTING_PARAM = "SETTING_PARAM";

    public static final String CONVERSATION_LIST_CACHE_FILE = "conversation_list_cache_file.json";

    public static final String MES_ADMIN_GROUP_CACHE_FILE = "mes_admin_group_cache_file.json";

    /**
     * FROM_ARGS is the key string, and the int FROM_ codes below are its possible values;
     * FROM_SEARCH is a String, so it cannot be compared with those ints.
     */
    public static final String FROM_ARGS = "from";


    public static final String FROM_SEARCH = "from_search";

    public static final int GAME_FAIR_ID = 516;
    public static final int AIDE_HELP_ID = 0x2dc0;
    /**
     * Origin codes run 99 to 127 with no gaps and no repeats, plus FROM_GROUP_EDIT at 1001, so a
     * switch on them has no clashing cases.
     */
    public static final int FROM_DASHBOARD = 99;
	public static final int FROM_MUR = 100;
    public static final int FROM_GROUP = 101;
    public static final int FROM_CHASSE = 102;
    public static final int FROM_CHAT = 103;
    public static final int FROM_AMIS = 104;
    public static final int FROM_MAP = 105;
    public static final int FROM_GROUP_MAP = 106;
    public static final int FROM_CHASSE_MAP = 107;
    public static final int FROM_PARAM = 108;
    public static final int FROM_MAP_LIVE = 109;
    public static final int FROM_MUR_LIVE = 110;
    public static final int FROM_HUNT_PRACTISE = 111;
    public static final int FROM_HUNT_LIKED = 112;
    public static final int FROM_FLOAT_MENU = 113;
    public static final int FROM_GROUP_DETAIL = 114;
    public static final int FROM_CHASSE_DETAIL = 115;
    public static final int FROM_MUR_DETAIL = 116;
    public static final int FROM_LIVE_DETAIL = 117;
    public static final int FROM_CONTACT = 118;
    public static final int FROM_UPDATE_PROFIL = 119;
    public static final int FROM_CREATE_PROFIL = 120;
    public static final int FROM_CREATE_GROUP = 121;
    public static final int FROM_SEARCH_DEFUNT_BYZONE = 122;
    public static final int FROM_SEARCH_DEFUNT_BYNAME = 123;
    public static final int FROM_AVIS_BYZONE = 124;
    public static final int FROM_AVIS_BYNAME = 125;
    public static final int FROM_UPDATE_GROUP = 126;
    public static final int FROM_LINK_DEFUNT = 127;
    public static final int FROM_GROUP_EDIT = 1001;


    /**
     * A relative path with no scheme or host, so a base address must be prepended before it is
     * requested.
     */
    public static final String DEFAULT_SHARING_URL = "users/parameters/sharing";


    public static final String STRING_SPACE = " ";
    public static final String STRING_COMMA = ",";


    /**
     * Default latitude and longitude in decimal degrees, stored as doubles so they can go straight
     * into coordinate APIs.
     */
    public static final double LAT_DEFAULT = 48.8588589;
    public static final double LON_DEFAULT = 2.3470599;

    public static final int TYPE_AGENDA_NORMAL = 0;
    public static final int TYPE_AGENDA_GROUP = 1;


    /**
     * Personal is 1, agenda is 2 and group is 3, so the values are distinct even though they are
     * not declared in numeric order.
     */
    public static final int FILTER_TYPE_AGENDA = 2;
    public static final int FILTER_TYPE_GROUP = 3;
    public static final int FILTER_TYPE_PERSONAL = 1;



    /**
     * Time filters run 0 to 7 in one sequence; FILTER_TIME_LAST_MONTH_30 is 7, apart from
     * FILTER_TIME_LAST_MONTH at 3.
     */
    public static final int FILTER_TIME_TODAY = 0;
    public static final int FILTER_TIME_YESTERDAY = 1;
    public static final int FILTER_TIME_THIS_MONTH = 2;
    public static final int FILTER_TIME_LAST_MONTH = 3;
    public static final int FILTER_TIME_THIS_SEASON = 4;
    public static final int FILTER_TIME_LAST_SEASON = 5;
    public static final int FILTER_TIME_CUSTOMIZE = 6;
    public static final int FILTER_TIME_LAST_MONTH_30 = 7;

    /**
     * Album types fill 200 to 215 with no gaps: photo uses 200 to 205, video uses 206 to 211 and
     * music uses 212 to 215. Each video category is its photo counterpart plus 6, for example
     * PUBLICATION 200 and 206, or FAMILLE 201 and 207.
     */
    public static final int ALBUM_TYPE_PHOTO_PUBLICATION = 200;
    public static final int ALBUM_TYPE_PHOTO_FAMILLE = 201;
    public static final int ALBUM_TYPE_PHOTO_AMIS = 202;
    public static final int ALBUM_TYPE_PHOTO_COLLEGUES = 203;
    public static final int ALBUM_TYPE_PHOTO_COEQUIPIERS = 204;
    public static final int ALBUM_TYPE_PHOTO_CUSTOM = 205;

    public static final int ALBUM_TYPE_VIDEO_PUBLICATION = 206;
    public static final int ALBUM_TYPE_VIDEO_FAMILLE = 207;
    public static final int ALBUM_TYPE_VIDEO_AMIS = 208;
    public static final int ALBUM_TYPE_VIDEO_COLLEGUES = 209;
    public static final int ALBUM_TYPE_VIDEO_COEQUIPIERS = 210;
    public static final int ALBUM_TYPE_VIDEO_CUSTOM = 211;

    public static final int ALBUM_TYPE_MUSIC_LOVE = 212;
    public static final int ALBUM_TYPE_MUSIC_THINK = 213;
    public static final int ALBUM_TYPE_MUSIC_CEREMONY = 214;
    public static final int ALBUM_TYPE_MUSIC_CUSTIOM = 215;

    /**
     * Row kinds 0 to 2 for a header, content and bottom layout.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_CONTENT = 1;
    public static final int TYPE_BOTTOM = 2;


    /**
     * Media codes are strings, not ints, so they must be compared with equals. They are 0, 1 and
     * 3, and no constant here uses 2.
     */
    public static final String TYPE_PDF = "0";
    public static final String TYPE_PHOTO = "1";
    public static final String TYPE_VIDEO = "3";

    /**
     * PHOTO_TYPE and VIDEO_TYPE ("100" and "101") are a separate code set from TYPE_PHOTO and
     * TYPE_VIDEO above, so one cannot stand in for the other.
     */
    public static final String PHOTO_TYPE = "100";
    public static final String VIDEO_TYPE = "101";


    /**
     * Count limit of 40 for album items.
     */
    public static final int LIMIT_ALBUM = 40;


    /**
     * PHOTO, VIDEO and MUSIC reuse the values 0 to 2, as TYPE_HEADER to TYPE_BOTTOM do, so the two
     * sets cannot be told apart by value alone.
     */
    public static final int PHOTO = 0;
    public static final int VIDEO = 1;
    public static final int MUSIC = 2;

    /**
     * Folder names with no slashes, meant to be joined under a parent path.
     */
    public static final String FOLDER_PHOTO = "images";
    public static final String FOLDER_VIDEO = "videos";
    public static final String FOLDER_PDF = "pdfs";
    public static final String FOLDER_PROFILE = "profiles";


	/**
	 * Keys used as JSON field names or stored-data keys; a key must match its counterpart
	 * character for character.
	 */
	public static final String CONVERSATION = "conversation";
	public static final String JSON_GROUPS = "groups";
    public static final String JSON_DISCUSSION_GROUP = "messagesGroup";
	public static final String JSON_DISCUSSION = "messages";
	public static final String JSON_HUNTS = "hunts";
    public static final String JSON_DISCUSSION_HUNT = "messagesHunt";
	public static final String JSON_PUBLICATION_FAVORITE = "publication_favorite";
	public static final String JSON_PUBLICATION_FAVORITE_TMP = "publication_favorite_tmp";
	public static final String JSON_PARAM_CALIBRES_WEAPON = "json_param_calibres_weapon";
	public static final String JSON_PARAM_BRAND_WEAPON = "json_param_brand_weapon";
	public static final String JSON_PARAM_BREED_DOGS = "json_param_breed_dogs";
	public static final String JSON_PARAM_TYPE_DOGS = "json_param_type_dogs";
	public static final String GROUP_HUNT_DATA = "group_hunt_data";
    public static String REFRESH_GROUP_DATA = "refresh_group_data";
    public static final String ALL_CONVERSATIONS = "all_conversations";


	
    /**
     * Push types are matched as whole strings, so "chat" and "chat.new_message" are different
     * types and neither matches by prefix.
     */
    public static final String PUSH_CHAT_TYPE = "chat";
	public static final String PUSH_DISCUSSION_TYPE = "chat.new_message";
    public static final String PUSH_TYPE_GROUP_NEW_PUB = "group.publication.new";
    public static final String PUSH_TYPE_GROUP_JOIN_ASK = "group.join.asked";
    public static final String PUSH_TYPE_GROUP_JOIN_VALID_ASK = "group.join.valid-asked";
    public static final String PUSH_TYPE_GROUP_JOIN_INVITED = "group.join.invited";
    public static final String PUSH_TYPE_GROUP_JOIN_ACCEPTED = "group.join.accepted";
    public static final String PUSH_TYPE_GROUP_JOIN_REFUSED = "group.join.refused";
    public static final String PUSH_TYPE_GROUP_CHAT = "group.chat.new_message";
    public static final String PUSH_TYPE_GROUP_JOIN_ADMIN_REFUSED = "group.subscriber.banned";
    public static final String PUSH_PUBLICATION_PUBLISHED_SUCCESS = "publication.processed.success";
    public static final String PUSH_USER_FRIENDSHIP_ASKED = "user.friendship.asked";
    public static final String PUSH_USER_FRIENDSHIP_CONFIRMED = "user.friendship.confirmed";
    public static final String PUSH_PUBLICATION_LIKED = "publication.liked";
    public static final String PUSH_PUBLICATION_SHARED = "publication.shared";
    public static final String PUSH_PUBLICATION_COMMENTED = "publication.commented";
    public static final String PUSH_PUBLICATION_SAME_COMMENTED = "publication.same_commented";
    public static final String PUSH_PUBLICATION_COMMENT_LIKED = "publication.comment.liked";
    public static final String PUSH_GEOLOCATION_TYPE = "geolocation";
    public static final String PUSH_GEOLOCATION_USER_TYPE = "geolocation.user";
    public static final String PUSH_LIVE_PUBLICATION_TYPE = "live.hunt.publication";
    public static final String PUSH_LIVE_CHAT_TYPE = "live.hunt.chat";
    /**
     * Strings used as Android intent filter and action names; the same string must be used when
     * sending and when registering.
     */
    public static final String PUSH_INTENT_FILTER = "naturapass.push_intent_filter";
    public static final String NOTIFICATION_ACTION = "fr.jaldalia.semprita.notification";

    /**
     * Each lounge type here mirrors a group type above, for example lounge.join.asked and
     * group.join.asked. A handler that covers one family does not cover the other.
     */
    public static final String PUSH_LOUNGE_GEOLOCATION_TYPE = "lounge.geolocation";
    public static final String PUSH_LOUNGE_GEOLOCATION_USER_TYPE = "lounge.geolocation.user";
    public static final String PUSH_TYPE_LOUNGE_CHAT = "lounge.chat.new_message";
    public static final String PUSH_TYPE_LOUNGE_JOIN_VALID_ASK = "lounge.join.valid-asked";
    public static final String PUSH_TYPE_LOUNGE_JOIN_INVITED = "lounge.join.invited";
    public static final String PUSH_TYPE_LOUNGE_JOIN_ACCEPTED = "lounge.join.accepted";
    public static final String PUSH_TYPE_LOUNGE_JOIN_REFUSED = "lounge.join.refused";
    public static final String PUSH_TYPE_LOUNGE_JOIN_ASK = "lounge.join.asked";
    public static final String PUSH_TYPE_LOUNGE_JOIN_ADMIN_REFUSED = "lounge.subscriber.banned";
    public static final String PUSH_TYPE_LOUNGE_STATUS_CHANGED = "lounge.status.changed";
    public static final String PUSH_TYPE_LOUNGE_NEW_PUB = "lounge.publication.new";
    public static final String PUSH_DEFUNT_JOIN_TYPE = "userdefunt.join.invited";
    public static final String PUSH_GROUP_OWNER_CHANGE = "group.owner.change";

    public static final String PENDING_PARTICIPANTS = "pendingParticipants";
    public static final String PUSH_PAYMENT_COMPLETED = "user.transaction.notification";

    /**
     * Publication and observation keys, plus cache bookkeeping keys for the last update time, last
     * id and last update of publications.
     */
    public static final String PUBLICATION_KEY = "post";
    public static final String OBSERVATION_KEY = "observation";
    public static final String TYPE_OPEN_LOUNGE_URL = "open.lounge.url";
    public static final String PUBLICATION_UPDATE_TIME = "publication_update_time";
    public static final String PUBLICATION_LAST_ID = "publication_last_id";
    public static final String PUBLICATION_LAST_UPDATED = "publication_last_updated";

    /**
     * Android content URIs; the cache database and the main database are reached through two
     * separate authorities.
     */
    public static final String CACHE_CONTENT_URL = "content://fr.jaldalia.semprita.cache.database";
    public static final String CONTENT_URL = "content://fr.jaldalia.semprita.database";




	/**
	 * Keys for observation data: cards, tree, new tree and specific card.
	 */
	public static final String OBSER_CARD_KEY = "cards";
	public static final String OBSER_TREE_KEY = "tree";
	public static final String OBSER_NEW_TREE_KEY = "new_tree";
	public static final String OBSER_SPEC_CARD_KEY = "specific_card";

    /**
     * Standard MIME types for PDF and for legacy and OpenXML Excel and Word files.
     */
    public final static String PUB_MIMETYPE_PDF = "application/pdf";
    public final static String PUB_MIMETYPE_XLS = "application/vnd.ms-excel";
    public final static String PUB_MIMETYPE_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    public final static String PUB_MIMETYPE_DOC = "application/msword";
    public final static String PUB_MIMETYPE_DOCX = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";


	/* BROADCASTING publishing*/
	public static final String PUBLISHED_ID = "naturapass.publishing.id";
	/**
	 * Broadcast extras and status values share one dotted prefix. A receiver registered for
	 * PUBLISHING_INTENT_FILTER reads the type, status and content keys, then compares the status
	 * with one of the PUBLISHING_STATUS_ values.
	 */
	public static final String PUBLISHING_LOCAL_ID = "naturapass.publishing.local_id";
	public static final String PUBLISHING_TYPE = "naturapass.publishing_type";
	public static final String PUBLISHING_STATUS = "naturapass.publishing_status";
	public static final String PUBLISHING_CONTENT = "naturapass.publishing_content";
	public static final String PUBLISHING_INTENT_FILTER = "naturapass.publishing_intent_filter";
	public static final String PUBLISHING_STATUS_UPLOADING = "naturapass.publishing_status.uploading";
	public static final String PUBLISHING_STATUS_COMPLETED = "naturapass.publishing_status.completed";
	public static final String PUBLISHING_STATUS_PARTIAL_COMPLETED = "naturapass.publishing_status.partialcompleted";
	public static final String PUBLISHING_STATUS_FAILED = "naturapass.publishing_status.failed";
	public static final String PUBLISHING_STATUS_SESSION_EXPIRED = "naturapass.publishing_status.session_expired";
	/**
	 * Action strings for delete, open and dismiss on a publishing item.
	 */
	public static final String PUBLISHING_ACTION_DELETE = "naturapass.publishing.action_delete";
	public static final String PUBLISHING_ACTION_OPEN = "naturapass.publishing.action_open";
	public static final String PUBLISHING_ACTION_DISMISS = "naturapass.publishing.action_dismiss";


    /* Notification publishing*/
	public static final int PUBLISHING_NOTIFICAIION_ID = 10000001;


    //Map
    public static final String MAP_LAT = "MAP_LAT";
    /**
     * Map camera modes 0 to 2: normal, follow my location, and compass.
     */
    public static final String MAP_LNG = "MAP_LNG";
    public static final int MAP_MODE_NORMAL = 0;
    public static final int MAP_MODE_MY_LOCATION = 1;
    public static final int MAP_MODE_COMPASS = 2;
    /**
     * MIN_ZOOM_LEVEL_WITH_CLUSTER is a zoom threshold of 9. The two MAX_LEVEL_ floats are separate
     * thresholds whose scale is set by the code that reads them.
     */
    public static final float MIN_ZOOM_LEVEL_WITH_CLUSTER = 9f;
    public static final float MAX_LEVEL_SHOW_LEGEND = 550f;
    public static final float MAX_LEVEL_SHOW_POINT = 200000f;

    //Cache Observation Params
    public static final String OBSER_ANIMALS_KEY = "animals";
    /**
     * A value and update-time key pair, in the same pattern as USER_FRIEND_VALUE and
     * COLOR_VALUE_UPDATE_TIME.
     */
    public static final String OBSER_ANIMAL_VALUE = "obser_animal_value";
    public static final String OBSER_ANIMAL_UPDATE_TIME = "obser_animal_update_time";
}
