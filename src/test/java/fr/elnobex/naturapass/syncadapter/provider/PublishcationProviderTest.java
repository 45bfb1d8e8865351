/*
 * Exercises the queue's content provider through a ContentResolver, in the same way the app writes
 * and reads it. queue inserts a group chat message for one account, and pending reads back with
 * the sync adapter's projection, filtered on accountName. The two tests check that account
 * filtering and single-entry URIs each touch only the intended rows.
 */
package fr.elnobex.naturapass.syncadapter.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PublishcationProviderTest {

    private PublishcationProvider provider;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Registers the provider under its authority, so resolver calls on CONTENT_URI reach this
        // instance.
        provider = Robolectric.setupContentProvider(PublishcationProvider.class, PublishcationEntry.CONTENT_AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @After
    public void tearDown() {
        provider.shutdown();
    }

    /**
     * Queues a message the way GroupChatFragment.savePendingMessage does.
     */
    private Uri queue(String account, String content) {
        ContentValues cv = new ContentValues();
        // entry_id is built from the content, so each message queued in a test has its own id.
        cv.put("entry_id", "guid-" + content);
        cv.put("content", content);
        cv.put("publicationGroup", "12");
        cv.put("mediaType", PublishcationEntry.GROUP_CHAT_MESSAGE_TYPE);
        cv.put("accountName", account);
        cv.put("createdTime", "01/02/2017 10:00");
        // The returned URI names the new row, and the tests use it to address that row alone.
        return resolver.insert(PublishcationEntry.Entry.CONTENT_URI, cv);
    }

    /**
     * The sync adapter's read: its projection, for one account.
     */
    private Cursor pending(String account) {
        // The column order here fixes the indexes the tests read: 0 _id, 1 entry_id, 2 content, 3
        // mediaType, 4 retryCount, 5 publicationGroup.
        return resolver.query(PublishcationEntry.Entry.CONTENT_URI,
                new String[]{"_id", "entry_id", "content", "mediaType", "retryCount", "publicationGroup"},
                "accountName = ?", new String[]{account}, null);
    }

    @Test
    public void theSyncAdapterReadsOnlyTheEntriesOfItsAccount() {
        Uri uri = queue("marie@exemple.fr", "Bonjour");
        queue("paul@exemple.fr", "Salut");

        Cursor c = pending("marie@exemple.fr");

        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals(ContentUris.parseId(uri), c.getLong(0));
        assertEquals("guid-Bonjour", c.getString(1));
        assertEquals("Bonjour", c.getString(2));
        assertEquals(PublishcationEntry.GROUP_CHAT_MESSAGE_TYPE, c.getString(3));
        // retryCount was never set on insert, so it starts at 0.
        assertEquals(0, c.getInt(4));
        assertEquals("12", c.getString(5));
        c.close();
    }

    @Test
    public void anEntryUriTouchesOnlyThatEntry() {
        Uri first = queue("marie@exemple.fr", "Bonjour");
        Uri second = queue("marie@exemple.fr", "Au revoir");

        ContentValues values = new ContentValues();
        values.put("retryCount", 1);
        // Each call on a single-entry URI affects one row, and the other row is left untouched.
        assertEquals(1, resolver.update(first, values, null, null));
        assertEquals(1, resolver.delete(second, null, null));

        Cursor c = pending("marie@exemple.fr");
        assertEquals(1, c.getCount());
        assertTrue(c.moveToFirst());
        assertEquals("Bonjour", c.getString(2));
        // The surviving row shows the update made through its own URI.
        assertEquals(1, c.getInt(4));
        c.close();
    }
}
