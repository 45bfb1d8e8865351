/*
 * Displays a group's details read-only. onCreateView binds the views and builds the photo options,
 * then asks parseArguments for the group. The listener runs parseObject when the group arrives as
 * a string; once groupObject is set, it copies the id to groupID and calls display, which fills
 * the texts and loads the photo. Without arguments, or if no group results, the views keep their
 * layout content.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

/**
 * A group's information as its members see it (its admins edit it in CreateGroupFragmentStep1):
 * photo, name, description, access type, number of members and owner.
 */
public class GroupInfoFragment extends BaseFragment {

    private ImageView profile_image;
    private TextView name_tv, desc_tv, access_tv, members_tv, owner_tv;
    private DisplayImageOptions options;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.group_info_layout, container, false);
        profile_image = (ImageView) view.findViewById(R.id.profile_image);
        name_tv = (TextView) view.findViewById(R.id.name_tv);
        desc_tv = (TextView) view.findViewById(R.id.desc_tv);
        access_tv = (TextView) view.findViewById(R.id.access_tv);
        members_tv = (TextView) view.findViewById(R.id.members_tv);
        owner_tv = (TextView) view.findViewById(R.id.owner_tv);

        // The corner radius is half of the geo_button_with dimension, converted to whole pixels.
        options = new DisplayImageOptions.Builder()
                .displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.geo_button_with) / 2))
                .showImageOnLoading(R.drawable.defun_ic_no_group_image)
                .showImageForEmptyUri(R.drawable.defun_ic_no_group_image)
                .showImageOnFail(R.drawable.defun_ic_no_group_image)
                .cacheInMemory(true).imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        setupViews(view, true);
        name_tv.setTypeface(roboto_bold);

        if (getArguments() != null) {
            // parseObject(1, ...) fills groupObject from the received string; failures are
            // ignored, leaving the layout untouched.
            parseArguments(1, new GetObjectListener() {
                @Override
                public void onCompleted(String object) {
                    if (object != null) {
                        parseObject(1, object);
                    }
                    if (groupObject != null) {
                        groupID = groupObject.getGroupID();
                        display();
                    }
                }

                @Override
                public void onFailed(String error) {
                }
            });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.group1);
    }

    private void display() {
        name_tv.setText(groupObject.getGroupName());
        desc_tv.setText(groupObject.getDesc());
        // Access 0 shows private and 1 semi-private; every other value, negatives included, shows
        // public.
        if (groupObject.getAccess() == 0) {
            access_tv.setText(R.string.mes_private);
        } else if (groupObject.getAccess() == 1) {
            access_tv.setText(R.string.mes_semi_private);
        } else {
            access_tv.setText(R.string.mes_public);
        }
        int members = groupObject.getNbSubscribers();
        // The plural string is used only above 1, so 0 and 1 take the singular: 5 gives "5 " plus
        // members_plur.
        members_tv.setText(members + " " + getString(members > 1 ? R.string.members_plur : R.string.member_single));
        owner_tv.setText(getString(R.string.group_owner, groupObject.getOwnerFirstName() + " " + groupObject.getOwnerLastName()));
        // The photo is requested only for a non-empty path; otherwise the image view keeps the
        // drawable its layout gives it.
        if (!TextUtils.isEmpty(groupObject.getPhoto())) {
            imageLoader.displayImage(BaseWebService.getBaseImageUrl() + groupObject.getPhoto(), profile_image, options);
        }
    }
}
