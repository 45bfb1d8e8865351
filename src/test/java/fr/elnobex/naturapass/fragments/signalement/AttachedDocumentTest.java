/*
 * Tests the document picker of the report's photo screen against a media store served by
 * DeviceMediaStore. Three files are indexed on the device, the picker lists only the two that are
 * not images, and the chosen one is attached and then removed. The extension-to-MIME mappings
 * registered on the shadow MimeTypeMap let the picker show each title with an extension, such as
 * Devis.xls for the spreadsheet.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.content.ContentValues;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A document of the device attached on the report's photo screen, and taken off again. */
@RunWith(RobolectricTestRunner.class)
public class AttachedDocumentTest extends ReportScreens {

    /**
     * Indexes one device file in the media store, with a path under /sdcard/Documents built from
     * the title, a fixed size of 2048 and the given added date.
     */
    private static void document(MainActivity main, String title, String mimeType, long added) {
        ContentValues file = new ContentValues();
        file.put(MediaStore.Files.FileColumns.DATA, "/sdcard/Documents/" + title);
        file.put(MediaStore.Files.FileColumns.TITLE, title);
        file.put(MediaStore.Files.FileColumns.MIME_TYPE, mimeType);
        file.put(MediaStore.Files.FileColumns.DATE_ADDED, added);
        file.put(MediaStore.Files.FileColumns.SIZE, 2048);
        main.getContentResolver().insert(MediaStore.Files.getContentUri("external"), file);
    }

    @Test
    public void aDocumentOfTheDeviceIsAttachedThenTakenOff() throws Exception {
        // The provider must be registered under the MediaStore authority before any insert, so the
        // resolver's calls reach it.
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        for (String[] type : new String[][]{{"pdf", "application/pdf"}, {"doc", "application/msword"},
                {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"}, {"xls", "application/vnd.ms-excel"},
                {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"}}) {
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(type[0], type[1]);
        }
        MainActivity main = logIn();
        document(main, "Constat", "application/pdf", 100);
        document(main, "Photo du site", "image/jpeg", 200);
        document(main, "Devis", "application/vnd.ms-excel", 300);
        PublierFragment publier = describeWaste(main, startReportFromTheMap(main), R.id.bag, "Sacs", 0);

        click(publier, R.id.insert_document);
        SelectDocumentFragment documents = waitForTop(main, SelectDocumentFragment.class);
        final ListView list = ((PullToRefreshListView) view(documents, R.id.gv_album)).getRefreshableView();
        // The count includes the pull-to-refresh header. After it, position 1 is Devis, added last
        // at 300, and position 2 is Constat, added first at 100, so the list runs newest first.
        waitFor(() -> list.getCount() == 2 + list.getHeaderViewsCount());
        assertEquals("Devis.xls", ((TextView) row(list, 1).findViewById(R.id.document_name)).getText().toString());
        tap(list, 2);

        waitForTop(main, PublierFragment.class);
        // With a document attached, its row shows the document's name and the button group is
        // hidden; deleting the document swaps them back.
        assertEquals(View.VISIBLE, view(publier, R.id.rl_document_value).getVisibility());
        assertEquals(View.GONE, view(publier, R.id.all_button).getVisibility());
        assertEquals("Constat.pdf", ((TextView) view(publier, R.id.document_name)).getText().toString());

        click(publier, R.id.rl_delete);
        assertEquals(View.GONE, view(publier, R.id.rl_document_value).getVisibility());
        assertEquals(View.VISIBLE, view(publier, R.id.all_button).getVisibility());
    }
}
