/*
 * Shows a dialog listing members as rows with an avatar, a name and a selection marker, with the
 * window sized to most of the screen. onCreate inflates the layout and binds its views, fills
 * friendList from getMembers, then hands it to the inner FriendAdapter. The adapter reads
 * friendList directly and flips a Member's isSelected whenever its row is tapped, so the selection
 * is held only in the Member objects of this dialog instance. The close and cancel views dismiss
 * the dialog.
 */
package fr.elnobex.naturapass.fragments.carte;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.jaldalia.widget.ExpandableHeightListView;

import java.util.ArrayList;

public class FilterParticipantsDialog extends BaseDialog implements View.OnClickListener {

    private RelativeLayout valider_layout, llRoot, annuler_layout, rlClose;
    private ArrayList<Member> friendList;
    private TextView valider_bottom_tv, annuler_bottom_tv, title_dialog;
    private FriendAdapter adapater;
    private ExpandableHeightListView lvCloseFriends;

    public FilterParticipantsDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before setContentView adds content, and
        // throws if this call is made later.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.filter_participants_dialog);
        llRoot = (RelativeLayout) findViewById(R.id.root);
        valider_layout = (RelativeLayout) findViewById(R.id.valider_layout);
        annuler_layout = (RelativeLayout) findViewById(R.id.annuler_layout);
        lvCloseFriends = (ExpandableHeightListView) findViewById(R.id.lst_amis);
        valider_bottom_tv = (TextView) findViewById(R.id.valider_bottom_tv);
        annuler_bottom_tv = (TextView) findViewById(R.id.annuler_bottom_tv);
        title_dialog = (TextView) findViewById(R.id.title_dialog);
        rlClose = (RelativeLayout) findViewById(R.id.close);

        lvCloseFriends.setExpanded(false);
        rlClose.setOnClickListener(this);
        annuler_layout.setOnClickListener(this);
        valider_layout.setOnClickListener(this);
        // friendList must be filled before the adapter is attached, since getCount and getView
        // read the field directly.
        friendList = getMembers();
        adapater = new FriendAdapter();
        lvCloseFriends.setAdapter(adapater);

        overrideFonts(llRoot);
        annuler_bottom_tv.setTypeface(helevita_bold);
        valider_bottom_tv.setTypeface(helevita_bold);
        title_dialog.setTypeface(helevita_bold);
        // Runs after setContentView so the computed size replaces the window size set by the
        // layout.
        setSizeforDialog();
    }

    /**
     * Sizes the window to 95% of the screen width and 80% of its height, keeping the other current
     * window attributes through copyFrom. mContext must be a MainActivity or the cast throws. For
     * a 1080 by 1920 display, 1080 * 95 / 100 = 1026 and 1920 * 80 / 100 = 1536; the
     * multiplication comes first so the integer division does not truncate the percentage to zero.
     */
    public void setSizeforDialog() {

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((MainActivity) mContext).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        lp.copyFrom(getWindow().getAttributes());
        int width = (displaymetrics.widthPixels * 95 / 100);
        int height = (displaymetrics.heightPixels * 80 / 100);
        lp.width = width;
        lp.height = height;
        getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        // Cancel and close both dismiss the dialog; any other clicked id leaves it open.
        switch (v.getId()) {

            case R.id.annuler_layout:
            case R.id.close:
                dismiss();
                break;

        }
    }

    /**
     * Binds friendList to rows. A row inflated once keeps its child views in a ViewHolder stored
     * as its tag, so a recycled row skips findViewById.
     */
    public class FriendAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public FriendAdapter() {

            Context context = getContext();
            this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public int getCount() {

            return friendList.size();
        }

        /**
         * Returns the position itself rather than the Member; callers that need the member read
         * friendList at that index.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View myView = convertView;
            ViewHolder holder;

            if (myView == null) {
                myView = mInflater.inflate(R.layout.carte_friend_filter_item, parent, false);
                holder = new ViewHolder();
                holder.tvTitle = (TextView) myView.findViewById(R.id.text_tv);
                holder.ivLogo = (ImageView) myView.findViewById(R.id.logo_image);
                holder.cbState = (ImageView) myView.findViewById(R.id.chkState);
                holder.mRelativeLayoutMain = (RelativeLayout) myView.findViewById(R.id.text_layout);
                myView.setTag(holder);
            } else {
                holder = (ViewHolder) myView.getTag();
            }
            // Every bind rewrites the avatar, name, marker and click listener, because a recycled
            // row may still show another member's values.
            final Member friend = friendList.get(position);
            imageLoader.displayImage(friend.imagePath, holder.ivLogo, avatarOptions);
            holder.tvTitle.setText(friend.name);
            holder.cbState.setSelected(friend.isSelected);

            final ViewHolder viewHolder = holder;
            // A new listener is set on each bind so it captures this position's Member. Because
            // the toggle writes isSelected on the Member and not only on the view, the state is
            // restored by setSelected above when the row is rebound after scrolling.
            holder.mRelativeLayoutMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (friend.isSelected) {
                        viewHolder.cbState.setSelected(false);
                        friend.isSelected = false;
                    } else {
                        viewHolder.cbState.setSelected(true);
                        friend.isSelected = true;
                    }
                }
            });

            return myView;
        }

        class ViewHolder {
            TextView tvTitle;
            RelativeLayout mRelativeLayoutMain;
            ImageView ivLogo;
            ImageView cbState;
        }
    }

    /**
     * Returns a new list on each call with three members, ids 0 to 2, asset image paths and none
     * selected.
     */
    public ArrayList<Member> getMembers() {
        ArrayList<Member> menus = new ArrayList<Member>();
        menus.add(new Member(0, "Claire Morel", "assets://samples/amis_1.png", false));
        menus.add(new Member(1, "Paul Girard", "assets://samples/amis_2.png", false));
        menus.add(new Member(2, "Henri Lefebvre", "assets://samples/amis_3.png", false));
        return menus;
    }

    /**
     * isSelected is the only field the dialog changes after construction; the adapter's row
     * listener toggles it.
     */
    class Member {
        public int id;
        public String name;
        public String imagePath;
        public boolean isSelected = false;

        public Member(int ID, String mName, String mImagePath, boolean mismenber) {
            this.id = ID;
            this.name = mName;
            this.imagePath = mImagePath;
            this.isSelected = mismenber;

        }
    }
}
