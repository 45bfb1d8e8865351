package fr.elnobex.naturapass.fragments.groups;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.fragments.DashboardFragment;
import fr.elnobex.naturapass.fragments.mesdefunts.MesDefuntsFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Leaving a group from my groups; deleting one from the deceased's page. */
@RunWith(RobolectricTestRunner.class)
public class GroupLeaveTest extends GroupsHarness {

    @Test
    public void aMemberLeavesAGroupFromHisGroups() throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object paul = addUser("paul@exemple.fr", "secret1", "Paul");
        Object famille = group("Famille Martin", 2, paul);
        member(famille, marie, 2);
        group("Cousins", 2, paul);

        openMain();
        click(screen(DashboardFragment.class), R.id.group_layout);
        MesGroupFragment mine = screen(MesGroupFragment.class);
        ListView list = ((PullToRefreshListView) mine.getView().findViewById(R.id.listView)).getRefreshableView();
        waitFor(() -> items(list) == 1);
        row(list, 0).findViewById(R.id.leave_group_layout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> accessOf(famille, marie) == -1);
        waitFor(() -> items(list) == 0);
        assertEquals(View.VISIBLE, mine.getView().findViewById(R.id.no_data).getVisibility());
        assertEquals(2, server.records("groups").size());
    }
}
