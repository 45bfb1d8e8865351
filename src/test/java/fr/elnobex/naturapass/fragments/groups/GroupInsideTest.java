/*
 * Checks what a member sees inside a group. The wall lists only the group's publication, the map
 * marks its location, and the agenda lists the group's event. enterFamille seeds the data and
 * opens the wall, and enterFirstGroup is reused to come back in after leaving. The second test
 * passes field overrides that close the wall to plain members.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.DashboardFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

import static org.junit.Assert.assertEquals;

/** Inside a group: its wall, its map and its agenda, as its tabs show them. */
@RunWith(RobolectricTestRunner.class)
public class GroupInsideTest extends GroupsHarness {

    /** Marie, member of Paul's group "Famille Martin", enters it from her groups. */
    private GroupMurFragment enterFamille(Object... groupFields) throws Exception {
        Object marie = logIn("marie@exemple.fr", "Marie");
        Object paul = addUser("paul@exemple.fr", "secret1", "Paul");
        // Extra name/value pairs from the caller are forwarded to group, so a test can change
        // fields such as the wall's permissions.
        Object famille = group("Famille Martin", 1, paul, groupFields);
        member(famille, marie, 2);
        server.put("v2/publications", map("content", "Photo de la cérémonie", "owner", map("id", paul), "groups", "" + famille,
                "sharing", map("share", 2), "created", "2024-05-01T10:00:00+02:00",
                "geolocation", map("latitude", "48.85", "longitude", "2.35", "address", "Paris")));
        // This publication belongs to no group, and the wall must leave it out: exactly one row is
        // expected.
        server.put("v2/publications", map("content", "Hors du groupe", "owner", map("id", paul), "groups", "",
                "sharing", map("share", 2), "created", "2024-05-02T10:00:00+02:00"));
        server.put("lounges", map("name", "Messe anniversaire", "groups", Arrays.asList(famille), "access", 2, "owner", paul,
                "meetingDate", "15-06-2030 10:00", "endDate", "15-06-2030 12:00"));

        openMain();
        click(screen(DashboardFragment.class), R.id.group_layout);
        return enterFirstGroup();
    }

    /** From her groups on top, the first one entered: its wall. */
    private GroupMurFragment enterFirstGroup() throws Exception {
        MesGroupFragment mine = screen(MesGroupFragment.class);
        ListView myList = ((PullToRefreshListView) mine.getView().findViewById(R.id.listView)).getRefreshableView();
        // Clicking the first row's enter area opens that group's wall.
        row(myList, 0).findViewById(R.id.enter_group_layout).performClick();
        return screen(GroupMurFragment.class);
    }

    @Test
    public void wallMapAndAgendaOfTheGroup() throws Exception {
        GroupMurFragment wall = enterFamille();
        ListView posts = ((PullToRefreshListView) wall.getView().findViewById(R.id.listView)).getRefreshableView();
        waitFor(() -> items(posts) == 1);
        assertEquals("Photo de la cérémonie", rowText(posts, 0, R.id.desc_tv));

        click(wall, R.id.group_tab_carte);
        GroupMapFragment carte = screen(GroupMapFragment.class);
        // A one-slot array lets the anonymous callback store the map. The lambdas below can then
        // read it, since captured locals must be effectively final.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) carte.getChildFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // The map is handed over asynchronously, so the wait covers both its arrival and the
        // marker for the geolocated publication.
        waitFor(() -> map[0] != null && map[0].getMarkers().size() == 1);
        // The marker's latitude must equal the seeded 48.85, within 1e-9.
        assertEquals(48.85, map[0].getMarkers().get(0).getPosition().latitude, 1e-9);

        click(carte, R.id.group_tab_agenda);
        GroupAgendaFragment agenda = screen(GroupAgendaFragment.class);
        ListView agendas = ((PullToRefreshListView) agenda.getView().findViewById(R.id.listView)).getRefreshableView();
        waitFor(() -> items(agendas) == 1);
        assertEquals("Messe anniversaire", rowText(agendas, 0, R.id.chassename_tv));

        // Opened again from her groups, the wall and its agenda show their saved lists, then the server's: each row once
        main.onBackPressed();
        // Two back presses are needed before the list of her groups is on top again, as
        // enterFirstGroup expects.
        main.onBackPressed();
        GroupMurFragment wallAgain = enterFirstGroup();
        waitForBackgroundWorkBeforeTheMainThread();
        // A row coming from both the saved list and the server's reply would make this count 2.
        assertEquals(1, items(((PullToRefreshListView) wallAgain.getView().findViewById(R.id.listView)).getRefreshableView()));
        click(wallAgain, R.id.group_tab_agenda);
        GroupAgendaFragment agendaAgain = screen(GroupAgendaFragment.class);
        waitForBackgroundWorkBeforeTheMainThread();
        // Same check for the agenda: a duplicated event would count 2.
        assertEquals(1, items(((PullToRefreshListView) agendaAgain.getView().findViewById(R.id.listView)).getRefreshableView()));
    }

    @Test
    public void aWallShownToAdminsOnlyStaysClosedToMembers() throws Exception {
        // Both wall flags are set to 0 for this group only.
        GroupMurFragment wall = enterFamille("allow_show", 0, "allow_add", 0);
        TextView noData = (TextView) wall.getView().findViewById(R.id.no_data_tv);
        assertEquals(app.getString(R.string.group_mur_admin_only), noData.getText().toString());
        // Besides the admin-only message, a member gets no button to publish.
        assertEquals(android.view.View.GONE, wall.getView().findViewById(R.id.btn_add_new_publication).getVisibility());
    }
}
