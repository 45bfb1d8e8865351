package fr.elnobex.naturapass.fragments.groups;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.mesdefunts.MesDefuntsFragment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The paid subscription of a group, from the deceased's page: a closed group asks for payment
 * and stays closed while the bank refuses; paid, it opens; the owner then cancels it.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupSubscriptionTest extends GroupsHarness {

    private Object famille;

    /** Marie's closed group (its trial over) for her deceased Jean; his page shows it. */
    private MesDefuntsFragment jeansPage() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object jean = server.put("v2/users/defunts", map("firstname", "Jean", "lastname", "Martin", "owner_id", marie));
        // The deceased's id goes in as a string. `famille` keeps the group's id so the assertions
        // can read the group back from GroupDB.
        famille = group("Famille Martin", 1, marie, "defunt_id", String.valueOf(jean), "is_open", 2);
        MesDefuntsFragment page = deceasedsPage();
        // The row is null until the page's view exists and its first group is laid out.
        waitFor(() -> groupRow(page) != null);
        return page;
    }

    private static View groupRow(MesDefuntsFragment page) {
        RecyclerView groups = pageGroups(page);
        // `getChildAt(0)` is null while no row is laid out. Only the first row is used, so Famille
        // Martin has to be the page's first group.
        return groups == null ? null : groups.getChildAt(0);
    }

    /** The payment asked from the group's row: its page opens in the web view. */
    private PaymentWebviewfragment askPayment(MesDefuntsFragment page) throws Exception {
        // On a closed group the row's join area asks for payment; tv_yes confirms in the dialog
        // that follows.
        groupRow(page).findViewById(R.id.join_group_layout).performClick();
        dialogView(R.id.tv_yes).performClick();
        return screen(PaymentWebviewfragment.class);
    }

    /** What the browser does on the payment page: follows its link to the result, which the app reads. */
    private void payOn(PaymentWebviewfragment payment) throws Exception {
        WebView web = (WebView) payment.getView().findViewById(R.id.webview);
        // The web view shadow does not fetch pages, so the payment page is read over HTTP from the
        // last URL the fragment loaded.
        String page = read((HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection());
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        // The result of `find()` is not checked. A page without an href makes `group(1)` throw
        // IllegalStateException.
        link.find();
        // The link is handed to the fragment's WebViewClient, as a navigation would be; this is
        // where the app reads the result.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
    }

    private String lastRef() {
        // This is the newest payment record, the one the last `askPayment` created. It throws when
        // no payment has been recorded.
        return String.valueOf(server.records("groups/payments").get(server.records("groups/payments").size() - 1).get("ref"));
    }

    @Test
    public void unpaidTheGroupStaysClosedPaidItOpensThenTheOwnerCancels() throws Exception {
        MesDefuntsFragment page = jeansPage();

        // The bank refuses: the payment fails and the group stays closed
        payOn(askPayment(page));
        // Nothing was marked paid, so this first attempt must be refused.
        assertEquals(app.getString(R.string.payment_failed), alert());
        assertEquals(MesGroupItem.CLOSED, GroupDB.getInstance().get(((Number) famille).intValue()).getIsOpen());
        main.onBackPressed();
        screen(MesDefuntsFragment.class);

        // The same row asks for payment again; this time the bank accepts
        PaymentWebviewfragment payment = askPayment(page);
        // The payment is marked paid before `payOn`, because `payOn` reaches the result at once
        // and the app reads it then.
        server.groups().pay(lastRef());
        payOn(payment);
        assertEquals(app.getString(R.string.payment_success), alert());
        assertEquals(MesGroupItem.PAID_OPEN, GroupDB.getInstance().get(((Number) famille).intValue()).getIsOpen());
        main.onBackPressed();
        screen(MesDefuntsFragment.class);
        // Once paid, the same row opens the group's wall instead of asking for payment.
        groupRow(page).findViewById(R.id.join_group_layout).performClick();
        screen(GroupMurFragment.class);

        // The owner cancels the subscription from the group's settings
        shadowOf(main).clickMenuItem(R.id.menu_setting);
        GroupSettings settings = screen(GroupSettings.class);
        // The cancel entry must show to the owner of a paid group.
        assertEquals(View.VISIBLE, settings.getView().findViewById(R.id.cancel_sub_layout).getVisibility());
        click(settings, R.id.cancel_sub_layout);
        dialogView(R.id.tv_yes).performClick();
        assertEquals(app.getString(R.string.cancel_subs_sucess), alert());
        // This test creates only one group, so it is the first record.
        Map<String, Object> group = server.records("groups").get(0);
        // The cancellation must reach both the server and the local GroupDB copy.
        assertEquals(0, ((Number) group.get("subscription")).intValue());
        assertEquals(0, GroupDB.getInstance().get(((Number) famille).intValue()).getSubscription());
    }
}
