package fr.elnobex.naturapass.fragments.parametres;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.fragments.HomeScreens;

import static org.robolectric.Shadows.shadowOf;

/** For the settings' tests: the settings menu opened from the dashboard, its rows, tabs and lists. */
public abstract class SettingsScreens extends HomeScreens {
    /**
     * Set by openSettings. view, tap and shown all read it, so openSettings must run first.
     */
    protected MainActivity main;

    /** Logs in as Jeanne and opens the settings menu from the dashboard's tile. */
    protected MyProfileListFragment openSettings() throws Exception {
        main = logIn();
        main.findViewById(R.id.parameter_layout).performClick();
        return waitForTop(main, MyProfileListFragment.class);
    }

    /** Taps the row of a list of the screen on top. */
    protected void tapRow(int listId, int position) {
        shadowOf((ListView) view(listId)).performItemClick(position);
    }

    /** Taps a view of the screen on top. */
    protected void tap(int id) {
        view(id).performClick();
    }

    @SuppressWarnings("unchecked")
    protected <T extends View> T view(int id) {
        // Looks only inside the top fragment's view. An id from another screen gives null.
        return (T) top(main).getView().findViewById(id);
    }

    protected <T extends Fragment> T shown(Class<T> type) throws Exception {
        return waitForTop(main, type);
    }

    /** Waits until the list has count rows. */
    protected static void waitForRows(final AdapterView<?> list, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Adapter adapter = list.getAdapter();
                // Header rows are wrapped around the real adapter. Unwrapping makes count mean
                // data rows only.
                if (adapter instanceof HeaderViewListAdapter) {
                    adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
                }
                // A list with no adapter yet counts as not ready rather than as empty.
                return adapter != null && adapter.getCount() == count;
            }
        });
    }

    /** The row at position as the list shows it (laid out, clickable). */
    protected static View shownRow(AdapterView<?> list, int position) {
        // Running the main looper's pending work lets the list lay out its rows before one is
        // taken.
        shadowOf(Looper.getMainLooper()).idle();
        int headers = list instanceof ListView ? ((ListView) list).getHeaderViewsCount() : 0;
        // Children are only the laid-out rows. For example, position 2 with one header and first
        // visible position 1 gives child 2. A row scrolled off screen gives null.
        return list.getChildAt(position + headers - list.getFirstVisiblePosition());
    }

    /** Waits for the text to be the latest toast. */
    protected static void waitForToast(final String text) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast counts. A matching toast followed by another one never
                // matches.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    /**
     * Waits for a question or a notice (a dialog with a message, so neither a progress dialog nor
     * another screen's dialog), answers it yes; returns its message.
     */
    protected static String confirm() throws Exception {
        // An array so the anonymous Callable can hand the dialog back.
        final AlertDialog[] shown = new AlertDialog[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    // Dialogs without a message, such as progress dialogs, are skipped. When
                    // several match, the last one shown wins.
                    if (dialog instanceof AlertDialog && dialog.isShowing() && shadowOf((AlertDialog) dialog).getMessage() != null
                            && shadowOf((AlertDialog) dialog).getMessage().length() > 0) {
                        shown[0] = (AlertDialog) dialog;
                    }
                }
                return shown[0] != null;
            }
        });
        // The message is read before the positive button is pressed, because pressing it dismisses
        // the dialog.
        String message = shadowOf(shown[0]).getMessage().toString();
        shown[0].getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return message;
    }
}
