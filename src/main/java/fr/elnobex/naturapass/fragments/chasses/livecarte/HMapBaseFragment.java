package fr.elnobex.naturapass.fragments.chasses.livecarte;

import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.fragments.BaseFragment;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the live hunt screens (the live map, its wall, its discussion) and of the publication
 * details opened from them: the live bar (layout hmap_menu_bar) whose tabs call the hooks below,
 * the header naming the hunt, and the helpers these screens share for the publications they show.
 */
public class HMapBaseFragment extends BaseFragment {

    /** Codes of the live bar's tabs, given to setupMenuBarHMap. */
    public static final int HMAP_MUR = 10;
    public static final int HMAP_MAP = 20;
    public static final int HMAP_DISCUSSION = 30;

    /**
     * One listener serves all three tabs. setupMenuBarHMap leaves it off the current tab.
     */
    private final View.OnClickListener hmapTabListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.hmap_menu_map:
                    callLiveMapFragment();
                    break;
                case R.id.hmap_menu_mur:
                    callLiveMurFragment();
                    break;
                case R.id.hmap_menu_discussion:
                    callLiveDiscussionFragment();
                    break;
            }
        }
    };

    /**
     * The live bar of the view: map, wall and discussion tabs. The tab of the current screen
     * (HMAP_MUR, HMAP_MAP or HMAP_DISCUSSION) is selected and does nothing.
     */
    protected void setupMenuBarHMap(View view, int current) {
        View map = view.findViewById(R.id.hmap_menu_map);
        View mur = view.findViewById(R.id.hmap_menu_mur);
        View discussion = view.findViewById(R.id.hmap_menu_discussion);
        map.setSelected(current == HMAP_MAP);
        mur.setSelected(current == HMAP_MUR);
        discussion.setSelected(current == HMAP_DISCUSSION);
        // A null listener means a tap on the current tab does nothing instead of reopening the
        // same screen.
        map.setOnClickListener(current == HMAP_MAP ? null : hmapTabListener);
        mur.setOnClickListener(current == HMAP_MUR ? null : hmapTabListener);
        discussion.setOnClickListener(current == HMAP_DISCUSSION ? null : hmapTabListener);
    }

    /** The header of the live screens (layout hmap_header): the hunt's name. */
    protected void setupHeaderView(View view, MesLounges lounge) {
        TextView title = (TextView) view.findViewById(R.id.hmap_header_title);
        title.setText(lounge.getLoungeName());
        title.setTypeface(helevita_bold);
    }

    /**
     * Empty here, so a tab does nothing unless a subclass overrides its hook.
     */
    protected void callLiveMapFragment() {
    }

    protected void callLiveMurFragment() {
    }

    protected void callLiveDiscussionFragment() {
    }

    /**
     * Shows the processing status of a report (a publication of type 3) in status_tv, coloured
     * after it: processed, in progress, or anything else.
     */
    protected void updateStatus(Publications publication, LinearLayout layout_status, TextView status_tv) {
        int color;
        // Any status other than processed or in progress gets the not-processed colour.
        switch (publication.getStatusNumber()) {
            case Publications.TRAITE_STATUS:
                color = R.color.status_traite;
                break;
            case Publications.ECDT_STATUS:
                color = R.color.status_ecdt;
                break;
            default:
                color = R.color.status_non_traite;
                break;
        }
        status_tv.setText(publication.getStatusText());
        // color holds a resource id, which is resolved to a colour value here.
        status_tv.setTextColor(ContextCompat.getColor(mActivity, color));
        layout_status.setVisibility(View.VISIBLE);
    }

    /**
     * Removes a publication from a cached answer of the server ({"publications": [...]}) kept in
     * the common JSON file fileName.
     */
    protected void removePubFromCommonJsonCacheFile(String fileName, String postId) {
        String content = loadCommonJsonFile(fileName);
        // With no cached file or empty content, there is nothing to remove.
        if (TextUtils.isEmpty(content)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(content);
            // getJSONArray throws when the key is missing. The exception is logged and the file is
            // left unchanged.
            JSONArray publications = json.getJSONArray("publications");
            // Every entry with this id is dropped, duplicates included, and the other entries keep
            // their order.
            JSONArray kept = new JSONArray();
            for (int i = 0; i < publications.length(); i++) {
                JSONObject publication = publications.getJSONObject(i);
                if (!postId.equals(publication.optString("id"))) {
                    kept.put(publication);
                }
            }
            json.put("publications", kept);
            // The file is rewritten only after the whole content was parsed and filtered.
            writeCommonJsonfile(fileName, json.toString());
        } catch (Exception e) {
            Logger.e(getClass().getName(), "", e);
        }
    }
}
