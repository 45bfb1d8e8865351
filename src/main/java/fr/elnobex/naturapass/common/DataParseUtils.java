/*
 * Converts server JSON into the app's bean objects and, in a few places, turns bean objects back
 * into JSON text, with one static method per kind of record. Each parser creates a fresh bean and
 * copies a key only when it is present. On bad input a method may let JSONException escape, log or
 * print it and return null, or swallow it and return a partly filled bean, depending on the
 * method. Nested records reuse the sibling parsers here: publications call parseComment,
 * parserObservation, parseGroupItem and parseLounges, conversations call parseGroupItem and
 * parseLounges, and profile saving calls parseDefuntProfile. Some methods also read or write local
 * stores (GroupDB, HuntDB, DefuntDB, PreferenceManager, Utils common files) instead of only
 * returning values.
 */
package fr.elnobex.naturapass.common;

import android.content.Context;
import android.text.TextUtils;

import fr.elnobex.naturapass.bean.AddressFavorite;
import fr.elnobex.naturapass.bean.AlbumDetailItem;
import fr.elnobex.naturapass.bean.AlbumItem;
import fr.elnobex.naturapass.bean.AvisDeces;
import fr.elnobex.naturapass.bean.BaseMapPoint;
import fr.elnobex.naturapass.bean.Brand;
import fr.elnobex.naturapass.bean.BreedDog;
import fr.elnobex.naturapass.bean.Calibre;
import fr.elnobex.naturapass.bean.CardContent;
import fr.elnobex.naturapass.bean.CarteLocal;
import fr.elnobex.naturapass.bean.CircleShape;
import fr.elnobex.naturapass.bean.ColorItem;
import fr.elnobex.naturapass.bean.Comments;
import fr.elnobex.naturapass.bean.Conversation;
import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.bean.Discussion;
import fr.elnobex.naturapass.bean.Dog;
import fr.elnobex.naturapass.bean.FriendRequest;
import fr.elnobex.naturapass.bean.FriendsList;
import fr.elnobex.naturapass.bean.Group;
import fr.elnobex.naturapass.bean.GroupValidation;
import fr.elnobex.naturapass.bean.MapPoint;
import fr.elnobex.naturapass.bean.MediaTags;
import fr.elnobex.naturapass.bean.MesGroupItem;
import fr.elnobex.naturapass.bean.MesLounges;
import fr.elnobex.naturapass.bean.NewsData;
import fr.elnobex.naturapass.bean.Notifications;
import fr.elnobex.naturapass.bean.Observation;
import fr.elnobex.naturapass.bean.ObservationCard;
import fr.elnobex.naturapass.bean.ObservationCardDetail;
import fr.elnobex.naturapass.bean.Paper;
import fr.elnobex.naturapass.bean.PolygonShape;
import fr.elnobex.naturapass.bean.PolylineShape;
import fr.elnobex.naturapass.bean.PublicationFavorite;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.Receiver;
import fr.elnobex.naturapass.bean.RectangleShape;
import fr.elnobex.naturapass.bean.Shape;
import fr.elnobex.naturapass.bean.ShareUser;
import fr.elnobex.naturapass.bean.TousLesMembers;
import fr.elnobex.naturapass.bean.TypeDog;
import fr.elnobex.naturapass.bean.UserLocked;
import fr.elnobex.naturapass.bean.Weapon;
import fr.elnobex.naturapass.bean.WeaponAlbum;
import fr.elnobex.naturapass.database.DefuntDB;
import fr.elnobex.naturapass.database.GroupDB;
import fr.elnobex.naturapass.database.HuntDB;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder of static conversion helpers with no fields of its own, so each method works only from
 * its arguments and the singletons or helpers it calls.
 */
public class DataParseUtils {

    /**
     * Builds a Publications from one feed or map item; absent keys leave the bean's defaults. It
     * declares JSONException, so a key holding the wrong kind of value, such as sharing or owner
     * given as a string, aborts the whole item and the caller receives the exception.
     * Integer.parseInt on likes can also throw NumberFormatException. Nested comments,
     * observations, groups and hunts go through the sibling parsers, and any null they return is
     * skipped rather than added.
     */
    public static Publications parsePublication(JSONObject dataChild) throws JSONException {
        Publications pubs = new Publications();
        // Filled from either comments layout below and always attached to the bean, so the result
        // carries an empty list rather than no list when the item has no comments.
        ArrayList<Comments> commentList = new ArrayList<>();

        // getString returns the text of whatever value is stored, so a numeric id 12 becomes "12";
        // the post id must be set here because the comment parsing below copies it into every
        // comment.
        if (dataChild.has("id")) {
            pubs.setPostId(dataChild.getString("id"));
        }

        // has alone is true for a key mapped to JSON null, so the isNull test is what lets an
        // explicit null leave content unset instead of reading it through getString.
        if (dataChild.has("content") && !dataChild.isNull("content")) {
            pubs.setContent(dataChild.getString("content"));
        }


        // media is read only when its value is an object; a null, a string or an array under that
        // key is ignored instead of making getJSONObject throw.
        if (dataChild.has("media") && (dataChild.get("media") instanceof JSONObject)) {
            JSONObject media = dataChild.getJSONObject("media");
            if (media.has("id")) {
                pubs.setMediaId(media.getString("id"));
            }
            if (media.has("name")) {
                pubs.setMediaName(media.getString("name"));
            }
            if (media.has("type")) {
                pubs.setMediaType(media.getString("type"));
            }
            if (media.has("state")) {
                pubs.setMediaState(media.getString("state"));
            }
            if (media.has("path")) {
                pubs.setMediaPath(media.getString("path"));
            }
            if (media.has("created")) {
                pubs.setMediaCreated(media.getString("created"));
            }
            if (media.has("updated")) {
                pubs.setMediaUpdated(media.getString("updated"));
            }
            if (media.has("tags")) {
                // tags must be an array when present; any other type makes getJSONArray throw,
                // which ends the whole publication parse through the declared JSONException.
                JSONArray dataMediaTag = media.getJSONArray("tags");
                for (int m = 0; m < dataMediaTag.length(); m++) {
                    MediaTags mediaTag = new MediaTags();
                    final JSONObject mediaChild = dataMediaTag.getJSONObject(m);
                    if (mediaChild.has("id")) {
                        mediaTag.setId(mediaChild.getString("id"));
                    }

                    if (mediaChild.has("name")) {
                        mediaTag.setName(mediaChild.getString("name"));
                    }

                    if (mediaChild.has("created")) {
                        mediaTag.setCreated(mediaChild.getString("created"));
                    }

                    if (mediaChild.has("checked")) {
                        mediaTag.setChecked(mediaChild.getString("checked"));
                    }
                }
            }
        }

        if (dataChild.has("likes")) {
            // likes is read as text and then parsed, so both 5 and "5" give 5, while a non-numeric
            // value such as "" throws NumberFormatException out of this method.
            pubs.setLikesCount(Integer.parseInt(dataChild.getString("likes")));
        }

        // isUserLike arrives either as a JSON boolean or as an integer flag: 1 maps to true, any
        // other integer to false, and any other type such as the string "1" leaves the bean
        // unchanged.
        if (dataChild.has("isUserLike")) {
            Object object = dataChild.get("isUserLike");
            if (object instanceof Boolean) {
                pubs.setIsUserlike(dataChild.getBoolean("isUserLike"));
            } else if (object instanceof Integer) {
                pubs.setIsUserlike(dataChild.getInt("isUserLike") == 1);
            }
        }

        if (dataChild.has("created")) {
            pubs.setCreated(dataChild.getString("created"));
        }

        // Same null guard as content: a legend key mapped to JSON null leaves the legend unset.
        if (dataChild.has("legend") && !dataChild.isNull("legend")) {
            pubs.setLegend(dataChild.getString("legend"));
        }

        if (dataChild.has("sharing")) {
            // sharing is not type-checked like media or color, so a value that is not an object
            // throws and aborts the item.
            JSONObject SharingObj = dataChild.getJSONObject("sharing");
            if (SharingObj.has("share")) {
                pubs.setShare(SharingObj.getString("share"));
            }

            if (SharingObj.has("withouts")) {
                JSONArray withouts = SharingObj.getJSONArray("withouts");
                for (int cnt = 0; cnt < withouts.length(); cnt++) {
                }
            }
        }

        if (dataChild.has("owner")) {
            // owner must be an object when present; getJSONObject throws otherwise.
            JSONObject ownerObj = dataChild.getJSONObject("owner");
            if (ownerObj.has("id")) {
                pubs.setOwnerId(ownerObj.getString("id"));
            }

            if (ownerObj.has("firstname")) {
                pubs.setOwnerFirstName(ownerObj.getString("firstname"));
            }

            if (ownerObj.has("lastname")) {
                pubs.setOwnerLastName(ownerObj.getString("lastname"));
            }

            // photo takes priority over profilepicture when both exist; only one of them is
            // stored.
            if (ownerObj.has("photo")) {
                pubs.setOwnerProfilePicture(ownerObj.getString("photo"));
            } else if (ownerObj.has("profilepicture")) {
                pubs.setOwnerProfilePicture(ownerObj.getString("profilepicture"));
            }

            if (ownerObj.has("usertag")) {
                pubs.setOwnerUserTag(ownerObj.getString("usertag"));
            }
        }

        // Only an object value is read; setGeoLoc("true") runs whenever that object exists, even
        // when it has no latitude or longitude keys.
        if (dataChild.has("geolocation") && (dataChild.get("geolocation") instanceof JSONObject)) {
            JSONObject geolocationObj = dataChild.getJSONObject("geolocation");
            if (geolocationObj.has("latitude")) {
                pubs.setLati(geolocationObj.getString("latitude"));
            }

            if (geolocationObj.has("longitude")) {
                pubs.setLongi(geolocationObj.getString("longitude"));
            }

            if (geolocationObj.has("address")) {
                pubs.setAddress(geolocationObj.getString("address"));
            }

            if (geolocationObj.has("altitude")) {
                pubs.setAltitude(geolocationObj.getString("altitude"));
            }

            pubs.setGeoLoc("true");
        }

        // Two layouts are accepted: an object holding total and a data array, or a bare array with
        // the count in a sibling totalComments key. Any other type under comments adds nothing,
        // and the total is only read when its layout matches.
        if (dataChild.has("comments")) {
            Object object = dataChild.get("comments");
            if (object instanceof JSONObject) {
                JSONObject commentsObj = dataChild.getJSONObject("comments");
                if (commentsObj.has("total")) {
                    // getInt accepts a number or numeric text, so "7" and 7 both give 7.
                    pubs.setTotalComments(commentsObj.getInt("total"));
                }

                if (commentsObj.has("data")) {
                    JSONArray dataComments = commentsObj.getJSONArray("data");
                    int size = dataComments.length();
                    for (int j = 0; j < size; j++) {
                        final JSONObject item = dataComments.getJSONObject(j);
                        // Each comment is tagged with this post's id. parseComment returns null
                        // when reading a field raises JSONException, so one bad comment is dropped
                        // while the rest are kept.
                        Comments commentItem = parseComment(item, pubs.getPostId());
                        if (commentItem != null) {
                            commentList.add(commentItem);
                        }
                    }
                }
            } else if (object instanceof JSONArray) {
                if (dataChild.has("totalComments")) {
                    pubs.setTotalComments(dataChild.getInt("totalComments"));
                }

                JSONArray dataComments = dataChild.getJSONArray("comments");
                for (int j = 0; j < dataComments.length(); j++) {
                    final JSONObject item = dataComments.getJSONObject(j);
                    Comments commentItem = parseComment(item, pubs.getPostId());
                    if (commentItem != null) {
                        commentList.add(commentItem);
                    }
                }
            }
        }
        pubs.setComments(commentList);

        if (dataChild.has("reported")) {
            // getBoolean accepts a JSON boolean or the text "true"/"false"; a numeric flag such as
            // 1 throws here.
            pubs.setReported(dataChild.getBoolean("reported"));
        }

        if (dataChild.has("observations")) {
            // Each observation is appended to the list returned by getObservation, so that getter
            // must return a non-null list for this to work.
            JSONArray array = dataChild.getJSONArray("observations");
            int size = array.length();
            for (int i = 0; i < size; i++) {
                Observation object = parserObservation(array.getJSONObject(i));
                if (object != null) {
                    pubs.getObservation().add(object);
                }
            }
        }

        // Groups are set only when the value is an array; a key holding anything else leaves the
        // bean's groups untouched. Elements that parseGroupItem rejects with null are skipped.
        if (dataChild.has("groups")) {
            ArrayList<MesGroupItem> szListGroup = new ArrayList<MesGroupItem>();
            if (dataChild.get("groups") instanceof JSONArray) {
                JSONArray jArray = dataChild.getJSONArray("groups");
                int nbItems = jArray.length();
                for (int i = 0; i < nbItems; i++) {
                    final JSONObject obj = jArray.getJSONObject(i);
                    MesGroupItem groupDetail = parseGroupItem(obj);
                    if (groupDetail != null) {
                        szListGroup.add(groupDetail);
                    }
                }
                pubs.setGroupes(szListGroup);
            }
        }

        // Same rule as groups: only an array replaces the hunts, and entries parseLounges rejects
        // with null are dropped.
        if (dataChild.has("hunts")) {
            ArrayList<MesLounges> szListLounge = new ArrayList<MesLounges>();
            if (dataChild.get("hunts") instanceof JSONArray) {
                JSONArray jArray = dataChild.getJSONArray("hunts");
                int nbItems = jArray.length();
                for (int i = 0; i < nbItems; i++) {
                    final JSONObject obj = jArray.getJSONObject(i);
                    MesLounges loungeDetail = parseLounges(obj);
                    if (loungeDetail != null) {
                        szListLounge.add(loungeDetail);
                    }
                }
                pubs.setHunts(szListLounge);
            }
        }

        // Every array element becomes a ShareUser even when id or fullname is missing, in which
        // case that field keeps its default; a non-array value leaves the bean's users untouched.
        if (dataChild.has("shareusers")) {
            ArrayList<ShareUser> szListUsers = new ArrayList<ShareUser>();
            if (dataChild.get("shareusers") instanceof JSONArray) {
                JSONArray jArray = dataChild.getJSONArray("shareusers");
                int nbItems = jArray.length();
                for (int i = 0; i < nbItems; i++) {
                    ShareUser userObj = new ShareUser();
                    final JSONObject obj = jArray.getJSONObject(i);
                    if (obj.has("id")) {
                        userObj.id = obj.getString("id");
                    }

                    if (obj.has("fullname")) {
                        userObj.name = obj.getString("fullname");
                    }

                    szListUsers.add(userObj);
                }
                pubs.setUsers(szListUsers);
            }
        }

        if (dataChild.has("mobile_markers")) {
            // mobile_markers must be an object when present; picto and photo are each copied only
            // when their key exists.
            JSONObject markerObj = dataChild.getJSONObject("mobile_markers");
            if (markerObj.has("picto")) {
                pubs.setMarkerPicto(markerObj.getString("picto"));
            }

            if (markerObj.has("photo")) {
                pubs.setMarkerPhoto(markerObj.getString("photo"));
            }
        }

        // color is read only when it is an object; its id is read with getInt, so "3" and 3 both
        // work.
        if (dataChild.has("color") && (dataChild.get("color") instanceof JSONObject)) {
            JSONObject colorObj = dataChild.getJSONObject("color");
            ColorItem mColor = new ColorItem();
            if (colorObj.has("id")) {
                mColor.id = colorObj.getInt("id");
            }

            if (colorObj.has("name")) {
                mColor.name = colorObj.getString("name");
            }

            if (colorObj.has("color")) {
                mColor.color = colorObj.getString("color");
            }
            pubs.setColor(mColor);
        }
        // c_updated is read as a long; when absent the time is set to 0 rather than left at the
        // bean's default.
        if(dataChild.has("c_updated")){
            pubs.setUpdatedTime(dataChild.getLong("c_updated"));
        }else{
            pubs.setUpdatedTime(0);
        }

        // object_type takes priority over type, and with neither the item is a plain publication.
        // Example: an item with type 2 and no object_type gets type 2; one with both keeps
        // object_type.
        if(dataChild.has("object_type")){
            pubs.setType(dataChild.getInt("object_type"));
        }else if(dataChild.has("type")){
            pubs.setType(dataChild.getInt("type"));
        }else{
            pubs.setType(BaseMapPoint.TYPE_PUBLICATION);
        }

        // Relies on the type chosen just above; status is read only for the signalement type, so
        // other types keep whatever statusNumber the bean starts with.
        if(pubs.getType() == BaseMapPoint.TYPE_SIGNALEMENT){
            if(dataChild.has("status")){
                pubs.setStatusNumber(dataChild.getInt("status"));
            }
        }


        return pubs;
    }

    /**
     * Builds a map marker publication from a locally stored CarteLocal row rather than JSON,
     * turning numeric fields into text with + "". Returns null for a null row. Group and hunt ids
     * are stored as comma-joined text and resolved one by one against GroupDB and HuntDB, so only
     * groups and hunts found locally end up on the result.
     */
    public static Publications parsePublicationOnMap(CarteLocal dataChild) {
        Publications pubs = new Publications();
        if (dataChild == null) {
            return null;
        }

        pubs.setPostId(dataChild.postId + "");
        pubs.setOwnerId(dataChild.ownerId + "");
        pubs.setMarkerPicto(dataChild.picto);
        pubs.setLegend(dataChild.legend);
        pubs.setLati(dataChild.lat + "");
        pubs.setLongi(dataChild.lon + "");
        pubs.setGeoLoc("true");
        pubs.setMediaType(dataChild.type);
        pubs.setShare(dataChild.sharing + "");
        pubs.setOwnerFirstName(dataChild.ownerName);
        // The owner's whole name goes into the first name, and the last name is set to empty text
        // so it is not left at the bean's default.
        pubs.setOwnerLastName("");
        pubs.setContent(dataChild.text);
        pubs.setType(dataChild.objectType);
        pubs.setStatusNumber(dataChild.getStatus());
        try {
            // The 1000L literal makes the multiplication happen in long arithmetic before
            // formatting. If formatting throws, the trace is printed and the updated time is
            // skipped too, since it is set inside the same try, while the group and hunt steps
            // still run.
            pubs.setCreated(DateUtils.longToStringDateTime("yyyy-MM-dd'T'HH:mm:ssZZZZ", dataChild.createdTime * 1000L));
            pubs.setUpdatedTime(dataChild.updateTime);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // TextUtils.isEmpty treats both null and "" as empty, so a row without groups leaves the
        // publication's groups untouched.
        if (!TextUtils.isEmpty(dataChild.groups)) {
            ArrayList<MesGroupItem> szListGroup = new ArrayList<MesGroupItem>();
            GroupDB groupDB = GroupDB.getInstance();
            // The stored text looks like a bracketed list: "[3,7]" splits into "[3" and "7]", and
            // stripping the brackets leaves 3 and 7 for the lookup. A piece that is blank or has
            // spaces, as in "[]" or "[3, 7]", makes Integer.parseInt throw NumberFormatException
            // out of this method.
            String[] jroups = dataChild.groups.split(",");
            for (int i = 0; i < jroups.length; i++) {
                MesGroupItem group = groupDB.get(Integer.parseInt(jroups[i].replace("[", "").replace("]", "")));
                // Ids missing from the local table come back null and are skipped, so the list can
                // be shorter than the stored id text.
                if (group != null) {
                    szListGroup.add(group);
                }
            }
            pubs.setGroupes(szListGroup);
        }

        if (!TextUtils.isEmpty(dataChild.hunts)) {
            ArrayList<MesLounges> szListLounge = new ArrayList<MesLounges>();
            HuntDB mBD = HuntDB.getInstance();
            // Same bracket stripping and lookup as groups, against HuntDB; unknown ids are skipped
            // and bad pieces throw.
            String[] jhunts = dataChild.hunts.split(",");
            for (int i = 0; i < jhunts.length; i++) {
                MesLounges lounge = mBD.get(Integer.parseInt(jhunts[i].replace("[", "").replace("]", "")));
                if (lounge != null) {
                    szListLounge.add(lounge);
                }
            }
            pubs.setHunts(szListLounge);
        }

        return pubs;
    }

    /**
     * Wraps a MesLounges entry as a Publications so it can be placed with the map markers: only
     * id, owner and meeting coordinates are copied, the media type is tagged "AGENDA_TYPE", the
     * type is a plain publication and share is "0". Returns null for a null input.
     */
    public static Publications parseAgendaOnMap(MesLounges dataChild) {
        Publications pubs = new Publications();
        if (dataChild == null) {
            return null;
        }
        pubs.setPostId(dataChild.getLoungeId() + "");
        pubs.setOwnerId(dataChild.getOwnerId() + "");
        pubs.setLati(dataChild.getMeetingLat() + "");
        pubs.setLongi(dataChild.getMeetingLon() + "");
        pubs.setMediaType("AGENDA_TYPE");
        pubs.setType(BaseMapPoint.TYPE_PUBLICATION);
        pubs.setShare("0");
        return pubs;
    }

    /**
     * Builds one Comments for the post whose id is passed in. Any JSONException is logged and
     * turns the whole comment into null, so the post id is attached only when every earlier read
     * succeeded; a non-numeric likes value is not caught here and propagates as
     * NumberFormatException.
     */
    public static Comments parseComment(JSONObject dataChild, String postId) {
        Comments comment = null;
        try {
            comment = new Comments();
            if (dataChild.has("id")) {
                comment.setCommentId(dataChild.getString("id"));
            }

            if (dataChild.has("created")) {
                comment.setCreated(dataChild.getString("created"));
            }

            if (dataChild.has("content")) {
                comment.setContent(dataChild.getString("content"));
            }

            if (dataChild.has("likes")) {
                // Parsed from its text, as for publications: 5 and "5" both give 5.
                comment.setLikesCount(Integer.parseInt(dataChild.getString("likes")));
            }

            // Same two encodings as the publication flag: a boolean, or an integer where only 1
            // means true; other types leave the comment unchanged.
            if (dataChild.has("isUserLike")) {
                Object object = dataChild.get("isUserLike");
                if (object instanceof Boolean) {
                    comment.setUserLike(dataChild.getBoolean("isUserLike"));
                } else if (object instanceof Integer) {
                    comment.setUserLike(dataChild.getInt("isUserLike") == 1);
                }
            }

            if (dataChild.has("owner")) {
                // owner must be an object; otherwise the JSONException makes this method return
                // null.
                JSONObject commentOwnerObj = dataChild
                        .getJSONObject("owner");
                if (commentOwnerObj.has("id")) {
                    comment.setOwnerId(commentOwnerObj.getString("id"));
                }

                if (commentOwnerObj.has("firstname")) {
                    comment.setOwnerFirstName(commentOwnerObj.getString("firstname"));
                }

                if (commentOwnerObj.has("lastname")) {
                    comment.setOwnerLastName((commentOwnerObj.getString("lastname")));
                }

                // photo is preferred over profilepicture, matching the publication owner rule.
                if (commentOwnerObj.has("photo")) {
                    comment.setOwnerProfilePicture(commentOwnerObj.getString("photo"));
                } else if (commentOwnerObj.has("profilepicture")) {
                    comment.setOwnerProfilePicture(commentOwnerObj.getString("profilepicture"));
                }

                if (commentOwnerObj.has("usertag")) {
                    comment.setOwnerUserTag(commentOwnerObj.getString("usertag"));
                }
            }
            comment.setPostId(postId);
        } catch (JSONException e) {
            Logger.d("DataParseUtils.parseComment", "", e);
            comment = null;
        }
        return comment;
    }

    /**
     * Builds a MesLounges from an item in either of two layouts: a flat meetingAddress object with
     * flat meetingDate and endDate keys, or a nested meeting object holding address and
     * date_begin/date_end. Any JSONException prints its trace and returns null, discarding the
     * fields already read. The connected object describes the current user's membership and,
     * through its access value, decides both the admin flag and where the allow_ flags are read
     * from.
     */
    public static MesLounges parseLounges(JSONObject dataChild) {
        MesLounges dataLounge = new MesLounges();
        try {
            if (dataChild.has("id")) {
                // The lounge id is an integer here while owner and subscriber ids are kept as
                // text.
                dataLounge.setLoungeId(dataChild.getInt("id"));
            }

            if (dataChild.has("owner")) {
                JSONObject jOwner = dataChild.getJSONObject("owner");
                if (jOwner.has("id")) {
                    dataLounge.setOwnerId(jOwner.getString("id"));
                }

                if (jOwner.has("firstname")) {
                    dataLounge.setOwnerFirstName(jOwner.getString("firstname"));
                }

                if (jOwner.has("lastname")) {
                    dataLounge.setOwnerLastName(jOwner.getString("lastname"));
                }

                if (jOwner.has("fullname")) {
                    dataLounge.setOwnerFullName((jOwner.getString("fullname")));
                }

                if (jOwner.has("usertag")) {
                    dataLounge.setOwnerUserTag(jOwner.getString("usertag"));
                }

                // profilepicture is preferred over photo here, the reverse of the publication and
                // comment owners.
                if (jOwner.has("profilepicture")) {
                    dataLounge.setOwnerUserPhoto(jOwner.getString("profilepicture"));
                } else if (jOwner.has("photo")) {
                    dataLounge.setOwnerUserPhoto(jOwner.getString("photo"));
                }
            }

            // geolocation may be an integer flag or a boolean; integers other than 0 or 1, and any
            // other type, leave the bean unchanged.
            if (dataChild.has("geolocation")) {
                final Object geoLocation = dataChild.get("geolocation");
                if (geoLocation instanceof Integer) {
                    int geoLocate = dataChild.getInt("geolocation");
                    if (geoLocate == 1) {
                        dataLounge.setGeoLocation(true);
                    } else if (geoLocate == 0) {
                        dataLounge.setGeoLocation(false);
                    }

                } else if (geoLocation instanceof Boolean) {
                    dataLounge.setGeoLocation(dataChild.getBoolean("geolocation"));
                }
            }

            // meetingAddress takes priority: when it exists the nested meeting object is not read
            // at all, so its dates are ignored in that case.
            if (dataChild.has("meetingAddress")) {
                JSONObject address = dataChild.getJSONObject("meetingAddress");
                if (address.has("address")) {
                    dataLounge.setMeetingAddress(address.getString("address"));
                }

                if (address.has("latitude")) {
                    dataLounge.setMeetingLat(address.getString("latitude"));
                }


                if (address.has("longitude")) {
                    dataLounge.setMeetingLon(address.getString("longitude"));
                }
            } else if (dataChild.has("meeting")) {
                // The nested layout needs meeting and its address to be objects; any other type
                // throws and the method returns null.
                JSONObject meeting = dataChild.getJSONObject("meeting");
                if (meeting.has("address")) {
                    JSONObject address = meeting.getJSONObject("address");
                    if (address.has("address")) {
                        dataLounge.setMeetingAddress(address.getString("address"));
                    }

                    if (address.has("latitude")) {
                        dataLounge.setMeetingLat(address.getString("latitude"));
                    }


                    if (address.has("longitude")) {
                        dataLounge.setMeetingLon(address.getString("longitude"));
                    }
                }

                if (meeting.has("date_begin")) {
                    dataLounge.setMeetingDate(meeting.getString("date_begin"));
                }
                if (meeting.has("date_end")) {
                    dataLounge.setEndDate(meeting.getString("date_end"));
                }
            }

            if (dataChild.has("access")) {
                dataLounge.setAccess(dataChild.getInt("access"));
            }

            if (dataChild.has("name")) {
                dataLounge.setLoungeName(dataChild.getString("name"));
            }

            if (dataChild.has("loungetag")) {
                dataLounge.setLoungeTag(dataChild.getString("loungetag"));
            }

            if (dataChild.has("description")) {
                dataLounge.setDescription(dataChild.getString("description"));
            }

            if (dataChild.has("nbSubscribers")) {
                dataLounge.setNbSubscribers(dataChild.getInt("nbSubscribers"));
            }

            if (dataChild.has("nbParticipants")) {
                dataLounge.setNbParticipants(dataChild.getInt("nbParticipants"));
            }

            if (dataChild.has("photo")) {
                dataLounge.setPhoto(dataChild.getString("photo"));
            }
            // These flat date keys are read after the meeting block, so when both layouts are
            // present these values overwrite date_begin and date_end.
            if (dataChild.has("meetingDate")) {
                dataLounge.setMeetingDate(dataChild.getString("meetingDate"));
            }
            if (dataChild.has("endDate")) {
                dataLounge.setEndDate(dataChild.getString("endDate"));
            }


            // An object value marks the current user as connected and fills the subscriber fields;
            // any other value, such as false or null, marks not connected. Without the key,
            // connected keeps the bean's initial value.
            if (dataChild.has("connected")) {
                if (dataChild.get("connected") instanceof JSONObject) {
                    JSONObject connected = dataChild.getJSONObject("connected");
                    if (connected.has("user")) {
                        JSONObject user = connected.getJSONObject("user");
                        if (user.has("id")) {
                            dataLounge.setSubscriberId(user.getString("id"));
                        }

                        if (user.has("fullname")) {
                            dataLounge.setSubscriberFullName(user.getString("fullname"));
                        }

                        if (user.has("usertag")) {
                            dataLounge.setSubscriberuserTag(user.getString("usertag"));

                        }

                        if (user.has("profilepicture")) {
                            dataLounge.setSubscriberProfilePicture(user.getString("profilepicture"));
                        }

                    }

                    // quiet uses the same integer or boolean encoding as geolocation; integers
                    // other than 0 or 1 change nothing.
                    if (connected.has("quiet")) {
                        final Object quiet = connected.get("quiet");
                        if (quiet instanceof Integer) {
                            int quited = connected.getInt("quiet");
                            if (quited == 1) {
                                dataLounge.setSubscriberQuiet(true);
                            } else if (quited == 0) {
                                dataLounge.setSubscriberQuiet(false);
                            }

                        } else if (quiet instanceof Boolean) {
                            dataLounge.setSubscriberQuiet(connected.getBoolean("quiet"));
                        }
                    }

                    // The subscriber's own geolocation flag, separate from the lounge flag read
                    // above, with the same 0/1 or boolean rule.
                    if (connected.has("geolocation")) {
                        final Object geoLo = connected.get("geolocation");
                        if (geoLo instanceof Integer) {
                            int geoLocate = connected.getInt("geolocation");
                            if (geoLocate == 1) {
                                dataLounge.setSubscriberGeoLocation(true);
                            } else if (geoLocate == 0) {
                                dataLounge.setSubscriberGeoLocation(false);
                            }

                        } else if (geoLo instanceof Boolean) {
                            dataLounge.setSubscriberGeoLocation(connected.getBoolean("geolocation"));
                        }
                    }

                    if (connected.has("publicComment")) {
                        dataLounge.setSubscriberPublicComment(connected.getString("publicComment"));
                    }

                    if (connected.has("participation")) {
                        dataLounge.setSubscriberparticipation(connected.getInt("participation"));
                    }

                    if (connected.has("access")) {
                        dataLounge.setSubscriberAccess(connected.getInt("access"));
                    }


                    // isAdmin is derived from the subscriber access just read; if connected had no
                    // access key, the bean's initial access value is compared instead.
                    if (dataLounge.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS) {
                        dataLounge.setIsAdmin(1);
                    } else {
                        dataLounge.setIsAdmin(0);
                    }

                    dataLounge.setConnected(true);
                } else {
                    dataLounge.setConnected(false);
                }

            }

            if (dataChild.has("nbAdmins")) {
                dataLounge.setNbAdmins(dataChild.getInt("nbAdmins"));
            }

            if (dataChild.has("nbPending")) {
                dataLounge.setNbPending(dataChild.getInt("nbPending"));
            }


            // For an admin the allow_ flags come only from the nested limitation object; for
            // anyone else only from the top level. Example: an admin item with allow_add at top
            // level but no limitation gets no allow_add value at all.
            if (dataLounge.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS) { //admin

                if (dataChild.has("limitation")) {
                    final JSONObject limitation = dataChild.getJSONObject("limitation");
                    if (limitation.has("allow_show")) {
                        dataLounge.setAllowshow(limitation.getInt("allow_show"));
                    }
                    if (limitation.has("allow_add")) {
                        dataLounge.setAllowAdd(limitation.getInt("allow_add"));
                    }
                    if (limitation.has("allow_show_chat")) {
                        dataLounge.setAllowshowChat(limitation.getInt("allow_show_chat"));
                    }
                    if (limitation.has("allow_add_chat")) {
                        dataLounge.setAllowAddChat(limitation.getInt("allow_add_chat"));
                    }
                }
            } else {

                if (dataChild.has("allow_show")) {
                    dataLounge.setAllowshow(dataChild.getInt("allow_show"));
                }
                if (dataChild.has("allow_add")) {
                    dataLounge.setAllowAdd(dataChild.getInt("allow_add"));
                }
                if (dataChild.has("allow_show_chat")) {
                    dataLounge.setAllowshowChat(dataChild.getInt("allow_show_chat"));
                }
                if (dataChild.has("allow_add_chat")) {
                    dataLounge.setAllowAddChat(dataChild.getInt("allow_add_chat"));
                }

            }



        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return dataLounge;
    }

    /**
     * Parses an agenda entry that uses only the nested meeting layout. Compared with parseLounges
     * it reads no flat meeting keys, nbAdmins, nbPending, publicComment or admin flag, takes the
     * allow_ flags from the top level whatever the access, and accepts photo as a fallback for the
     * subscriber picture. A JSONException prints its trace and returns null.
     */
    public static MesLounges parseHuntAgenda(JSONObject dataChild) {
        MesLounges dataLounge = new MesLounges();
        try {
            if (dataChild.has("id")) {
                dataLounge.setLoungeId(dataChild.getInt("id"));
            }

            if (dataChild.has("owner")) {
                JSONObject jOwner = dataChild.getJSONObject("owner");
                if (jOwner.has("id")) {
                    dataLounge.setOwnerId(jOwner.getString("id"));
                }

                if (jOwner.has("firstname")) {
                    dataLounge.setOwnerFirstName(jOwner.getString("firstname"));
                }

                if (jOwner.has("lastname")) {
                    dataLounge.setOwnerLastName(jOwner.getString("lastname"));
                }

                if (jOwner.has("fullname")) {
                    dataLounge.setOwnerFullName((jOwner.getString("fullname")));
                }

                if (jOwner.has("usertag")) {
                    dataLounge.setOwnerUserTag(jOwner.getString("usertag"));
                }

                if (jOwner.has("profilepicture")) {
                    dataLounge.setOwnerUserPhoto(jOwner.getString("profilepicture"));
                } else if (jOwner.has("photo")) {
                    dataLounge.setOwnerUserPhoto(jOwner.getString("photo"));
                }
            }

            // meeting and its address must be objects; another type throws and the method returns
            // null.
            if (dataChild.has("meeting")) {
                JSONObject meeting = dataChild.getJSONObject("meeting");
                if (meeting.has("address")) {
                    JSONObject address = meeting.getJSONObject("address");
                    if (address.has("latitude")) {
                        dataLounge.setMeetingLat(address.getString("latitude"));
                    }

                    if (address.has("longitude")) {
                        dataLounge.setMeetingLon(address.getString("longitude"));
                    }

                    if (address.has("address")) {
                        dataLounge.setMeetingAddress(address.getString("address"));
                    }
                }

                if (meeting.has("date_begin")) {
                    dataLounge.setMeetingDate(meeting.getString("date_begin"));
                }
                if (meeting.has("date_end")) {
                    dataLounge.setEndDate(meeting.getString("date_end"));
                }
            }

            if (dataChild.has("access")) {
                dataLounge.setAccess(dataChild.getInt("access"));
            }

            if (dataChild.has("name")) {
                dataLounge.setLoungeName(dataChild.getString("name"));
            }

            if (dataChild.has("loungetag")) {
                dataLounge.setLoungeTag(dataChild.getString("loungetag"));
            }

            if (dataChild.has("description")) {
                dataLounge.setDescription(dataChild.getString("description"));
            }

            if (dataChild.has("nbSubscribers")) {
                dataLounge.setNbSubscribers(dataChild.getInt("nbSubscribers"));
            }

            if (dataChild.has("nbParticipants")) {
                dataLounge.setNbParticipants(dataChild.getInt("nbParticipants"));
            }

            if (dataChild.has("photo")) {
                dataLounge.setPhoto(dataChild.getString("photo"));
            }


            // An object marks the user as connected and fills the subscriber fields; any other
            // value marks not connected; without the key connected keeps its initial value.
            if (dataChild.has("connected")) {
                if (dataChild.get("connected") instanceof JSONObject) {
                    JSONObject connected = dataChild.getJSONObject("connected");
                    if (connected.has("user")) {
                        JSONObject user = connected.getJSONObject("user");
                        if (user.has("id")) {
                            dataLounge.setSubscriberId(user.getString("id"));
                        }

                        if (user.has("fullname")) {
                            dataLounge.setSubscriberFullName(user.getString("fullname"));
                        }

                        if (user.has("usertag")) {
                            dataLounge.setSubscriberuserTag(user.getString("usertag"));

                        }

                        // profilepicture is preferred, with photo as the fallback for the
                        // subscriber picture.
                        if (user.has("profilepicture")) {
                            dataLounge.setSubscriberProfilePicture(user.getString("profilepicture"));
                        } else if (user.has("photo")) {
                            dataLounge.setSubscriberProfilePicture(user.getString("photo"));
                        }

                    }

                    if (connected.has("quiet")) {
                        final Object quiet = connected.get("quiet");
                        if (quiet instanceof Integer) {
                            int quited = connected.getInt("quiet");
                            if (quited == 1) {
                                dataLounge.setSubscriberQuiet(true);
                            } else if (quited == 0) {
                                dataLounge.setSubscriberQuiet(false);
                            }

                        } else if (quiet instanceof Boolean) {
                            dataLounge.setSubscriberQuiet(connected.getBoolean("quiet"));
                        }
                    }

                    if (connected.has("geolocation")) {
                        final Object geoLo = connected.get("geolocation");
                        if (geoLo instanceof Integer) {
                            int geoLocate = connected.getInt("geolocation");
                            if (geoLocate == 1) {
                                dataLounge.setSubscriberGeoLocation(true);
                            } else if (geoLocate == 0) {
                                dataLounge.setSubscriberGeoLocation(false);
                            }

                        } else if (geoLo instanceof Boolean) {
                            dataLounge.setSubscriberGeoLocation(connected.getBoolean("geolocation"));
                        }
                    }

                    if (connected.has("participation")) {
                        dataLounge.setSubscriberparticipation(connected.getInt("participation"));
                    }

                    if (connected.has("access")) {
                        dataLounge.setSubscriberAccess(connected.getInt("access"));
                    }


                    dataLounge.setConnected(true);
                } else {
                    dataLounge.setConnected(false);
                }

            }

            // Read from the top level for every user, including admins, unlike parseLounges and
            // parseGroupItem.
            if (dataChild.has("allow_show")) {
                dataLounge.setAllowshow(dataChild.getInt("allow_show"));
            }
            if (dataChild.has("allow_add")) {
                dataLounge.setAllowAdd(dataChild.getInt("allow_add"));
            }
            if (dataChild.has("allow_show_chat")) {
                dataLounge.setAllowshowChat(dataChild.getInt("allow_show_chat"));
            }
            if (dataChild.has("allow_add_chat")) {
                dataLounge.setAllowAddChat(dataChild.getInt("allow_add_chat"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return dataLounge;
    }

    /**
     * Reads a pending membership entry made of a user object and a group object into public
     * fields. Any exception, including a user or group value that is not an object or a
     * non-numeric count, returns null without logging.
     */
    public static GroupValidation parseGroupValidation(JSONObject obj) {
        try {
            GroupValidation mGroup = new GroupValidation();
            if (obj.has("user")) {
                JSONObject mUser = obj.getJSONObject("user");
                if (mUser.has("id")) {
                    mGroup.userId = mUser.getString("id");
                }

                if (mUser.has("fullname")) {
                    mGroup.userFullname = mUser.getString("fullname");
                }

                if (mUser.has("usertag")) {
                    mGroup.userTag = mUser.getString("usertag");
                }

                if (mUser.has("photo")) {
                    mGroup.userPhoto = mUser.getString("photo");
                }

            }

            if (obj.has("group")) {
                JSONObject mGrr = obj.getJSONObject("group");
                if (mGrr.has("id")) {
                    mGroup.groupId = mGrr.getString("id");
                }

                // access, nbSubscribers, nbAdmins and nbPending are read with getInt, so numeric
                // text is accepted and other text throws.
                if (mGrr.has("access")) {
                    mGroup.groupAccess = mGrr.getInt("access");
                }

                if (mGrr.has("name")) {
                    mGroup.groupName = mGrr.getString("name");
                }

                if (mGrr.has("grouptag")) {
                    mGroup.groupTag = mGrr.getString("grouptag");
                }

                if (mGrr.has("description")) {
                    mGroup.groupDesc = mGrr.getString("description");
                }

                if (mGrr.has("nbSubscribers")) {
                    mGroup.groupNbSubscribers = mGrr.getInt("nbSubscribers");
                }

                if (mGrr.has("photo")) {
                    mGroup.groupPhoto = mGrr.getString("photo");
                }


                if (mGrr.has("nbAdmins")) {
                    mGroup.groupNbAdmins = mGrr.getInt("nbAdmins");
                }
                if (mGrr.has("nbPending")) {
                    mGroup.groupNbPending = mGrr.getInt("nbPending");
                }

            }

            return mGroup;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Builds a MesGroupItem; owner and subscriber ids are read as integers, unlike parseLounges
     * which keeps them as text. The admin flag and the source of the allow_ flags both depend on
     * connected access, and is_open and subscription fall back to c_open and c_subscription. A
     * JSONException prints its trace and returns null.
     */
    public static MesGroupItem parseGroupItem(JSONObject dataChild) {
        try {
            MesGroupItem dataGroup = new MesGroupItem();
            if (dataChild.has("id")) {
                dataGroup.setGroupID(dataChild.getInt("id"));
            }

            if (dataChild.has("owner")) {
                JSONObject jOwner = dataChild.getJSONObject("owner");
                if (jOwner.has("id")) {
                    // getInt here means a non-numeric owner id throws and the whole group becomes
                    // null.
                    dataGroup.setOwnerId(jOwner.getInt("id"));
                }

                if (jOwner.has("firstname")) {
                    dataGroup.setOwnerFirstName(jOwner
                            .getString("firstname"));
                }

                if (jOwner.has("lastname")) {
                    dataGroup.setOwnerLastName(jOwner
                            .getString("lastname"));
                }

                if (jOwner.has("usertag")) {
                    dataGroup.setOwnerUserTag(jOwner
                            .getString("usertag"));
                }

                if (jOwner.has("profilepicture")) {
                    dataGroup.setOwnerUserPhoto(jOwner
                            .getString("profilepicture"));
                }
            }

            if (dataChild.has("access")) {
                dataGroup.setAccess(dataChild.getInt("access"));
            }

            if (dataChild.has("name")) {
                dataGroup.setGroupName(dataChild.getString("name"));
            }

            if (dataChild.has("grouptag")) {
                dataGroup.setGroupTag(dataChild.getString("grouptag"));
            }

            if (dataChild.has("description")) {
                dataGroup.setDesc(dataChild.getString("description"));
            }

            if (dataChild.has("nbSubscribers")) {
                dataGroup.setNbSubscribers(dataChild.getInt("nbSubscribers"));
            }

            if (dataChild.has("photo")) {
                dataGroup.setPhoto(dataChild.getString("photo"));
            }
            if (dataChild.has("connected")) {
                // Only an object value is read; unlike parseLounges no connected flag is recorded
                // when the value is anything else.
                if (dataChild.get("connected") instanceof JSONObject) {
                    JSONObject connected = dataChild.getJSONObject("connected");
                    if (connected.has("user")) {
                        JSONObject user = connected.getJSONObject("user");
                        if (user.has("id")) {
                            dataGroup.setSubscriberId(user.getInt("id"));
                        }

                        if (user.has("firstname")) {
                            dataGroup.setSubscriberFName(user
                                    .getString("firstname"));
                        }

                        if (user.has("lastname")) {
                            dataGroup.setSubscriberuserLName(user
                                    .getString("lastname"));
                        }

                        if (user.has("usertag")) {
                            dataGroup.setSubscriberuserTag(user
                                    .getString("usertag"));
                        }

                    }

                    if (connected.has("access")) {
                        dataGroup.setSubscriberAccess(connected.getInt("access"));
                    }

                    if (connected.has("mailable")) {
                        // mailable is not stored
                    }

                    if (connected.has("created")) {
                        dataGroup
                                .setSubscriberCreated(connected.getString("created"));
                    }

                    if (connected.has("updated")) {
                        dataGroup
                                .setSubscriberUpdated(connected.getString("updated"));
                    }
                }
            }

            if (dataChild.has("nbAdmins")) {
                dataGroup.setNbAdmins(dataChild.getInt("nbAdmins"));
            }
            if (dataChild.has("nbPending")) {
                dataGroup.setNbPending(dataChild.getInt("nbPending"));
            }
            if (dataChild.has("nbSubscribers")) {
                dataGroup.setNbSubscribers(dataChild.getInt("nbSubscribers"));
            }

            // Computed after the connected block; when that block did not set an access, the
            // bean's initial subscriber access is compared.
            boolean isAdmin = dataGroup.getSubscriberAccess() == MesGroupItem.ADMIN_ACCESS;

            // Both tests must hold, so an admin whose item lacks limitation falls back to the
            // top-level allow_ keys, unlike parseLounges where such an admin gets no flags.
            if (isAdmin && dataChild.has("limitation")) { //admin
                final JSONObject limitation = dataChild.getJSONObject("limitation");
                if (limitation.has("allow_show")) {
                    dataGroup.setAllowshow(limitation.getInt("allow_show"));
                }
                if (limitation.has("allow_add")) {
                    dataGroup.setAllowAdd(limitation.getInt("allow_add"));
                }
                if (limitation.has("allow_show_chat")) {
                    dataGroup.setAllowshowChat(limitation.getInt("allow_show_chat"));
                }
                if (limitation.has("allow_add_chat")) {
                    dataGroup.setAllowAddChat(limitation.getInt("allow_add_chat"));
                }
            } else {

                if (dataChild.has("allow_show")) {
                    dataGroup.setAllowshow(dataChild.getInt("allow_show"));
                }
                if (dataChild.has("allow_add")) {
                    dataGroup.setAllowAdd(dataChild.getInt("allow_add"));
                }
                if (dataChild.has("allow_show_chat")) {
                    dataGroup.setAllowshowChat(dataChild.getInt("allow_show_chat"));
                }
                if (dataChild.has("allow_add_chat")) {
                    dataGroup.setAllowAddChat(dataChild.getInt("allow_add_chat"));
                }

            }

            // Always set, so a non-admin item stores 0 rather than leaving the bean's default.
            dataGroup.setIsAdmin(isAdmin ? 1 : 0);

            if (dataChild.has("defunt_id")) {
                dataGroup.setDefuntId(dataChild.getString("defunt_id"));
            }

            // is_open wins over c_open, and subscription over c_subscription; with neither key the
            // field keeps its default.
            if (dataChild.has("is_open") ) {
                dataGroup.setIsOpen(dataChild.getInt("is_open"));
            }else if (dataChild.has("c_open")) {
                dataGroup.setIsOpen(dataChild.getInt("c_open"));
            }

            if (dataChild.has("subscription")) {
                dataGroup.setSubscription(dataChild.getInt("subscription"));
            }else if (dataChild.has("c_subscription")) {
                dataGroup.setSubscription(dataChild.getInt("c_subscription"));
            }

            return dataGroup;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads a membership row that wraps a user object plus access, geolocation, participation and
     * timestamps. Any exception prints its trace and returns null.
     */
    public static TousLesMembers parseTousLesMember(JSONObject objUser) {
        try {
            TousLesMembers dataUser = new TousLesMembers();

            // user must be an object when present; otherwise the exception path returns null.
            if (objUser.has("user")) {
                JSONObject objUsr = objUser.getJSONObject("user");
                if (objUsr.has("id")) {
                    dataUser.setUserId(objUsr.getString("id"));
                }

                if (objUsr.has("fullname")) {
                    dataUser.setUserFullName(objUsr.getString("fullname"));
                }

                if (objUsr.has("usertag")) {
                    dataUser.setUserTag(objUsr.getString("usertag"));

                }

                if (objUsr.has("profilepicture")) {
                    dataUser.setUserPhoto(objUsr.getString("profilepicture"));
                }

            }

            if (objUser.has("access")) {
                dataUser.setAccess(objUser.getInt("access"));
            }

            // getString returns the text of any value, so a numeric or boolean geolocation is
            // stored as its text form.
            if (objUser.has("geolocation")) {
                dataUser.setGeolocation(objUser.getString("geolocation"));
            }
            // A missing participation is stored as -1, so the field always gets a value and -1
            // marks its absence.
            if (objUser.has("participation")) {
                dataUser.setParticipation(objUser.getInt("participation"));
            } else {
                dataUser.setParticipation(-1);
            }
            if (objUser.has("created")) {
                dataUser.setCreated(objUser.getString("created"));
            }
            if (objUser.has("updated")) {
                dataUser.setUpdated(objUser.getString("updated"));
            }
            // Only the presence of either key is tested, not its value, so a key mapped to false
            // still sets friend to true; with neither key friend is false.
            if (objUser.has("isFriend") || objUser.has("friendship")) {
                dataUser.setFriend(true);
            } else {
                dataUser.setFriend(false);
            }
            return dataUser;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Same shape as parseTousLesMember, but the picture comes from user.photo, the friend flag
     * from whether user.relation is an object, and the private and public comments are read;
     * created, updated and the top-level friend keys are not consulted. Any exception prints and
     * returns null.
     */
    public static TousLesMembers parseTousLesMemberV2(JSONObject objUser) {
        try {
            TousLesMembers dataUser = new TousLesMembers();

            if (objUser.has("user")) {
                JSONObject objUsr = objUser.getJSONObject("user");
                if (objUsr.has("id")) {
                    dataUser.setUserId(objUsr.getString("id"));
                }

                if (objUsr.has("fullname")) {
                    dataUser.setUserFullName(objUsr.getString("fullname"));
                }

                if (objUsr.has("usertag")) {
                    dataUser.setUserTag(objUsr.getString("usertag"));
                }

                if (objUsr.has("photo")) {
                    dataUser.setUserPhoto(objUsr.getString("photo"));
                }
                // relation as an object means a friend; any other value, or no relation key, means
                // not a friend. Without a user object this flag is not set at all.
                if (objUsr.has("relation")) {
                    if (objUsr.get("relation") instanceof JSONObject) {
                        dataUser.setFriend(true);
                    } else {
                        dataUser.setFriend(false);
                    }
                } else {
                    dataUser.setFriend(false);
                }

            }

            if (objUser.has("access")) {
                dataUser.setAccess(objUser.getInt("access"));
            }

            if (objUser.has("geolocation")) {
                dataUser.setGeolocation(objUser.getString("geolocation"));
            }
            if (objUser.has("participation")) {
                dataUser.setParticipation(objUser.getInt("participation"));
            } else {
                dataUser.setParticipation(-1);
            }
            if (objUser.has("privateComment")) {
                dataUser.setPrivateComment(objUser.getString("privateComment"));
            }
            if (objUser.has("publicComment")) {
                dataUser.setPublicComment(objUser.getString("publicComment"));
            }

            return dataUser;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Reads a flat participant record with no nested user object: id, name, participation (-1 when
     * missing) and comments. Any exception prints and returns null.
     */
    public static TousLesMembers parseNonMember(JSONObject objUser) {
        try {
            TousLesMembers dataUser = new TousLesMembers();

            if (objUser.has("id")) {
                dataUser.setUserId(objUser.getString("id"));
            }

            if (objUser.has("fullname")) {
                dataUser.setUserFullName(objUser.getString("fullname"));
            }
            if (objUser.has("participation")) {
                dataUser.setParticipation(objUser.getInt("participation"));
            } else {
                dataUser.setParticipation(-1);
            }
            if (objUser.has("privateComment")) {
                dataUser.setPrivateComment(objUser.getString("privateComment"));
            }
            if (objUser.has("publicComment")) {
                dataUser.setPublicComment(objUser.getString("publicComment"));
            }

            // Set to true for every record this method returns.
            dataUser.setFriend(true);


            return dataUser;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Reduced form of parseTousLesMember for group member lists: only the user fields, access and
     * the presence-based friend flag are read; any exception prints and returns null.
     */
    public static TousLesMembers parseTousLesGroupMember(JSONObject objUser) {
        try {
            TousLesMembers dataUser = new TousLesMembers();

            if (objUser.has("user")) {
                JSONObject objUsr = objUser.getJSONObject("user");
                if (objUsr.has("id")) {
                    dataUser.setUserId(objUsr.getString("id"));
                }

                if (objUsr.has("fullname")) {
                    dataUser.setUserFullName(objUsr.getString("fullname"));
                }

                if (objUsr.has("usertag")) {
                    dataUser.setUserTag(objUsr.getString("usertag"));

                }

                if (objUsr.has("profilepicture")) {
                    dataUser.setUserPhoto(objUsr.getString("profilepicture"));
                }

            }

            if (objUser.has("access")) {
                dataUser.setAccess(objUser.getInt("access"));
            }

            if (objUser.has("isFriend") || objUser.has("friendship")) {
                dataUser.setFriend(true);
            } else {
                dataUser.setFriend(false);
            }
            return dataUser;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Builds a FriendsList from a flat user object. The friendship flag is first taken from the
     * top-level key, then overridden by relation.friendship when relation is an object. Any
     * exception is logged and returns null.
     */
    public static FriendsList parseFriendsList(JSONObject dataChild) {

        try {
            FriendsList dataFriend = new FriendsList();

            if (dataChild.has("id")) {
                dataFriend.setId(dataChild.getString("id"));
            }

            if (dataChild.has("firstname")) {
                dataFriend.setFirstName(dataChild.getString("firstname"));
            }

            if (dataChild.has("lastname")) {
                dataFriend.setLastName(dataChild.getString("lastname"));
            }

            if (dataChild.has("fullname")) {
                dataFriend.setFullname(dataChild.getString("fullname"));
            }

            // photo is preferred over profilepicture for the stored picture.
            if (dataChild.has("photo")) {
                dataFriend.setProfilepicture(dataChild.getString("photo"));
            } else if (dataChild.has("profilepicture")) {
                dataFriend.setProfilepicture(dataChild.getString("profilepicture"));
            }

            if (dataChild.has("usertag")) {
                dataFriend.setUserTag(dataChild.getString("usertag"));
            }

            // friendship as an object means true, a boolean is taken as it is, and any other type,
            // such as a number or null, means false.
            if (dataChild.has("friendship")) {
                final Object quiet = dataChild.get("friendship");
                if (quiet instanceof JSONObject) {
                    dataFriend.setIsfriendship(true);
                } else if (quiet instanceof Boolean) {
                    dataFriend.setIsfriendship(dataChild.getBoolean("friendship"));
                } else {
                    dataFriend.setIsfriendship(false);
                }
            }
            // A relation object supplies mutualFriends and may override the flag set above; a
            // relation that is not an object resets mutual friends to 0 and friendship to false.
            if (dataChild.has("relation")) {
                if (dataChild.get("relation") instanceof JSONObject) {
                    JSONObject relation = dataChild.getJSONObject("relation");
                    if (relation.has("mutualFriends")) {
                        dataFriend.setMutualFriends(relation.getInt("mutualFriends"));
                    }
                    if (relation.has("friendship")) {
                        final Object quiet = relation.get("friendship");
                        if (quiet instanceof JSONObject) {
                            dataFriend.setIsfriendship(true);
                        } else if (quiet instanceof Boolean) {
                            dataFriend.setIsfriendship(relation.getBoolean("friendship"));
                        } else {
                            dataFriend.setIsfriendship(false);
                        }
                    }
                } else {
                    dataFriend.setMutualFriends(0);
                    dataFriend.setIsfriendship(false);
                }
            } else if (dataChild.has("mutualFriends")) {
                dataFriend.setMutualFriends(dataChild.getInt("mutualFriends"));
            }
            return dataFriend;
        } catch (Exception ex) {
            Logger.d("DataParseUtils.parseFriendsList", "", ex);
        }

        return null;
    }

    /**
     * Copies the requesting user's identity fields into a FriendRequest when present; any
     * exception prints its trace and returns null.
     */
    public static FriendRequest parseFriendRequest(JSONObject maDemande) {

        try {
            FriendRequest mDemande = new FriendRequest();
            if (maDemande.has("id")) {
                mDemande.setUserId(maDemande.getString("id"));
            }

            if (maDemande.has("courtesy")) {
                mDemande.setUserCourtesy(maDemande.getString("courtesy"));
            }

            if (maDemande.has("fullname")) {
                mDemande.setUserFullName(maDemande.getString("fullname"));
            }

            if (maDemande.has("firstname")) {
                mDemande.setUserFirstName(maDemande.getString("firstname"));
            }

            if (maDemande.has("lastname")) {
                mDemande.setUserLastName(maDemande.getString("lastname"));
            }

            if (maDemande.has("usertag")) {
                mDemande.setUserTag(maDemande.getString("usertag"));
            }

            if (maDemande.has("profilepicture")) {
                mDemande.setUserProfilePicture(maDemande.getString("profilepicture"));
            }


            return mDemande;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Builds a Discussion from one message. The admin flag may come from the message's isUserAdmin
     * or from owner.isAdmin; owner is read later, so its value wins when both are present. Any
     * exception prints and returns null.
     */
    public static Discussion parseLoungeMessage(JSONObject jMsg) {
        Discussion mMsg = new Discussion();
        try {
            if (jMsg.has("id")) {
                mMsg.setMessageId(jMsg.getString("id"));
            }

            if (jMsg.has("content")) {
                mMsg.setContent(jMsg.getString("content"));
            }

            if (jMsg.has("created")) {
                mMsg.setCreated(jMsg.getString("created"));
            }


            // Integer 1 or 0, or a boolean, sets the flag; other integers and other types leave it
            // unchanged.
            if (jMsg.has("isUserAdmin")) {
                final Object quiet = jMsg.get("isUserAdmin");
                if (quiet instanceof Integer) {
                    int quited = jMsg.getInt("isUserAdmin");
                    if (quited == 1) {
                        mMsg.setUserAdmin(true);
                    } else if (quited == 0) {
                        mMsg.setUserAdmin(false);
                    }

                } else if (quiet instanceof Boolean) {
                    mMsg.setUserAdmin(jMsg.getBoolean("isUserAdmin"));
                }
            }

            if (jMsg.has("owner")) {
                JSONObject jOwner = jMsg.getJSONObject("owner");
                // The loop repeats the same key reads once per owner field; every pass writes the
                // same values, so the result equals one pass, and an owner object with no fields
                // reads nothing.
                int length = jOwner.length();
                for (int i = 0; i < length; i++) {
                    if (jOwner.has("id")) {
                        mMsg.setOwnerId(jOwner.getString("id"));
                    }

                    if (jOwner.has("isAdmin")) {
                        final Object quiet = jOwner.get("isAdmin");
                        if (quiet instanceof Integer) {
                            int quited = jOwner.getInt("isAdmin");
                            if (quited == 1) {
                                mMsg.setUserAdmin(true);
                            } else if (quited == 0) {
                                mMsg.setUserAdmin(false);
                            }

                        } else if (quiet instanceof Boolean) {
                            mMsg.setUserAdmin(jOwner.getBoolean("isAdmin"));
                        }
                    }


                    if (jOwner.has("fullname")) {
                        mMsg.setOwnerFullName(jOwner.getString("fullname"));
                    }

                    if (jOwner.has("profilepicture")) {
                        mMsg.setOwnerProfilePicture(jOwner.getString("profilepicture"));
                    }

                    if (jOwner.has("usertag")) {
                        mMsg.setOwnerUserTag(jOwner.getString("usertag"));
                    }

                }
            }

            return mMsg;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Splits a JSON object response into its top-level entries and writes each value's JSON text
     * to a common file named by its key through Utils.writeCommonJsonfile. A malformed response is
     * logged and nothing is written; entries written before a later failure stay written.
     */
    public static void parserAndSaveObservation(String content, Context context) {
        try {
            JSONObject obj = new JSONObject(content);
            // names() returns null for an empty object, so an empty "{}" response writes
            // nothing.
            for (int i = 0; obj.names() != null && i < obj.names().length(); i++) {
                String name = obj.names().getString(i);
                // toString gives the JSON text of a nested object or array and the plain text of a
                // scalar, so each file holds one complete value.
                String value = obj.get(name).toString();
                Utils.writeCommonJsonfile(context, name, value);
            }
        } catch (JSONException e) {
            Logger.e("DataParseUtils.parserAndSaveObservation", "", e);
        }
    }

    /**
     * Parses a category tree from a JSON array text into Observations, in array order. If a row
     * fails, the exception ends the loop and the rows completed so far are returned, so the result
     * may be partial or empty but is never null.
     */
    public static ArrayList<Observation> getAllObservation(String content) {
        ArrayList<Observation> listAllObs = new ArrayList<Observation>();
        try {
            JSONArray array = new JSONArray(content);
            for (int i = 0; i < array.length(); i++) {
                JSONObject row = array.getJSONObject(i);
                Observation obs = new Observation();
                if (row.has("id")) {
                    // id, card id, group ids and receiver ids are read with getInt; a non-numeric
                    // value throws and stops this level of the tree.
                    obs.id = row.getInt("id");
                }

                if (row.has("name")) {
                    obs.name = row.getString("name");
                }

                if (row.has("photo")) {
                    obs.iconPath = row.getString("photo");
                }

                if (row.has("search")) {
                    obs.search = row.getInt("search");
                }

                // children present but not an array gives an empty child list; with no children
                // key childs keeps its default.
                if (row.has("children")) {
                    final Object children = row.get("children");
                    if (children instanceof JSONArray) {
                        // The nested array is re-serialized and parsed by the same method; that
                        // call catches its own failures, so a bad row deep in the tree truncates
                        // only that child list while the parent row continues.
                        obs.childs = getAllObservation(children.toString());
                    } else {
                        obs.childs = new ArrayList<Observation>();
                    }
                }

                // card must be an object; a card of another type throws and ends this level of
                // parsing.
                if (row.has("card")) {
                    JSONObject card = row.getJSONObject("card");
                    if (card.has("id")) {
                        obs.cardId = card.getInt("id");
                    }
                }

                // groups and receivers are read only when they are arrays; otherwise the
                // observation's lists keep their defaults.
                if (row.has("groups")) {
                    if (row.get("groups") instanceof JSONArray) {
                        JSONArray groupsArray = row.getJSONArray("groups");
                        ArrayList<Group> listGroups = new ArrayList<Group>();
                        for (int j = 0; j < groupsArray.length(); j++) {
                            JSONObject groupItem = groupsArray.getJSONObject(j);
                            Group group = new Group();
                            if (groupItem.has("id")) {
                                group.id = groupItem.getInt("id");
                            }

                            if (groupItem.has("text")) {
                                group.text = groupItem.getString("text");
                            }

                            listGroups.add(group);
                        }
                        obs.listGroups = listGroups;
                    }
                }

                if (row.has("receivers")) {
                    if (row.get("receivers") instanceof JSONArray) {
                        JSONArray receiversArray = row.getJSONArray("receivers");
                        ArrayList<Receiver> listReceivers = new ArrayList<Receiver>();
                        for (int j = 0; j < receiversArray.length(); j++) {
                            JSONObject receiverItem = receiversArray.getJSONObject(j);
                            Receiver mReceiver = new Receiver();
                            if (receiverItem.has("id")) {
                                mReceiver.id = receiverItem.getInt("id");
                            }

                            if (receiverItem.has("name")) {
                                mReceiver.name = receiverItem.getString("name");
                            }

                            listReceivers.add(mReceiver);
                        }
                        obs.listReceiver = listReceivers;
                    }
                }

                listAllObs.add(obs);
            }
        } catch (JSONException e) {
            Logger.e("DataParseUtils.getAllObservation", "", e);
        }

        return listAllObs;
    }

    /**
     * Parses form cards from a JSON array text: each card holds labels, and each label has id,
     * type, required flag, name and an optional contents list of choices. A JSONException is
     * logged and the cards completed before it are returned.
     */
    public static ArrayList<ObservationCard> getCardData(String content) {
        ArrayList<ObservationCard> listCards = new ArrayList<ObservationCard>();
        try {
            JSONArray array = new JSONArray(content);
            for (int i = 0; i < array.length(); i++) {
                ObservationCard card = new ObservationCard();
                JSONObject jCard = array.getJSONObject(i);
                if (jCard.has("id")) {
                    card.id = jCard.getInt("id");
                }

                if (jCard.has("name")) {
                    card.name = jCard.getString("name");
                }

                // labels must be an array when present; the card's label list is replaced only
                // when the key exists.
                if (jCard.has("labels")) {
                    ArrayList<ObservationCardDetail> listLabels = new ArrayList<ObservationCardDetail>();
                    JSONArray labels = jCard.getJSONArray("labels");
                    for (int j = 0; j < labels.length(); j++) {
                        ObservationCardDetail mCard = new ObservationCardDetail();
                        JSONObject label = labels.getJSONObject(j);
                        if (label.has("id")) {
                            mCard.id = label.getInt("id");
                        }

                        if (label.has("type")) {
                            mCard.type = label.getInt("type");
                        }

                        if (label.has("required")) {
                            mCard.required = label.getInt("required");
                        }

                        if (label.has("name")) {
                            mCard.name = label.getString("name");
                        }

                        if (label.has("contents")) {
                            JSONArray contents = label.getJSONArray("contents");
                            int intSize = contents.length();
                            ArrayList<CardContent> listMedia = new ArrayList<CardContent>();
                            for (int contentNb = 0; contentNb < intSize; contentNb++) {
                                JSONObject media = contents.getJSONObject(contentNb);
                                CardContent mMedia = new CardContent();
                                // Inside contents, id and name are read without has checks, so an
                                // entry missing either throws, ends the whole parse and drops the
                                // card being built.
                                mMedia.id = media.getInt("id");
                                mMedia.name = media.getString("name");
                                listMedia.add(mMedia);
                            }
                            mCard.contents = listMedia;
                        }

                        listLabels.add(mCard);
                    }
                    card.labels = listLabels;
                }

                listCards.add(card);
            }
        } catch (JSONException e) {
            Logger.e("DataParseUtils.getCardData", "", e);
        }

        return listCards;
    }

    /**
     * Parses the same card layout as getCardData with the same rules; only the log tag differs.
     */
    public static ArrayList<ObservationCard> getSpecificCardData(String content) {
        ArrayList<ObservationCard> listCards = new ArrayList<ObservationCard>();
        try {
            JSONArray array = new JSONArray(content);
            for (int i = 0; i < array.length(); i++) {
                ObservationCard card = new ObservationCard();
                JSONObject jCard = array.getJSONObject(i);
                if (jCard.has("id")) {
                    card.id = jCard.getInt("id");
                }

                if (jCard.has("name")) {
                    card.name = jCard.getString("name");
                }

                if (jCard.has("labels")) {
                    ArrayList<ObservationCardDetail> listLabels = new ArrayList<ObservationCardDetail>();
                    JSONArray labels = jCard.getJSONArray("labels");
                    for (int j = 0; j < labels.length(); j++) {
                        ObservationCardDetail mCard = new ObservationCardDetail();
                        JSONObject label = labels.getJSONObject(j);
                        if (label.has("id")) {
                            mCard.id = label.getInt("id");
                        }

                        if (label.has("type")) {
                            mCard.type = label.getInt("type");
                        }

                        if (label.has("required")) {
                            mCard.required = label.getInt("required");
                        }

                        if (label.has("name")) {
                            mCard.name = label.getString("name");
                        }

                        if (label.has("contents")) {
                            JSONArray contents = label.getJSONArray("contents");
                            int intSize = contents.length();
                            ArrayList<CardContent> listMedia = new ArrayList<CardContent>();
                            for (int contentNb = 0; contentNb < intSize; contentNb++) {
                                JSONObject media = contents.getJSONObject(contentNb);
                                CardContent mMedia = new CardContent();
                                mMedia.id = media.getInt("id");
                                mMedia.name = media.getString("name");
                                listMedia.add(mMedia);
                            }
                            mCard.contents = listMedia;
                        }

                        listLabels.add(mCard);
                    }
                    card.labels = listLabels;
                }

                listCards.add(card);
            }
        } catch (JSONException e) {
            Logger.e("DataParseUtils.getSpecificCardData", "", e);
        }

        return listCards;
    }

    /**
     * Reads the animals array of a search response into Observations that carry animalId rather
     * than id, plus name and icon; without an animals key the list is empty, and a failure logs
     * and returns the items parsed so far.
     */
    public static ArrayList<Observation> getObservationFromSearch(String content) {
        ArrayList<Observation> listAllObs = new ArrayList<Observation>();
        try {
            JSONObject object = new JSONObject(content);
            if (object.has("animals")) {
                JSONArray animalsArray = object.getJSONArray("animals");
                for (int i = 0; i < animalsArray.length(); i++) {
                    JSONObject row = animalsArray.getJSONObject(i);
                    Observation obs = new Observation();
                    if (row.has("id")) {
                        obs.animalId = row.getInt("id");
                    }

                    if (row.has("name")) {
                        obs.name = row.getString("name");
                    }

                    if (row.has("photo")) {
                        obs.iconPath = row.getString("photo");
                    }

                    listAllObs.add(obs);
                }
            }
        } catch (JSONException e) {
            Logger.e("DataParseUtils.getObservationFromSearch", "", e);
        }

        return listAllObs;
    }

    /**
     * Serializes a filled form into an object whose observation key holds attachments, category,
     * specific and, when set, animal and receivers. Each card detail becomes one or more
     * attachments picked by its type, and a zero or negative value is sent as an empty string. A
     * JSONException is logged and the outer object built so far is returned as text, which may be
     * "{}".
     */
    public static String getObservationJson(ArrayList<ObservationCardDetail> cards, Observation obs, int specific, boolean sending_receiver) {
        JSONObject jsObject = new JSONObject();
        JSONObject jsContent = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            // A null cards list still produces the observation with an empty attachments array.
            if (cards != null) {
                for (ObservationCardDetail cardDetail : cards) {
                    JSONObject object = new JSONObject();
                    // label carries the card detail id here, whereas getAttachmentsForFavorite
                    // uses its name.
                    object.put("label", cardDetail.id);
                    switch (cardDetail.type) {
                        // Type 10 sends valueInt as a number, 11 sends valueReal as text, 20 a
                        // dd/MM/yyyy date, 21 the text from DateUtils.getHour and 22 a dd/MM/yyyy
                        // HH:mm date, each taken from the matching value field.
                        case 10: {
                            if (cardDetail.valueInt > 0) {
                                object.put("value", cardDetail.valueInt);
                            } else {
                                object.put("value", "");
                            }
                            array.put(object);
                        }
                        break;
                        case 11: {
                            // String.valueOf keeps the full double text, so 2.5 is sent as "2.5"
                            // and 3.0 as "3.0".
                            if (cardDetail.valueReal > 0) {
                                object.put("value", String.valueOf(cardDetail.valueReal));
                            } else {
                                object.put("value", "");
                            }
                            array.put(object);
                        }
                        break;
                        case 20: {
                            if (cardDetail.valueLong > 0) {
                                object.put("value", DateUtils.longToStringDateTime("dd/MM/yyyy", cardDetail.valueLong));
                            } else {
                                object.put("value", "");
                            }
                            array.put(object);
                        }
                        break;
                        case 21: {
                            if (cardDetail.valueLong > 0) {
                                object.put("value", DateUtils.getHour(cardDetail.valueLong));
                            } else {
                                object.put("value", "");
                            }
                            array.put(object);

                        }
                        break;
                        case 22: {
                            if (cardDetail.valueLong > 0) {
                                object.put("value", DateUtils.longToStringDateTime("dd/MM/yyyy HH:mm", cardDetail.valueLong));
                            } else {
                                object.put("value", "");
                            }
                            array.put(object);
                        }
                        break;
                        case 31:
                        case 32:
                        case 40: {
                            // one attachment per comma-separated value
                            if (!TextUtils.isEmpty(cardDetail.valueText)) {
                                // Example: valueText "4,9" yields two attachments with the same
                                // label and values "4" and "9"; an empty valueText still yields
                                // one attachment with an empty value so the label is sent.
                                final String[] arrays = cardDetail.valueText.split(",");
                                for (int j = 0; j < arrays.length; j++) {
                                    JSONObject objectt = new JSONObject();
                                    objectt.put("label", cardDetail.id);
                                    objectt.put("value", arrays[j]);
                                    array.put(objectt);
                                }
                            } else {
                                object.put("value", "");
                                array.put(object);
                            }
                        }
                        break;
                        default: {
                            // Any other type sends valueText verbatim; a null valueText leaves the
                            // entry with only its label, since org.json's put removes a key given
                            // a null value.
                            object.put("value", cardDetail.valueText);
                            array.put(object);
                        }
                        break;
                    }
                }
            }
            jsContent.put("attachments", array);
            // category is the observation's id, not its category_id.
            jsContent.put("category", obs.id);
            jsContent.put("specific", specific);
            // animal is added only for a positive animalId, so 0 or -1 leave the key out.
            if (obs.animalId > 0) {
                jsContent.put("animal", obs.animalId);
            }

            // Receivers are sent only when the caller asks for them and the observation has at
            // least one.
            if (sending_receiver && obs.listReceiver != null && obs.listReceiver.size() > 0) {
                JSONArray receiverArray = new JSONArray();
                for (int k = 0; k < obs.listReceiver.size(); k++) {
                    JSONObject rcv = new JSONObject();
                    final Receiver r = obs.listReceiver.get(k);
                    rcv.put("id", r.id);
                    rcv.put("name", r.name);
                    receiverArray.put(rcv);
                }
                jsContent.put("receivers", receiverArray);
            }
            jsObject.put("observation", jsContent);
        } catch (JSONException e) {
            Logger.e("DataParseUtils.getSpecificCardData", "", e);
        }

        return jsObject.toString();
    }

    /**
     * Serializes card details into a bare JSON array for a favourite, labelled by name rather than
     * id. Unlike getObservationJson, multi-value types give a single entry with a values array,
     * types 30 and 50 join that group, and real numbers are cut to one decimal place. Any
     * exception, including a null cards list, is swallowed and the array built so far is returned,
     * for example "[]".
     */
    public static String getAttachmentsForFavorite(ArrayList<ObservationCardDetail> cards) {
        JSONArray array = new JSONArray();
        try {
            for (ObservationCardDetail cardDetail : cards) {
                JSONObject object = new JSONObject();
                object.put("label", cardDetail.name);
                switch (cardDetail.type) {
                    case 10: {
                        if (cardDetail.valueInt > 0) {
                            object.put("value", cardDetail.valueInt);
                        } else {
                            object.put("value", "");
                        }
                    }
                    break;
                    case 11: {
                        if (cardDetail.valueReal > 0) {
                            String str = String.valueOf(cardDetail.valueReal);
                            if (!TextUtils.isEmpty(str)) {
                                // The cut keeps text up to one digit after the decimal point
                                // without rounding: 3.14159 gives "3.1", 2.99 gives "2.9" and
                                // 1.0E10 gives "1.0".
                                object.put("value", str.substring(0, str.indexOf(".") + 2));
                            } else {
                                object.put("value", "");
                            }
                        } else {
                            object.put("value", "");
                        }
                    }
                    break;
                    case 20: {
                        if (cardDetail.valueLong > 0) {
                            object.put("value", DateUtils.longToStringDateTime("dd/MM/yyyy", cardDetail.valueLong));
                        } else {
                            object.put("value", "");
                        }
                    }
                    break;
                    case 21: {
                        if (cardDetail.valueLong > 0) {
                            object.put("value", DateUtils.getHour(cardDetail.valueLong));
                        } else {
                            object.put("value", "");
                        }
                    }
                    break;
                    case 22: {
                        if (cardDetail.valueLong > 0) {
                            object.put("value", DateUtils.longToStringDateTime("dd/MM/yyyy HH:mm", cardDetail.valueLong));
                        } else {
                            object.put("value", "");
                        }
                    }
                    break;
                    case 30:
                    case 31:
                    case 32:
                    case 40:
                    case 50: {
                        // Example: valueText "a,b" becomes values ["a","b"]; empty text falls back
                        // to a single value key holding an empty string.
                        if (!TextUtils.isEmpty(cardDetail.valueText)) {
                            final String[] arrays = cardDetail.valueText.split(",");
                            final JSONArray objects = new JSONArray();
                            for (int i = 0; i < arrays.length; i++) {
                                objects.put(arrays[i]);
                            }
                            object.put("values", objects);
                        } else {
                            object.put("value", "");
                        }
                    }
                    break;
                    default:
                        object.put("value", cardDetail.valueText);
                        break;
                }
                // Each card yields exactly one array element, added after its switch.
                array.put(object);
            }
        } catch (Exception e) {

        }
        return array.toString();
    }

    /**
     * Builds an AddressFavorite stamped with the stored current user id instead of a value from
     * the JSON. favorite may be a boolean or an integer where only 1 means true. Any exception
     * returns null without logging.
     */
    public static AddressFavorite parseJsonAddressFavorite(JSONObject current, Context context) {
        AddressFavorite obj = new AddressFavorite();
        try {
            if (current.has("id")) {
                obj.id = current.getInt("id");
            }
            // Read from preferences through the context, so the user id reflects whoever is signed
            // in when parsing runs.
            obj.userId = PreferenceManager.getIntegerUserId(context);

            if (current.has("address")) {
                obj.address = current.getString("address");
            }

            if (current.has("latitude")) {
                obj.latitude = current.getString("latitude");
            }

            if (current.has("longitude")) {
                obj.longitude = current.getString("longitude");
            }

            if (current.has("favorite")) {
                final Object favorite = current.get("favorite");
                if (favorite instanceof Boolean) {
                    obj.favorite = current.getBoolean("favorite");
                } else if (favorite instanceof Integer) {
                    obj.favorite = current.getInt("favorite") == 1;
                }
            }

            if (current.has("title")) {
                obj.title = current.getString("title");
            }


            return obj;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Builds a Conversation summary: last message, read state, last sender, the group or hunt it
     * belongs to, and its participants. It never returns null: an exception is logged and the
     * partly filled object is returned, and the final updatedTime fallback is skipped in that
     * case.
     */
    public static Conversation parserDiscussion(JSONObject obj) {
        Conversation conversation = new Conversation();
        try {
            if (obj.has("messageId")) {
                // messageId is read with getInt, so a non-numeric id throws and ends the parse
                // with the fields read so far.
                conversation.lastMessageId = obj.getInt("messageId");
            }
            if (obj.has("content")) {
                conversation.lastMessage = obj.getString("content");
            }

            if (obj.has("created")) {
                conversation.createdTime = obj.getString("created");
            }

            if (obj.has("unreadCount")) {
                // unreadCount is compared as text: 0 or "0" mark it read, while 3 or "00" mark it
                // unread; with no key the conversation counts as read.
                conversation.isRead = obj.getString("unreadCount").equals("0");
            } else {
                conversation.isRead = true;
            }


            if (obj.has("owner")) {
                JSONObject owner = obj.getJSONObject("owner");
                // For the sender picture profilepicture wins over photo, and for the sender id
                // ownerId wins over id.
                if (owner.has("profilepicture")) {
                    conversation.lastUserImage = owner.getString("profilepicture");
                } else if (owner.has("photo")) {
                    conversation.lastUserImage = owner.getString("photo");
                }
                if (owner.has("ownerId")) {
                    conversation.lastOwnerId = owner.getInt("ownerId");
                } else if (owner.has("id")) {
                    conversation.lastOwnerId = owner.getInt("id");
                }

                if (owner.has("fullname")) {
                    conversation.lastOwnerFullName = owner.getString("fullname");
                }

                if (owner.has("firstname")) {
                    conversation.lastOwnerFirstName = owner.getString("firstname");
                }

                if (owner.has("lastname")) {
                    conversation.lastOwnerLastName = owner.getString("lastname");
                }

                if (owner.has("usertag")) {
                    conversation.lastOwnerUserTag = owner.getString("usertag");
                }

            }


            if (obj.has("group")) {
                // A group entry takes priority over hunt. If parseGroupItem returns null, the
                // following getGroupName throws and the outer catch ends parsing at this point.
                conversation.groupItem = parseGroupItem(obj.getJSONObject("group"));
                conversation.name = conversation.groupItem.getGroupName();
            } else if (obj.has("hunt")) {
                // Same as the group branch for a hunt entry; a null from parseLounges also ends
                // the parse here through the outer catch.
                conversation.mesLounges = parseLounges(obj.getJSONObject("hunt"));
                conversation.name = conversation.mesLounges.getLoungeName();
            }


            // Participants come from conversation.participants when conversation exists, otherwise
            // from a top-level pendingParticipants array; either way they are appended to the list
            // the Conversation already holds.
            if (obj.has("conversation")) {
                final JSONObject convs = obj.getJSONObject("conversation");
                if (convs.has("id")) {
                    conversation.id = convs.getInt("id");
                }

                if (convs.has("updated")) {
                    conversation.updatedTime = convs.getString("updated");
                }
                if (convs.has("participants")) {
                    if (convs.get("participants") instanceof JSONArray) {
                        JSONArray participants = convs.getJSONArray("participants");
                        ArrayList<FriendsList> mConvUser = new ArrayList<>();
                        for (int j = 0; j < participants.length(); j++) {
                            final FriendsList item = new FriendsList();
                            final JSONObject profile = participants.getJSONObject(j);
                            if (profile.has("id")) {
                                // id is read as an integer and turned back into text, so a
                                // non-numeric id throws and ends the rest of the parse.
                                item.setId(profile.getInt("id") + "");
                            }

                            if (profile.has("fullname")) {
                                item.setFullname(profile.getString("fullname"));
                            }


                            if (profile.has("firstname")) {
                                item.setFirstName(profile.getString("firstname"));
                            }


                            if (profile.has("lastname")) {
                                item.setLastName(profile.getString("lastname"));
                            }


                            if (profile.has("usertag")) {
                                item.setUserTag(profile.getString("usertag"));
                            }

                            if (profile.has("usertag")) {
                                item.setUserTag(profile.getString("usertag"));
                            }


                            // profilepicture is preferred over photo for each participant.
                            if (profile.has("profilepicture")) {
                                item.setProfilepicture(profile.getString("profilepicture"));
                            } else if (profile.has("photo")) {
                                item.setProfilepicture(profile.getString("photo"));
                            }
                            mConvUser.add(item);
                        }
                        conversation.participants.addAll(mConvUser);
                    }
                }
            } else if (obj.has("pendingParticipants")) {
                // Only an array is read; any other value under pendingParticipants adds nobody.
                if (obj.get("pendingParticipants") instanceof JSONArray) {
                    JSONArray participants = obj.getJSONArray("pendingParticipants");
                    ArrayList<FriendsList> mConvUser = new ArrayList<>();
                    for (int j = 0; j < participants.length(); j++) {
                        final FriendsList item = new FriendsList();
                        final JSONObject profile = participants.getJSONObject(j);
                        if (profile.has("id")) {
                            item.setId(profile.getInt("id") + "");
                        }

                        if (profile.has("fullname")) {
                            item.setFullname(profile.getString("fullname"));
                        }


                        if (profile.has("firstname")) {
                            item.setFirstName(profile.getString("firstname"));
                        }


                        if (profile.has("lastname")) {
                            item.setLastName(profile.getString("lastname"));
                        }


                        if (profile.has("usertag")) {
                            item.setUserTag(profile.getString("usertag"));
                        }

                        if (profile.has("usertag")) {
                            item.setUserTag(profile.getString("usertag"));
                        }


                        if (profile.has("profilepicture")) {
                            item.setProfilepicture(profile.getString("profilepicture"));
                        } else if (profile.has("photo")) {
                            item.setProfilepicture(profile.getString("photo"));
                        }
                        mConvUser.add(item);
                    }
                    conversation.participants.addAll(mConvUser);
                }


            }

            // When the server gave no conversation.updated, the last message's creation time is
            // copied in, so updatedTime is filled whenever created was present.
            if (TextUtils.isEmpty(conversation.updatedTime))
                conversation.updatedTime = conversation.createdTime;
        } catch (Exception ex) {
            Logger.d("parserDiscussion", "", ex);
        }

        return conversation;
    }

    /**
     * Serializes a Conversation into the key layout parserDiscussion reads, with messageId,
     * content, created, an owner using ownerId, and a conversation object with id and
     * participants, so the text can be parsed back. Both updated fields are written from
     * createdTime, and no unread count, group or hunt is written, so those read back as created
     * time, read, and absent. A JSONException is logged and gives null.
     */
    public static String buildConversionJson(Conversation conversation) {
        try {
            JSONObject obj = new JSONObject();
            JSONArray participants = new JSONArray();
            for (int i = 0; i < conversation.participants.size(); i++) {
                JSONObject profile = new JSONObject();
                final FriendsList friendsList = conversation.participants.get(i);
                // id is written as its stored text; parserDiscussion reads it back with getInt,
                // which accepts numeric text.
                profile.put("id", friendsList.getId());
                profile.put("firstname", friendsList.getFirstName());
                profile.put("lastname", friendsList.getLastName());
                profile.put("fullname", friendsList.getFullname());
                profile.put("usertag", friendsList.getUserTag());
                profile.put("profilepicture", friendsList.getProfilepicture());
                participants.put(profile);
            }

            JSONObject conv = new JSONObject();
            conv.put("id", conversation.id);
            conv.put("updated", conversation.createdTime);
            conv.put("participants", participants);

            JSONObject owner = new JSONObject();
            owner.put("ownerId", conversation.lastOwnerId);
            owner.put("firstname", conversation.lastOwnerFirstName);
            owner.put("lastname", conversation.lastOwnerLastName);
            owner.put("fullname", conversation.lastOwnerFullName);
            owner.put("usertag", conversation.lastOwnerUserTag);
            owner.put("profilepicture", conversation.lastUserImage);

            // userId repeats the owner id at top level next to the owner object.
            obj.put("userId", conversation.lastOwnerId);
            obj.put("messageId", conversation.lastMessageId);
            obj.put("content", conversation.lastMessage);
            obj.put("updated", conversation.createdTime);
            obj.put("created", conversation.createdTime);
            obj.put("owner", owner);
            obj.put("conversation", conv);
            return obj.toString();
        } catch (JSONException e) {
            Logger.d("buildConversionJson", "", e);
        }
        return null;
    }

    /**
     * Reads a news item's title, content, date and photo path; any exception prints its trace and
     * the whole item becomes null.
     */
    public static NewsData parseNewsData(JSONObject dataChild) {
        try {
            NewsData dataNews = new NewsData();

            if (dataChild.has("title")) {
                dataNews.setTitle(dataChild.getString("title"));
            }
            if (dataChild.has("content")) {
                dataNews.setContent(dataChild.getString("content"));
            }

            if (dataChild.has("date")) {
                dataNews.setTime(dataChild.getString("date"));
            }

            if (dataChild.has("photo")) {
                // photo must be an object with a path key; otherwise getJSONObject or getString
                // throws and the item becomes null.
                JSONObject photoObj = dataChild.getJSONObject("photo");
                if (photoObj != null) {
                    dataNews.setPhoto(photoObj.getString("path"));
                }
            }
            return dataNews;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Stores the signed-in user's profile from a response's user object into PreferenceManager one
     * key at a time, then adds each defunts entry to DefuntDB. Absent keys leave the stored
     * preference as it was. A JSONException is logged and stops the remaining writes, while those
     * done before it stay saved.
     */
    public static void saveUserProfileData(String content, Context context) {
        try {
            JSONObject objRes = new JSONObject(content);
            if (objRes.has("user")) {
                JSONObject objUser = objRes.getJSONObject("user");
                if (objUser.has("id")) {
                    PreferenceManager.setUserId(objUser.getString("id"), context);
                }

                // The session id is saved together with the profile when the response includes it.
                if (objUser.has("sid")) {
                    PreferenceManager.setSessionID(objUser.getString("sid"), context);
                }

                if (objUser.has("courtesy")) {
                    PreferenceManager.setCourtesy(objUser.getString("courtesy"), context);
                }

                if (objUser.has("usertag")) {
                    PreferenceManager.setUserTag(objUser.getString("usertag"), context);
                }

                if (objUser.has("firstname")) {
                    PreferenceManager.setFirstName(objUser.getString("firstname"), context);

                }

                if (objUser.has("lastname")) {
                    PreferenceManager.setLastName(objUser.getString("lastname"), context);
                }

                if (objUser.has("email")) {
                    PreferenceManager.setEmail(objUser.getString("email"), context);
                }


                // photo is preferred over profilepicture for the stored profile photo.
                if (objUser.has("photo")) {
                    PreferenceManager.setProfilePhoto(objUser.getString("photo"), context);
                } else if (objUser.has("profilepicture")) {
                    PreferenceManager.setProfilePhoto(objUser.getString("profilepicture"), context);
                }


                if (objUser.has("birthday")) {
                    PreferenceManager.setBirthday(objUser.getString("birthday"), context);
                }

                if (objUser.has("phone")) {
                    PreferenceManager.setPhone(objUser.getString("phone"), context);
                }

                // Three spellings of the admin flag are tried in this order and only the first
                // present one is read; a value getBoolean cannot read, such as 1, throws and stops
                // the remaining writes.
                if (objUser.has("isAdmin")) {
                    PreferenceManager.setIsAdminUser(objUser.getBoolean("isAdmin"), context);
                } else if (objUser.has("isadmin")) {
                    PreferenceManager.setIsAdminUser(objUser.getBoolean("isadmin"), context);
                } else if (objUser.has("is_admin")) {
                    PreferenceManager.setIsAdminUser(objUser.getBoolean("is_admin"), context);
                }

                // A non-empty hometown is read after city, so it overwrites it; empty values never
                // replace a stored city.
                if (objUser.has("city")) {
                    String city = objUser.getString("city");
                    if (!TextUtils.isEmpty(city)) {
                        PreferenceManager.setCity(objUser.getString("city"), context);
                    }
                }
                if (objUser.has("hometown")) {
                    String city = objUser.getString("hometown");
                    if (!TextUtils.isEmpty(city)) {
                        PreferenceManager.setCity(objUser.getString("hometown"), context);
                    }
                }
                if (objUser.has("defunts")) {
                    DefuntDB defuntDB = DefuntDB.getInstance();
                    final JSONArray defuntArray = objUser.getJSONArray("defunts");
                    for (int i = 0, defuntSize = defuntArray.length(); i < defuntSize; i++) {
                        final JSONObject obj = defuntArray.getJSONObject(i);
                        // parseDefuntProfile returns null when a record fails, and that result is
                        // passed to add unchanged.
                        defuntDB.add(parseDefuntProfile(obj));
                    }

                }
            }
        } catch (JSONException e) {
            Logger.d("saveUserProfileData", "", e);
        }
    }

    /**
     * Parses an observation attached to a publication: id, name, category_id, tree path,
     * attachments folded into a label to text map, and sharing receivers. It never returns null:
     * any exception is swallowed and the fields read so far are returned.
     */
    public static Observation parserObservation(JSONObject obj) {

        Observation output = new Observation();

        try {

            if (obj.has("id")) {
                output.id = obj.getInt("id");
            }


            if (obj.has("name")) {
                output.name = obj.getString("name");
            }


            if (obj.has("category_id")) {
                output.category_id = obj.getInt("category_id");
            }


            if (obj.has("tree")) {
                ArrayList<String> tree = new ArrayList<String>();
                // tree must be an array; each element is stored as its text in array order.
                JSONArray byTree = obj.getJSONArray("tree");
                int szTree = byTree.length();
                for (int j = 0; j < szTree; j++) {
                    tree.add(byTree.getString(j));
                }
                output.trees = tree;
            }

            if (obj.has("attachments")) {
                JSONArray attrs = obj.getJSONArray("attachments");
                int objectSize = attrs.length();
                // LinkedHashMap keeps labels in the order they first appear in the attachments
                // array.
                Map<String, String> itemsObject = new LinkedHashMap<>();
                for (int j = 0; j < objectSize; j++) {
                    JSONObject tmpItem = attrs.getJSONObject(j);
                    String attrValue = "";
                    String attrLabel = "";
                    if (tmpItem.has("label")) {
                        attrLabel = tmpItem.getString("label");
                    }
                    if (tmpItem.has("value")) {
                        attrValue = tmpItem.getString("value");
                    }

                    // values arrays are appended after any value text with ", " between items:
                    // value "" with values ["a","b"] gives "a, b".
                    if (tmpItem.has("values")) {
                        final JSONArray values = tmpItem.getJSONArray("values");
                        final int size = values.length();
                        for (int i = 0; i < size; i++) {
                            attrValue += values.getString(i);
                            if (i < (size - 1)) {
                                attrValue += ", ";
                            }
                        }
                    }

                    // Repeated labels are merged into one entry: two attachments labelled L with
                    // values 3 and 5 become L mapped to "3, 5".
                    if (itemsObject.containsKey(attrLabel)) {
                        itemsObject.put(attrLabel, itemsObject.get(attrLabel) + ", " + attrValue);
                    } else {
                        itemsObject.put(attrLabel, attrValue);
                    }
                }
                output.attachments = itemsObject;
            }

            // sharing_receiver must be an array; each element becomes a Receiver even when its id
            // or name is missing.
            if (obj.has("sharing_receiver")) {
                ArrayList<Receiver> listReceiver = new ArrayList<Receiver>();
                JSONArray receiverArray = obj.getJSONArray("sharing_receiver");
                int size = receiverArray.length();
                for (int i = 0; i < size; i++) {
                    JSONObject current = receiverArray.getJSONObject(i);
                    final Receiver item = new Receiver();
                    if (current.has("id")) {
                        item.id = current.getInt("id");
                    }
                    if (current.has("name")) {
                        item.name = current.getString("name");
                    }
                    listReceiver.add(item);
                }
                output.listReceiver = listReceiver;
            }


        } catch (Exception ex) {

        }

        return output;
    }

    /**
     * Collects the ids of the groups GroupDB returns, in that order; a null or empty result gives
     * an empty list.
     */
    public static ArrayList<Integer> getIdofMyGroup() {
        ArrayList<Integer> listData = new ArrayList<>();
        final ArrayList<MesGroupItem> mesGroupItems = GroupDB.getInstance().get();
        if (mesGroupItems != null && mesGroupItems.size() > 0) {

            for (MesGroupItem mesGroupItem : mesGroupItems) {
                listData.add(mesGroupItem.getGroupID());
            }
        }

        return listData;
    }

    /**
     * Parses the notifications array of a response into Notifications in order. Any exception,
     * including a missing notifications key, is swallowed and the items parsed so far are
     * returned, possibly none.
     */
    public static ArrayList<Notifications> parserNotification(JSONObject jObj) {
        ArrayList<Notifications> listNotify = new ArrayList<Notifications>();

        try {

            JSONArray notifications = jObj.getJSONArray("notifications");
            for (int i = 0; i < notifications.length(); i++) {
                JSONObject obj = notifications.getJSONObject(i);
                Notifications dataNotifi = new Notifications();
                if (obj.has("id")) {
                    dataNotifi.setId(obj.getInt("id"));
                }

                // read is an integer flag, so a boolean value throws and ends the list at this
                // item.
                if (obj.has("read")) {
                    dataNotifi.setReaded(obj.getInt("read"));
                }


                if (obj.has("content")) {
                    dataNotifi.setContent(obj.getString("content"));
                }

                if (obj.has("link")) {
                    dataNotifi.setLink(obj.getString("link"));
                }
                if (obj.has("updated"))
                    dataNotifi.setUpdated(obj.getString("updated"));

                // Starts empty so the type comparison below is safe when the notification has no
                // type key.
                String type = "";
                if (obj.has("type")) {
                    type = obj.getString("type");
                    dataNotifi.setType(type);
                }


                if (obj.has("object_id")) {
                    dataNotifi.setPostId(obj.getString("object_id"));
                }

                // For new-publication notifications in a group or lounge, publication_id replaces
                // object_id as the post id because it is read afterwards; the comparison ignores
                // case.
                if ((type.equalsIgnoreCase("group.publication.new") || type.equalsIgnoreCase("lounge.publication.new"))) {
                    if (obj.has("publication_id")) {
                        dataNotifi.setPostId(obj.getString("publication_id"));
                    }
                }

                // sender must be an object when present; its photo is read from the photo key
                // only.
                if (obj.has("sender")) {
                    JSONObject sender = obj.getJSONObject("sender");
                    if (sender.has("id")) {
                        dataNotifi.setSenderId(sender.getString("id"));
                    }
                    if (sender.has("firstname")) {
                        dataNotifi.setSenderFirstName(sender.getString("firstname"));
                    }
                    if (sender.has("lastname")) {
                        dataNotifi.setSendLastName(sender.getString("lastname"));
                    }
                    if (sender.has("usertag")) {
                        dataNotifi.setSenderUserTag(sender.getString("usertag"));
                    }
                    if (sender.has("photo")) {
                        dataNotifi.setSenderProfilePicture(sender.getString("photo"));
                    }
                }

                if (obj.has("groupName")) {
                    dataNotifi.setGroupName(obj.getString("groupName"));
                }

                if (obj.has("defuntName")) {
                    dataNotifi.setDefuntName(obj.getString("defuntName"));
                }

                if(obj.has("agendaName")){
                    dataNotifi.setAgendaName(obj.getString("agendaName"));
                }


                listNotify.add(dataNotifi);
            }

        } catch (Exception ex) {

        }

        return listNotify;
    }

    /**
     * Creates the Shape subclass named by type, compared without case, and fills it; an unknown or
     * missing type returns null. Geometry comes from data by type: paths for polygons and
     * polylines, center and radius for circles, bounds for rectangles. Any exception prints its
     * trace and returns the shape as filled so far, not null.
     */
    public static Shape parseShapeData(JSONObject object) {
        Shape shape = null;
        try {
            if (object.has("type")) {
                String type = object.getString("type");
                if (type.equalsIgnoreCase(Shape.TYPE_CIRCLE)) {
                    shape = new CircleShape();
                } else if (type.equalsIgnoreCase(Shape.TYPE_POLYGON)) {
                    shape = new PolygonShape();
                } else if (type.equalsIgnoreCase(Shape.TYPE_RECTANGLE)) {
                    shape = new RectangleShape();
                } else if (type.equalsIgnoreCase(Shape.TYPE_POLYLINE)) {
                    shape = new PolylineShape();
                }
            }

            if (shape == null) {
                return null;
            }

            // id is mandatory; without it the exception leaves a shape holding only its type.
            shape.setId(object.getInt("id"));
            if (object.has("title")) {
                shape.setTitle(object.getString("title"));
            }

            if (object.has("description")) {
                shape.setDescription(object.getString("description"));
            }

            if (object.has("isOwner")) {
                shape.setIsOwner(object.getBoolean("isOwner"));
            }

            if (object.has("sharing")) {
                shape.setSharing(object.getInt("sharing"));
            }

            if (object.has("created")) {
                shape.setCreated(object.getString("created"));
            }

            if (object.has("updated")) {
                shape.setUpdated(object.getString("updated"));
            }

            // owner must be an object with an id; otherwise parsing stops with the fields read so
            // far.
            if (object.has("owner")) {
                JSONObject ownerObject = object.getJSONObject("owner");
                shape.setOwnerId(ownerObject.getInt("id"));
            }

            if (object.has("data")) {
                JSONObject data = object.getJSONObject("data");
                // The branch relies on each subclass's getType returning the same constant the
                // shape was created from.
                if (shape.getType().equalsIgnoreCase(Shape.TYPE_POLYGON) || shape.getType().equalsIgnoreCase(Shape.TYPE_POLYLINE)) {
                    if (data.has("paths")) {
                        JSONArray pathsJson = data.getJSONArray("paths");
                        ArrayList<MapPoint> paths = new ArrayList<>();
                        if (pathsJson != null && pathsJson.length() > 0) {
                            for (int i = 0; i < pathsJson.length(); i++) {
                                // Each point needs numeric lat and lng; a bad point throws before
                                // setPaths, so the shape keeps no paths at all.
                                JSONObject pathJson = pathsJson.getJSONObject(i);
                                MapPoint path = new MapPoint();
                                path.setLat(pathJson.getDouble("lat"));
                                path.setLng(pathJson.getDouble("lng"));
                                paths.add(path);
                            }
                        }

                        if (shape.getType().equalsIgnoreCase(Shape.TYPE_POLYGON)) {
                            ((PolygonShape) shape).setPaths(paths);
                        } else {
                            ((PolylineShape) shape).setPaths(paths);
                        }
                    }
                } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_CIRCLE)) {
                    // center needs both lat and lng, and radius is read as a double, so numeric
                    // text is accepted.
                    if (data.has("center")) {
                        MapPoint center = new MapPoint();
                        JSONObject centerJson = data.getJSONObject("center");
                        center.setLat(centerJson.getDouble("lat"));
                        center.setLng(centerJson.getDouble("lng"));
                        ((CircleShape) shape).setCenter(center);
                    }

                    if (data.has("radius")) {
                        ((CircleShape) shape).setRadius(data.getDouble("radius"));
                    }
                } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_RECTANGLE)) {
                    if (data.has("bounds")) {
                        // Same point rule as paths: a bad bound throws before setBounds and the
                        // rectangle keeps no bounds.
                        JSONArray boundsJson = data.getJSONArray("bounds");
                        ArrayList<MapPoint> bounds = new ArrayList<>();
                        if (boundsJson != null && boundsJson.length() > 0) {
                            for (int i = 0; i < boundsJson.length(); i++) {
                                JSONObject boundJson = boundsJson.getJSONObject(i);
                                MapPoint bound = new MapPoint();
                                bound.setLat(boundJson.getDouble("lat"));
                                bound.setLng(boundJson.getDouble("lng"));
                                bounds.add(bound);
                            }
                        }
                        ((RectangleShape) shape).setBounds(bounds);
                    }
                }

                if (data.has("options")) {
                    JSONObject options = data.getJSONObject("options");
                    // color is required inside options; without it the exception leaves the
                    // geometry already parsed in place.
                    shape.setColor(options.getString("color"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return shape;
    }

    /**
     * Fills a shape's geometry from its stored bound JSON text, which uses the same layout
     * parseShapeData reads from data. Does nothing for a null shape or empty text; a JSONException
     * prints its trace and the shape keeps whatever was set before it.
     */
    public static void parseShapeBoundData(Shape shape) {
        if (shape == null || TextUtils.isEmpty(shape.getBoundJson())) {
            return;
        }

        try {
            // Unparsable bound text throws here, before any geometry is changed.
            JSONObject data = new JSONObject(shape.getBoundJson());

            if (shape.getType().equalsIgnoreCase(Shape.TYPE_POLYGON) || shape.getType().equalsIgnoreCase(Shape.TYPE_POLYLINE)) {
                if (data.has("paths")) {
                    JSONArray pathsJson = data.getJSONArray("paths");
                    ArrayList<MapPoint> paths = new ArrayList<>();
                    if (pathsJson != null && pathsJson.length() > 0) {
                        for (int i = 0; i < pathsJson.length(); i++) {
                            JSONObject pathJson = pathsJson.getJSONObject(i);
                            MapPoint path = new MapPoint();
                            path.setLat(pathJson.getDouble("lat"));
                            path.setLng(pathJson.getDouble("lng"));
                            paths.add(path);
                        }
                    }

                    if (shape.getType().equalsIgnoreCase(Shape.TYPE_POLYGON)) {
                        ((PolygonShape) shape).setPaths(paths);
                    } else {
                        ((PolylineShape) shape).setPaths(paths);
                    }
                }
            } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_CIRCLE)) {
                if (data.has("center")) {
                    MapPoint center = new MapPoint();
                    JSONObject centerJson = data.getJSONObject("center");
                    center.setLat(centerJson.getDouble("lat"));
                    center.setLng(centerJson.getDouble("lng"));
                    ((CircleShape) shape).setCenter(center);
                }

                if (data.has("radius")) {
                    ((CircleShape) shape).setRadius(data.getDouble("radius"));
                }
            } else if (shape.getType().equalsIgnoreCase(Shape.TYPE_RECTANGLE)) {
                if (data.has("bounds")) {
                    JSONArray boundsJson = data.getJSONArray("bounds");
                    ArrayList<MapPoint> bounds = new ArrayList<>();
                    if (boundsJson != null && boundsJson.length() > 0) {
                        for (int i = 0; i < boundsJson.length(); i++) {
                            JSONObject boundJson = boundsJson.getJSONObject(i);
                            MapPoint bound = new MapPoint();
                            bound.setLat(boundJson.getDouble("lat"));
                            bound.setLng(boundJson.getDouble("lng"));
                            bounds.add(bound);
                        }
                    }
                    ((RectangleShape) shape).setBounds(bounds);
                }
            }


            // A color value inside options is required when options exists; otherwise the shape
            // keeps its previous color.
            if (data.has("options")) {
                JSONObject options = data.getJSONObject("options");
                shape.setColor(options.getString("color"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Flattens a favourite publication template into PublicationFavorite: hunts and groups become
     * comma-joined id strings, share users become comma-joined id_name pairs, attachments are kept
     * as raw JSON text and a missing animal becomes -1. JSONException escapes to the caller except
     * inside the share user loop.
     */
    public static PublicationFavorite parsePublicationFav(JSONObject dataChild) throws JSONException {
        PublicationFavorite publicationFavorite = new PublicationFavorite();

        if (dataChild.has("id")) {
            publicationFavorite.id = dataChild.getInt("id");
        }

        if (dataChild.has("name")) {
            publicationFavorite.name = dataChild.getString("name");
        }

        if (dataChild.has("legend")) {
            publicationFavorite.legend = dataChild.getString("legend");
        }

        if (dataChild.has("sharing")) {
            // sharing must be an object when present, and share is read with getInt.
            JSONObject SharingObj = dataChild.getJSONObject("sharing");
            if (SharingObj.has("share")) {
                publicationFavorite.share = SharingObj.getInt("share");
            }

            if (SharingObj.has("withouts")) {
                JSONArray withouts = SharingObj.getJSONArray("withouts");
                for (int cnt = 0; cnt < withouts.length(); cnt++) {
                }
            }
        }

        // Only the color id is kept, and only when color is an object.
        if (dataChild.has("color") && (dataChild.get("color") instanceof JSONObject)) {
            JSONObject colorObj = dataChild.getJSONObject("color");
            if (colorObj.has("id")) {
                publicationFavorite.color = colorObj.getInt("id");
            }
        }

        if (dataChild.has("hunts") && (dataChild.get("hunts") instanceof JSONArray)) {
            JSONArray jHunts = dataChild.getJSONArray("hunts");
            int szHunts = jHunts.length();
            String huntStr = "";
            // Example: hunts [{id:4},{id:9},{}] give "4,9"; elements without id are skipped and no
            // leading or trailing comma is added.
            for (int i = 0; i < szHunts; i++) {
                JSONObject child = jHunts.getJSONObject(i);
                if (child.has("id")) {
                    String id = String.valueOf(child.getInt("id"));
                    if (TextUtils.isEmpty(huntStr)) {
                        huntStr = id;
                    } else {
                        huntStr += "," + id;
                    }
                }
            }
            publicationFavorite.hunts = huntStr;
        }

        if (dataChild.has("groups") && (dataChild.get("groups") instanceof JSONArray)) {
            JSONArray jGroups = dataChild.getJSONArray("groups");
            int szGroups = jGroups.length();
            String groupStr = "";
            // Same joining rule as hunts: groups [{id:2},{id:5}] give "2,5".
            for (int i = 0; i < szGroups; i++) {
                JSONObject child = jGroups.getJSONObject(i);
                if (child.has("id")) {
                    String id = String.valueOf(child.getInt("id"));
                    if (TextUtils.isEmpty(groupStr)) {
                        groupStr = id;
                    } else {
                        groupStr += "," + id;
                    }
                }
            }
            publicationFavorite.groups = groupStr;
        }

        if (dataChild.has("category_id")) {
            publicationFavorite.category_id = dataChild.getInt("category_id");
        }

        if (dataChild.has("card_id")) {
            publicationFavorite.card_id = dataChild.getInt("card_id");
        }

        if (dataChild.has("category_tree")) {
            publicationFavorite.category_tree = dataChild.getString("category_tree");
        }

        if (dataChild.has("specific")) {
            publicationFavorite.specific = dataChild.getInt("specific");
        }

        if (dataChild.has("animal")) {
            publicationFavorite.animal = dataChild.getInt("animal");
        } else {
            publicationFavorite.animal = -1;
        }

        if (dataChild.has("attachments")) {
            // The attachments array is kept as its JSON text, so it must be an array or the
            // exception reaches the caller.
            publicationFavorite.attachments = dataChild.getJSONArray("attachments").toString();
        }

        if (dataChild.has("receivers")) {
            // receivers must be an array; each element becomes a Receiver even without id or name.
            JSONArray receivers = dataChild.getJSONArray("receivers");
            ArrayList<Receiver> recList = new ArrayList<>();
            for (int j = 0; j < receivers.length(); j++) {
                JSONObject current = receivers.getJSONObject(j);
                final Receiver item = new Receiver();
                if (current.has("id")) {
                    item.id = current.getInt("id");
                }
                if (current.has("name")) {
                    item.name = current.getString("name");
                }


                recList.add(item);
            }
            publicationFavorite.receivers = recList;
        }

        if (dataChild.has("shareusers")) {
            String szShareUser = "";
            if (dataChild.get("shareusers") instanceof JSONArray) {
                JSONArray jUsers = dataChild.getJSONArray("shareusers");
                int szUsers = jUsers.length();
                // A user lacking id or fullname is skipped on its own; users (1, A) and (2, B)
                // give "1_A,2_B".
                for (int i = 0; i < szUsers; i++) {
                    try {
                        JSONObject userObj = jUsers.getJSONObject(i);
                        String id = userObj.getString("id");
                        String name = userObj.getString("fullname");
                        String item = id + "_" + name;
                        if (TextUtils.isEmpty(szShareUser)) {
                            szShareUser = item;
                        } else {
                            szShareUser += "," + item;
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                publicationFavorite.shareUsers = szShareUser;
            }
        }

        return publicationFavorite;
    }

    /**
     * Builds a Weapon from a response object; though it declares JSONException, any exception is
     * logged and the partly filled weapon is returned. A missing type becomes -1, and calibre and
     * brand need both id and name when present. Media entries become WeaponAlbum documents whose
     * media type code and title are derived here.
     */
    public static Weapon parseWeapon(JSONObject response) throws JSONException {

        Weapon weapon = new Weapon();
        try {
            if (response.has("id")) {
                weapon.id = response.getInt("id");
            }
            if (response.has("name")) {
                weapon.name = response.getString("name");
            }

            if (response.has("type")) {
                weapon.type = response.getInt("type");
            } else {
                weapon.type = -1;
            }

            if (response.has("calibre")) {
                JSONObject objCalibre = response.getJSONObject("calibre");
                Calibre calibre = new Calibre();
                calibre.id = objCalibre.getInt("id");
                calibre.name = objCalibre.getString("name");
                weapon.calibre = calibre;
            }

            if (response.has("brand")) {
                JSONObject objBrand = response.getJSONObject("brand");
                Brand brand = new Brand();
                brand.id = objBrand.getInt("id");
                brand.name = objBrand.getString("name");
                weapon.brand = brand;
            }

            if (response.has("photo")) {
                // photo must be an object; only its path is kept.
                JSONObject objPhoto = response.getJSONObject("photo");
                if (objPhoto.has("path")) {
                    weapon.photo = objPhoto.getString("path");
                }
            }

            if (response.has("medias")) {
                JSONArray medias = response.getJSONArray("medias");
                // The documents list is created only when there is at least one media entry;
                // otherwise it keeps its default.
                if (medias != null && medias.length() > 0) {
                    weapon.documents = new ArrayList<>();
                    for (int i = 0; i < medias.length(); i++) {
                        JSONObject objectMedia = medias.getJSONObject(i);
                        WeaponAlbum album = new WeaponAlbum();
                        // id is set to empty text and the server id is kept separately in
                        // id_server.
                        album.id = "";
                        if (objectMedia.has("id")) {
                            album.id_server = objectMedia.getString("id");
                        }

                        if (objectMedia.has("type")) {
                            // The server media type is mapped to a local code: 100 gives "1", 101
                            // gives "3" and any other number "0"; with no type key mediaType keeps
                            // its default.
                            int type = objectMedia.getInt("type");
                            if (type == 100) {
                                album.mediaType = "1";
                            } else if (type == 101) {
                                album.mediaType = "3";
                            } else {
                                album.mediaType = "0";
                            }
                        }

                        if (objectMedia.has("path")) {
                            album.data = objectMedia.getString("path");
                            // The title is the file name without extension: "/m/a/doc.pdf" gives
                            // "doc". A path with no '.' after its last '/' makes substring throw,
                            // which ends the parse and leaves this and later media out.
                            album.title = album.data.substring(album.data.lastIndexOf("/") + 1, album.data.lastIndexOf("."));
                        }
                        weapon.documents.add(album);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.e("DataParseUtils.parseWeapon", "", ex);
        }
        return weapon;
    }

    /**
     * Same pattern as parseWeapon: type and breed are sub-objects read by parseTypeDog and
     * parseBreedDog, a missing sex becomes -1, and media become WeaponAlbum documents with the
     * same type mapping and title rule. Any exception is logged and the partial dog is returned.
     */
    public static Dog parseDog(JSONObject response) throws JSONException {
        Dog dog = new Dog();
        try {
            if (response.has("id")) {
                dog.id = response.getInt("id");
            }

            if (response.has("name")) {
                dog.name = response.getString("name");
            }

            if (response.has("type")) {
                // type and breed must be objects; a value of another type throws here and ends the
                // parse.
                dog.type = parseTypeDog(response.getJSONObject("type"));
            }

            if (response.has("breed")) {
                dog.breedDog = parseBreedDog(response.getJSONObject("breed"));
            }

            if (response.has("sex")) {
                dog.sex = response.getInt("sex");
            } else {
                dog.sex = -1;
            }

            if (response.has("birthday")) {
                dog.birthday = response.getString("birthday");
            }

            if (response.has("photo")) {
                JSONObject objPhoto = response.getJSONObject("photo");
                if (objPhoto.has("path")) {
                    dog.photo = objPhoto.getString("path");
                }
            }


            if (response.has("medias")) {
                JSONArray medias = response.getJSONArray("medias");
                if (medias != null && medias.length() > 0) {
                    dog.documents = new ArrayList<>();
                    for (int i = 0; i < medias.length(); i++) {
                        JSONObject objectMedia = medias.getJSONObject(i);
                        WeaponAlbum album = new WeaponAlbum();
                        album.id = "";
                        if (objectMedia.has("id")) {
                            album.id_server = objectMedia.getString("id");
                        }

                        if (objectMedia.has("type")) {
                            int type = objectMedia.getInt("type");
                            if (type == 100) {
                                album.mediaType = "1";
                            } else if (type == 101) {
                                album.mediaType = "3";
                            } else {
                                album.mediaType = "0";
                            }
                        }

                        if (objectMedia.has("path")) {
                            album.data = objectMedia.getString("path");
                            album.title = album.data.substring(album.data.lastIndexOf("/") + 1, album.data.lastIndexOf("."));
                        }
                        dog.documents.add(album);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.e("DataParseUtils.parseDog", "", ex);
        }
        return dog;
    }

    /**
     * Reads id and name; errors are swallowed and the possibly empty object is returned, never
     * null.
     */
    public static BreedDog parseBreedDog(JSONObject response) {
        BreedDog breedDog = new BreedDog();

        try {
            if (response.has("id")) {
                breedDog.id = response.getInt("id");
            }

            if (response.has("name")) {
                breedDog.name = response.getString("name");
            }
        } catch (Exception ex) {

        }
        return breedDog;
    }

    /**
     * Same rule as parseBreedDog: id and name when readable, and never null.
     */
    public static TypeDog parseTypeDog(JSONObject response) {
        TypeDog typeDog = new TypeDog();

        try {
            if (response.has("id")) {
                typeDog.id = response.getInt("id");
            }

            if (response.has("name")) {
                typeDog.name = response.getString("name");
            }
        } catch (Exception ex) {

        }
        return typeDog;
    }

    /**
     * Reads a paper record and its media like parseWeapon, except media ids are not read, so
     * id_server keeps its default. Any exception is swallowed and the partial Paper is returned.
     */
    public static Paper parsePaperData(JSONObject document) {
        Paper paper = new Paper();

        try {
            if (document.has("id")) {
                paper.id = document.getInt("id");
            }

            if (document.has("name")) {
                paper.name = document.getString("name");
            }

            if (document.has("text")) {
                paper.text = document.getString("text");
            }

            if (document.has("type")) {
                paper.type = document.getInt("type");
            }

            if (document.has("title")) {
                paper.title = document.getString("title");
            }

            if (document.has("deletable")) {
                paper.deletable = document.getInt("deletable");
            }

            if (document.has("medias")) {
                JSONArray medias = document.getJSONArray("medias");
                if (medias != null && medias.length() > 0) {
                    paper.documents = new ArrayList<>();
                    for (int i = 0; i < medias.length(); i++) {
                        JSONObject objectMedia = medias.getJSONObject(i);
                        WeaponAlbum album = new WeaponAlbum();
                        album.id = "";
                        if (objectMedia.has("type")) {
                            int type = objectMedia.getInt("type");
                            if (type == 100) {
                                album.mediaType = "1";
                            } else if (type == 101) {
                                album.mediaType = "3";
                            } else {
                                album.mediaType = "0";
                            }
                        }

                        if (objectMedia.has("path")) {
                            album.data = objectMedia.getString("path");
                            // Same title rule: the file name between the last '/' and the last
                            // '.', and a failure ends the media loop.
                            album.title = album.data.substring(album.data.lastIndexOf("/") + 1, album.data.lastIndexOf("."));
                        }
                        paper.documents.add(album);
                    }
                }
            }
        } catch (Exception ex) {

        }
        return paper;
    }

    /**
     * Copies id, fullname, usertag and photo into a UserLocked; any exception is swallowed and the
     * partly filled object is returned.
     */
    public static UserLocked parseUserLock(JSONObject user) {
        UserLocked userLocked = new UserLocked();
        try {
            if (user.has("id")) {
                userLocked.id = user.getInt("id");
            }
            if (user.has("fullname")) {
                userLocked.fullname = user.getString("fullname");
            }

            if (user.has("usertag")) {
                userLocked.usertag = user.getString("usertag");
            }

            if (user.has("photo")) {
                userLocked.image = user.getString("photo");
            }

        } catch (Exception ex) {

        }
        return userLocked;
    }

    /**
     * Builds a DefuntProfil; any exception outside the guarded fields returns null. Grave
     * coordinates that cannot be read as doubles become 0.0 instead of failing the record, and
     * graveId and media errors are ignored.
     */
    public static DefuntProfil parseDefuntProfile(JSONObject object) {
        try {
            DefuntProfil defuntProfil = new DefuntProfil();

            if (object.has("id")) {
                defuntProfil.setId(object.getString("id"));
            }

            if (object.has("civility")) {
                defuntProfil.setCivility(object.getInt("civility"));
            }
            if (object.has("firstname")) {
                defuntProfil.setFirstName(object.getString("firstname"));
            }
            if (object.has("lastname")) {
                defuntProfil.setLastName(object.getString("lastname"));
            }
            if (object.has("othername")) {
                defuntProfil.setOtherName(object.getString("othername"));
            }
            if (object.has("maidenname")) {
                defuntProfil.setMaidenName(object.getString("maidenname"));
            }
            if (object.has("cityofbirth")) {
                defuntProfil.setBirthCity(object.getString("cityofbirth"));
            }
            if (object.has("cityofcemetery")) {
                defuntProfil.setDeathCity(object.getString("cityofcemetery"));
            }
            if (object.has("nameofcemetery")) {
                defuntProfil.setCemetery(object.getString("nameofcemetery"));
            }
            if (object.has("dateofbirth")) {
                defuntProfil.setDob(object.getString("dateofbirth"));
            }
            if (object.has("dateofdeath")) {
                defuntProfil.setDod(object.getString("dateofdeath"));
            }

            if (object.has("latofgrave")) {
                try {
                    // getDouble accepts numeric text, so "45.2" works; empty text or a non-number
                    // falls back to 0.0.
                    defuntProfil.setLat(object.getDouble("latofgrave"));
                } catch (Exception e) {
                    defuntProfil.setLat(0.0);
                }
            }

            if (object.has("longofgrave")) {
                try {
                    defuntProfil.setLon(object.getDouble("longofgrave"));
                } catch (Exception e) {
                    defuntProfil.setLon(0.0);
                }
            }
            if (object.has("addressofcemetery")) {
                defuntProfil.setCemeteryAddress(object.getString("addressofcemetery"));
            }
            if (object.has("graveId")) {
                try {
                    defuntProfil.setGraveId(object.getString("graveId"));
                } catch (Exception e) {

                }
            }

            // media is read only when it is an object; its path becomes the photo and any error
            // here is printed and skipped.
            if (object.has("media")) {
                try {
                    final Object media = object.get("media");
                    if (media instanceof JSONObject) {
                        JSONObject photo = (JSONObject) media;
                        if (photo.has("path")) {
                            defuntProfil.setPhoto(photo.getString("path"));
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (object.has("is_verify")) {
                defuntProfil.setVerify(object.getInt("is_verify"));
            }

            // is_deleted takes priority over deleted, and owner_id over the id inside owner.
            if (object.has("is_deleted")) {
                defuntProfil.setDeleted(object.getInt("is_deleted"));
            } else if (object.has("deleted")) {
                defuntProfil.setDeleted(object.getInt("deleted"));
            }

            if (object.has("owner_id")) {
                defuntProfil.setOwnerId(object.getInt("owner_id"));
            } else if (object.has("owner")) {
                JSONObject owner = object.getJSONObject("owner");
                if (owner != null && owner.has("id")) {
                    defuntProfil.setOwnerId(owner.getInt("id"));
                }
            }
            return defuntProfil;
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Turns the communes array into suggestion maps with description (the name), _id (the id) and
     * an empty reference. Entries missing id or name are printed and skipped; with no communes key
     * the list is empty.
     */
    public static List<HashMap<String, String>> parseCity(JSONObject objects) {
        ArrayList<HashMap<String, String>> listCity = new ArrayList<>();
        try {
            JSONArray communes;
            if (objects.has("communes")) {

                communes = objects.getJSONArray("communes");
            } else {
                return listCity;
            }

            int size = communes.length();

            for (int i = 0; i < size; i++) {
                try {
                    JSONObject c = communes.getJSONObject(i);
                    String id = c.getString("id");
                    String name = c.getString("name");
                    HashMap<String, String> item = new HashMap<>();
                    item.put("description", name);
                    item.put("_id", id);
                    item.put("reference", "");
                    listCity.add(item);
                    // Stops right after the entry at index 6 is added, so normally at most seven
                    // maps come back; if that entry fails to parse, no later index triggers the
                    // stop and the rest of the array is read.
                    if (i == 6)
                        break;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return listCity;
    }

    /**
     * Same mapping and stop rule as parseCity, applied to the cimetieres array.
     */
    public static List<HashMap<String, String>> parseCimentery(JSONObject objects) {
        ArrayList<HashMap<String, String>> listCity = new ArrayList<>();
        try {
            JSONArray communes;
            if (objects.has("cimetieres")) {

                communes = objects.getJSONArray("cimetieres");
            } else {
                return listCity;
            }

            int size = communes.length();

            for (int i = 0; i < size; i++) {
                try {
                    JSONObject c = communes.getJSONObject(i);
                    String id = c.getString("id");
                    String name = c.getString("name");
                    HashMap<String, String> item = new HashMap<>();
                    item.put("description", name);
                    item.put("_id", id);
                    item.put("reference", "");
                    listCity.add(item);
                    if (i == 6)
                        break;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return listCity;
    }

    /**
     * Reads an album's id, owner id, name, type, dates and group id; a JSONException prints its
     * trace and returns null.
     */
    public static AlbumItem parseAlbumItem(JSONObject data) {
        AlbumItem item = new AlbumItem();

        try {
            if (data.has("id")) {
                item.id = data.getInt("id");
            }

            if (data.has("owner")) {
                JSONObject child = data.getJSONObject("owner");
                if (child.has("id"))
                    item.ownerId = child.getInt("id");
            }

            if (data.has("name")) {
                item.name = data.getString("name");
            }

            if (data.has("type")) {
                item.type = data.getInt("type");
            }

            if (data.has("created")) {
                item.created = data.getString("created");
            }

            if (data.has("updated")) {
                item.updated = data.getString("updated");
            }

            // group is read as an integer id, not as an object.
            if (data.has("group")) {
                item.groupId = data.getInt("group");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return item;
    }

    /**
     * Reads one album entry's id, url, owner, thumb, name and singer; any exception outside the
     * owner fallback returns null.
     */
    public static AlbumDetailItem parseDataAlbumItem(JSONObject data) {
        try {
            AlbumDetailItem item = new AlbumDetailItem();
            if (data.has("id")) {
                item.id = data.getInt("id");
            }

            if (data.has("url")) {
                item.url = data.getString("url");
            }

            if (data.has("owner")) {
                // owner may be an object, which gives both id and photo, with photo then required
                // or the whole item becomes null, or a bare integer id; a non-object owner that is
                // not an integer is printed and skipped.
                final Object ow = data.get("owner");
                if (ow instanceof JSONObject) {
                    final JSONObject owner = (JSONObject) ow;
                    if (owner.has("id")) {
                        item.owner = owner.getInt("id");
                        item.owner_photo = owner.getString("photo");
                    }
                } else {
                    try {
                        item.owner = data.getInt("owner");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            if (data.has("thumb")) {
                item.thumb = data.getString("thumb");
            }

            if (data.has("name")) {
                item.name = data.getString("name");
            }

            if (data.has("singer")) {
                item.singer = data.getString("singer");
            }


            return item;
        } catch (Exception ex) {
            return null;
        }

    }

    /**
     * Maps a death notice onto AvisDeces, where several keys feed differently named setters:
     * placeofbirth to birth city, commune to death city, yearofbirth to dob, date to dod,
     * createdby to reporter and createddate to report date. Any exception returns null without
     * logging.
     */
    public static AvisDeces parseAvisDeces(JSONObject data) {
        try {
            AvisDeces avisDeces = new AvisDeces();
            if (data.has("id")) {
                avisDeces.setId(data.getString("id"));
            }

            if (data.has("civility")) {

            }


            if (data.has("firstname")) {
                avisDeces.setFirstName(data.getString("firstname"));
            }

            if (data.has("lastname")) {
                avisDeces.setLastName(data.getString("lastname"));
            }

            if (data.has("othername")) {
                avisDeces.setOtherName(data.getString("othername"));
            }


            if (data.has("maidenname")) {
                avisDeces.setMaidenName(data.getString("maidenname"));
            }

            if (data.has("placeofbirth")) {
                avisDeces.setBirthCity(data.getString("placeofbirth"));
            }


            if (data.has("commune")) {
                avisDeces.setDeathCity(data.getString("commune"));
            }


            if (data.has("yearofbirth")) {
                avisDeces.setDob(data.getString("yearofbirth"));
            }


            if (data.has("date")) {
                avisDeces.setDod(data.getString("date"));
            }


            if (data.has("department")) {
                avisDeces.setDepartment(data.getString("department"));
            }


            if (data.has("textofdeathnotice")) {
                avisDeces.setDeadNotice(data.getString("textofdeathnotice"));
            }


            if (data.has("postcode")) {
                avisDeces.setPostcode(data.getString("postcode"));
            }


            if (data.has("createdby")) {
                avisDeces.setReporter(data.getString("createdby"));
            }


            if (data.has("createddate")) {
                avisDeces.setReportDate(data.getString("createddate"));
            }


            // defunt must be an object; only its id is kept as the linked profile id.
            if (data.has("defunt")) {
                JSONObject defunt = data.getJSONObject("defunt");
                if (defunt.has("id")) {
                    avisDeces.setLinkedDefuntId(defunt.getString("id"));
                }
            }


            return avisDeces;
        } catch (Exception ex) {
        }

        return null;

    }
}
