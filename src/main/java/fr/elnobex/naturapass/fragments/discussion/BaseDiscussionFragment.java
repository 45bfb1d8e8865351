package fr.elnobex.naturapass.fragments.discussion;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.fragments.amis.AmisInvitePrepareEmailFragment;
import fr.elnobex.naturapass.pulltorefresh.PullToRefreshListView;

/**
 * Base of the conversation screens: their bar (layout discussion_menu_bar: 1 discussions, 2
 * friends), the opening of all the conversations of one kind from a section of the list, and the
 * session and maintenance handling of their requests.
 */
public class BaseDiscussionFragment extends BaseFragment {

    private final View.OnClickListener discussionTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.discussion_bar_discussions:
                    // The conversation list lies right under the other conversation screens.
                    onBackPress();
                    break;
                case R.id.discussion_bar_amis:
                    showScreen(AmisInvitePrepareEmailFragment.getInstance(""), "AmisInvitePrepareEmailFragment");
                    break;
            }
        }
    };

    /** The bar of the view, tab index selected: 1 discussions, 2 friends. The current tab does nothing. */
    @Override
    protected void setupMenuBar(View view, int index) {
        int[] tabs = {R.id.discussion_bar_discussions, R.id.discussion_bar_amis};
        for (int i = 0; i < tabs.length; i++) {
            View tab = view.findViewById(tabs[i]);
            // The index is 1-based and i is 0-based, so index 2 selects the friends tab (i = 1)
            // and index 1 selects the discussions tab (i = 0).
            tab.setSelected(i == index - 1);
            // The selected tab gets no listener, so tapping the current tab does nothing.
            tab.setOnClickListener(i == index - 1 ? null : discussionTabListener);
        }
    }

    /**
     * The conversation list shows the last few conversations of each kind under a section title: a
     * tap on the title shows all those of its kind (DiscussionDetailFragment). The other rows keep
     * the screen's own listener.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PullToRefreshListView list = (PullToRefreshListView) view.findViewById(R.id.discussion);
        // Screens whose layout has no list with this id keep their own row handling unchanged.
        if (list == null) {
            return;
        }
        ListView listView = list.getRefreshableView();
        // This wraps whatever listener the screen has set by now, so a screen must set its own row
        // listener in onCreateView. One set after this call replaces the wrapper and the section
        // taps with it.
        final AdapterView.OnItemClickListener screenListener = listView.getOnItemClickListener();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                if (item instanceof DiscussionFragment.SectionItem) {
                    String title = ((DiscussionFragment.SectionItem) item).title;
                    // The title is matched against the localized section strings: groups give type
                    // 1, hunts ("chasses") give 2, and any other title gives 0.
                    int type = title.equals(getString(R.string.chat_title_discussions_groups)) ? 1
                            : title.equals(getString(R.string.chat_title_discussions_chasses)) ? 2 : 0;
                    showScreen(DiscussionDetailFragment.getInstance(type), "DiscussionDetailFragment");
                } else if (screenListener != null) {
                    screenListener.onItemClick(parent, itemView, position, id);
                }
            }
        });
    }

    private void showScreen(Fragment fragment, String tag) {
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        // Added, not replaced, so the screen underneath stays in place and Back returns to it; the
        // discussions tab relies on this.
        transaction.add(R.id.content_frame, fragment, tag);
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
