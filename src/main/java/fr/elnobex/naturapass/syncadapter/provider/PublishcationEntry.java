package fr.elnobex.naturapass.syncadapter.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines a contract between the Publishcation content provider and its clients. A contract
 * defines the information that a client needs to access the provider as one or more data tables.
 * It contains constants defining column names and URIs.
 */
public class PublishcationEntry {
    /**
     * Must stay equal to SyncUtils.CONTENT_AUTHORITY, because both the provider URIs and the sync
     * requests are keyed on this string.
     */
    public static final String CONTENT_AUTHORITY = "fr.jaldalia.semprita.syncadapter";
    /**
     * These type strings identify what kind of publication or message an entry holds.
     */
    public static final String PHOTO_TYPE = "PHOTO_TYPE";
    public static final String VIDEO_TYPE = "VIDEO_TYPE";
    public static final String MESSAGE_TYPE = "MESSAGE_TYPE";
    public static final String SIGNALEMENT_TEXT_TYPE = "SIGNALEMENT_TEXT_TYPE";
    public static final String SIGNALEMENT_PHOTO_TYPE = "SIGNALEMENT_PHOTO_TYPE";
    public static final String CHAT_MESSAGE_TYPE = "CHAT_MESSAGE_TYPE";
    public static final String GROUP_CHAT_MESSAGE_TYPE = "GROUP_CHAT_MESSAGE_TYPE";
    public static final String DISCUSSION_MESSAGE_TYPE = "DISCUSSION_MESSAGE_TYPE";

    /**
     * The content URI for the top-level
     * publishcation authority.
     */
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    /**
     * Holds only constants, so it is never instantiated.
     */
    private PublishcationEntry() {}

    /**
     * Constants for the Entry table of the publishcation provider.
     */
    public static class Entry implements BaseColumns {
        /**
         * The table name offered by this provider
         */
        public static final String TABLE_NAME = "publishcation_entry";

        /**
         * Column names are part of the stored schema, so renaming one breaks reads of rows that
         * were written under the old name.
         */
        public static final String COLUMN_NAME_CONTENT = "content";
        public static final String COLUMN_NAME_ENTRY_ID = "entry_id";
        public static final String COLUMN_NAME_URLSTRING = "urlString";
        public static final String COLUMN_NAME_PUBLICATIONGROUP = "publicationGroup";
        public static final String COLUMN_NAME_TYPE = "mediaType";
        public static final String COLUMN_NAME_SHARE = "share";
        public static final String COLUMN_NAME_WITHOUTS = "withouts";
        public static final String COLUMN_NAME_CHASSES = "chasses";
        public static final String COLUMN_NAME_OBSERVATION = "observation";
        public static final String COLUMN_NAME_LAT = "lat";
        public static final String COLUMN_NAME_LNG = "lng";
        public static final String COLUMN_NAME_ALTITUE = "altitude";
        public static final String COLUMN_NAME_LEGEND = "legend";
        public static final String COLUMN_NAME_COLOR = "color";
        /**
         * Column holding the retry count for the entry.
         */
        public static final String COLUMN_NAME_RETRY_COUNT = "retryCount";
        public static final String COLUMN_NAME_FILENAME = "fileName";
        public static final String COLUMN_NAME_TAGS = "tags";
        public static final String COLUMN_NAME_ADDRESS = "address";
        public static final String COLUMN_NAME_CREATEDTIME = "createdTime";
        /**
         * Column holding the account name, which ties each row to one account.
         */
        public static final String COLUMN_NAME_ACCOUNT = "accountName";

        /**
         * The content URI for this table.
         */
        public static final Uri CONTENT_URI = PublishcationEntry.BASE_CONTENT_URI.buildUpon().appendPath(PATH_ENTRIES).build();

        /**
         * The mime type of a directory of items.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.naturapass.syncadapter.entries";

        /**
         * The mime type of a single item.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.naturapass.syncadapter.entry";
    }

    private static final String PATH_ENTRIES = "entries";


}
