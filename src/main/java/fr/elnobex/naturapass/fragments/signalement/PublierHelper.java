/*
 * Converts a Publications object into a PendingPublication ready to be stored and sent later.
 * Common fields are copied straight from the publication: a fresh id, the publications URL,
 * location, legend, tags, creation time and color. The content depends on whether the publication
 * is a plain publication or a signalement and whether it carries media. Text-only posts get a JSON
 * body built by createJSON. Media posts instead get the file path, encoded text and sharing fields
 * set individually. Sharing choices come from preferences written by earlier screens, and any
 * exception is printed and turned into a null result.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.text.TextUtils;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.BaseMapPoint;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.EmojiTextUtils;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.syncadapter.provider.PendingPublication;

import java.util.UUID;

import org.json.JSONObject;

public class PublierHelper {

    private PendingPublication pendingPost;

    /**
     * Builds {"publication":{content, guid, created, type, status, publicationcolor, groups,
     * hunts, users, sharing:{withouts, share}, geolocation:{longitude, latitude, altitude,
     * address}, legend?}}. Child objects are attached before they are filled. This works because
     * JSONObject stores the reference, so later puts still appear in the output.
     */
    private static JSONObject createJSON(MainActivity context, Publications p) {
        JSONObject data, publication, sharing, geolocation;
        try {
            data = new JSONObject();
            publication = new JSONObject();
            sharing = new JSONObject();
            geolocation = new JSONObject();

            // A null default means missing and empty preferences both fall through to the "[]"
            // literal below.
            String publicationGroups = PreferenceUtils.getString("publication_group_ids", null, context);
            String publicationHunts = PreferenceUtils.getString("publication_hunt_ids", null, context);
            String publicationPerson = PreferenceUtils.getString("publication_person_ids", null, context);


            data.put("publication", publication);
            publication.put("content", EmojiTextUtils.encodeEmoji(p.getContent()));
            // A new GUID is generated per call, so building twice for the same publication yields
            // different guids. It is also independent of the PendingPublication id.
            publication.put("guid", UUID.randomUUID().toString());
            publication.put("created", DateUtils.getCurrentFrDateTime());
            publication.put("type", p.getType());
            publication.put("status", p.getStatusNumber());
            // With no color, the JSON carries an empty string, whereas createPublicationObject
            // simply leaves the color unset.
            if (p.getColor() != null) {
                publication.put("publicationcolor", String.valueOf(p.getColor().id));
            } else {
                publication.put("publicationcolor", "");
            }
            if (!TextUtils.isEmpty(publicationGroups)) {
                publication.put("groups", publicationGroups);
            } else {
                publication.put("groups", "[]");
            }
            if (!TextUtils.isEmpty(publicationHunts)) {
                publication.put("hunts", publicationHunts);
            } else {
                publication.put("hunts", "[]");
            }
            if (!TextUtils.isEmpty(publicationPerson)) {
                publication.put("users", publicationPerson);
            } else {
                publication.put("users", "[]");
            }
            publication.put("sharing", sharing);
            publication.put("geolocation", geolocation);

            // The legend key is omitted entirely when the legend is empty.
            if (!TextUtils.isEmpty(p.getLegend())) {
                publication.put("legend", p.getLegend());
            }

            String withOut = PreferenceManager.getWithOutID(context);
            // The literal string "null" is treated like an absent value and replaced by "[]".
            if (!TextUtils.isEmpty(withOut) && !withOut.equals("null")) {
                sharing.put("withouts", withOut);
            } else {
                sharing.put("withouts", "[]");
            }

            String share = p.getShare();
            // An empty or null share becomes "0".
            if (!TextUtils.isEmpty(share)) {
                sharing.put("share", share);
            } else {
                sharing.put("share", "0");
            }

            geolocation.put("longitude", p.getLongi());
            geolocation.put("latitude", p.getLati());
            geolocation.put("altitude", p.getAltitude());
            geolocation.put("address", p.getAddress());

            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static PendingPublication createPublicationObject(MainActivity context, Publications p) {
        // Null input returns null before any object is created.
        if (p == null || context == null) {
            return null;
        }
        // This local hides the unused field of the same name.
        PendingPublication pendingPost = new PendingPublication();
        try {
            String urlPublications = context.getString(R.string.getpublications_url);
            pendingPost.setId(UUID.randomUUID().toString());
            pendingPost.setUrlString(urlPublications);
            pendingPost.setAddress(p.getAddress());
            pendingPost.setLat(p.getLati());
            pendingPost.setLon(p.getLongi());
            pendingPost.setAltitude(p.getAltitude());
            pendingPost.setLegend(p.getLegend());
            pendingPost.setTags(p.getTag());
            pendingPost.setCreatedTime(DateUtils.getCurrentFrDateTime());
            if (p.getColor() != null)
                pendingPost.setColor(String.valueOf(p.getColor().id));

            // Types other than these two still return the object with the common fields set, but
            // with no content or type.
            if (p.getType() == BaseMapPoint.TYPE_PUBLICATION) {

                if (TextUtils.isEmpty(p.getMediaType())) {
                    JSONObject json = createJSON(context, p);
                    pendingPost.setContent(json.toString());

                    pendingPost.setType("MESSAGE_TYPE");
                } else {
                    pendingPost.setFileName(p.getMediaPath());
                    pendingPost.setContent(EmojiTextUtils.encodeEmoji(p.getContent()));
                    pendingPost.setShare(p.getShare());
                    pendingPost.setWithouts(PreferenceManager.getWithOutID(context));

                    // Uses "" as the default here, and the raw preference strings are passed
                    // without the "[]" substitution used in createJSON. Person ids are not sent on
                    // this path.
                    String publicationGroups = PreferenceUtils.getString("publication_group_ids", "", context);
                    pendingPost.setPublicationGroup(publicationGroups);
                    String publicationHunts = PreferenceUtils.getString("publication_hunt_ids", "", context);
                    pendingPost.setPublicationChasse(publicationHunts);

                    // "100" gives PHOTO_TYPE, and any other non-empty media type gives VIDEO_TYPE.
                    if (p.getMediaType().equalsIgnoreCase("100")) {
                        pendingPost.setType("PHOTO_TYPE");
                    } else {
                        pendingPost.setType("VIDEO_TYPE");
                    }
                }
            } else if (p.getType() == BaseMapPoint.TYPE_SIGNALEMENT) {
                // Only signalements carry the stored observation JSON, in both text and photo
                // form. An unset preference yields an empty string.
                pendingPost.setObservation(PreferenceUtils.getString("obser_value", "", context));

                if (TextUtils.isEmpty(p.getMediaType())) {
                    JSONObject json = createJSON(context, p);
                    pendingPost.setContent(json.toString());

                    pendingPost.setType("SIGNALEMENT_TEXT_TYPE");
                } else {
                    pendingPost.setFileName(p.getMediaPath());
                    pendingPost.setContent(EmojiTextUtils.encodeEmoji(p.getContent()));
                    pendingPost.setShare(p.getShare());
                    pendingPost.setWithouts(PreferenceManager.getWithOutID(context));

                    String publicationGroups = PreferenceUtils.getString("publication_group_ids", "", context);
                    pendingPost.setPublicationGroup(publicationGroups);
                    String publicationHunts = PreferenceUtils.getString("publication_hunt_ids", "", context);
                    pendingPost.setPublicationChasse(publicationHunts);

                    // Signalement media always uses the photo type, whatever the media type value.
                    pendingPost.setType("SIGNALEMENT_PHOTO_TYPE");
                }
            }
            return pendingPost;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
