/*
 * Turns each incoming data message into an in-app broadcast, a system notification, or both, and
 * does nothing while no session ID is stored. Known keys are copied from the data map into a
 * broadcast intent and into local strings, then the type picks the path: transaction and
 * geolocation types are only broadcast locally, while other types need a non-empty message and
 * build a notification whose tap opens MainActivity with the item's extras. The last notification
 * ID broadcast is kept in preferences so a repeated ID is not broadcast twice. Any exception is
 * caught and printed, so a malformed payload drops the message.
 */
package fr.jaldalia.semprita;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.database.GroupDB;

import java.util.Map;

public class FCMMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCMMessagingService";

    /**
     * Fallback notification ID, used when the payload has no notification_id or it cannot be
     * parsed as an integer.
     */
    private final int NOTIFCATION_ID = 1001;

    /**
     * Assigned at the start of each onMessageReceived and read by the rest of that call.
     */
    private Context context;

    public FCMMessagingService() {

    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        context = getApplicationContext();
        try {

            Log.d(TAG, "FCM Message Id: " + message.getMessageId());
            Log.d(TAG, "FCM Data Message: " + message.getData().toString());
            Log.d(TAG, "FCM Data getMessageType: " + message.getMessageType());
            if (message.getNotification() != null) {
                Log.d(TAG, "FCM Data getBody: " + message.getNotification().getBody());
                Log.d(TAG, "FCM Data getTitle: " + message.getNotification().getTitle());
            }

            // Messages that arrive with no stored session ID are logged above but otherwise
            // ignored.
            if (PreferenceManager.getSessionID(context) == null) {
                return;
            }
            String userId = fr.elnobex.naturapass.common.PreferenceManager.getUserId(context);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setSmallIcon(CommonMethods.getNotificationIcon());
            builder.setContentTitle(getString(R.string.app_name));
            builder.setAutoCancel(true);
            // Vibration pattern: wait 1000 ms, then vibrate for 1000 ms.
            long[] pattern = {1000, 1000};
            builder.setVibrate(pattern);
            builder.setLights(Color.RED, 1000, 1000);
            builder.setColor(Color.argb(100, 141, 187, 27));
            // Each field starts as an empty string, so the later isEmpty checks treat a missing
            // key the same as a blank value.
            String type = "";
            String objectId = "";
            String content = "";
            String user = "";
            String message1 = "";
            String notificationId = "";
            String live = "";
            String groupName = "";
            String agendaName = "";
            String defuntName = "";
            String senderName = "";
            Map<String, String> params = message.getData();
            Intent push = new Intent();
            if (params != null) {
                if (params.containsKey("type")) {
                    type = params.get("type");
                    push.putExtra("type", type);
                }
                if (params.containsKey("message")) {
                    message1 = params.get("message");
                    push.putExtra("message", message1);
                }
                if (params.containsKey("object_id")) {
                    objectId = params.get("object_id");
                    push.putExtra("object_id", objectId);
                }

                // For new lounge or group publications, publication_id replaces object_id as the
                // item that the notification opens.
                if (!TextUtils.isEmpty(type) && (type.equalsIgnoreCase("lounge.publication.new") || type.equalsIgnoreCase("group.publication.new"))) {
                    if (params.containsKey("publication_id")) {
                        objectId = params.get("publication_id");
                        push.putExtra("publication_id", objectId);
                    }
                }
                if (params.containsKey("live")) {
                    live = params.get("live");
                    push.putExtra("live", live);
                }


                if (params.containsKey("notification_id")) {
                    notificationId = params.get("notification_id");
                    push.putExtra("notification_id", notificationId);
                }

                if (params.containsKey("content")) {
                    content = params.get("content");
                    push.putExtra("content", content);
                }

                if (params.containsKey("user")) {
                    user = params.get("user");
                    push.putExtra("user", user);
                }
                if (params.containsKey("groupName")) {
                    groupName = params.get("groupName");
                    push.putExtra("groupName", groupName);
                }
                if (params.containsKey("defuntName")) {
                    defuntName = params.get("defuntName");
                    push.putExtra("defuntName", defuntName);
                }
                if (params.containsKey("agendaName")) {
                    agendaName = params.get("agendaName");
                    push.putExtra("agendaName", agendaName);
                }

                // senderName is built as first name, a space, then last name; with only lastName
                // present it starts with a space, and with neither it stays empty.
                if (params.containsKey("firstName")){
                    senderName = params.get("firstName");
                }
                if (params.containsKey("lastName")) {
                    senderName = senderName + " " + params.get("lastName");
                }
                // Put even when empty, so receivers always find the key whenever the data map was
                // not null.
                push.putExtra("senderName", senderName);
            }
            builder.setContentText(message1);

            // A message without a type produces neither a broadcast nor a notification.
            if (!TextUtils.isEmpty(type)) {
                Log.d(TAG, "PUSH Type------" + type);
                if (type.equalsIgnoreCase("user" +
                        ".transaction.notification")) {
                    // Transaction updates go only to in-app receivers; no notification is shown.
                    push.setAction("naturapass.push_intent_filter");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(push);
                    return;
                } else if (type.equalsIgnoreCase("geolocation") || type.equalsIgnoreCase("geolocation.user") || type.equalsIgnoreCase("lounge.geolocation") || type.equalsIgnoreCase("lounge.geolocation.user")) {
                    push.setAction("naturapass.push_intent_filter");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(push);
                    return;

                }
                // Every remaining type needs message text; a blank message drops the push here.
                if (TextUtils.isEmpty(message1)) {
                    return;
                }

                Intent intent = new Intent(context, MainActivity.class);
                intent.putExtra("type", type);
                intent.putExtra("postId", objectId);
                intent.putExtra("message", message1);
                if (!TextUtils.isEmpty(live))
                    intent.putExtra("liveId", live);
                if (type.equalsIgnoreCase("user.friendship.confirmed")) {
                    intent.putExtra("userInfo", user);
                }
                if (type.equalsIgnoreCase("userdefunt.join.invited") || type.equalsIgnoreCase("group.join.invited") || type.equalsIgnoreCase("lounge.join.invited")) {
                    intent.putExtra("groupName", groupName);
                    intent.putExtra("agendaName", agendaName);
                    intent.putExtra("defuntName", defuntName);
                    intent.putExtra("senderName", senderName);
                }
                // ID of the last notification that was broadcast, kept across messages to avoid
                // broadcasting the same one twice.
                int previousCode = PreferenceUtils.getInt("previous_notification", 0, this);
                Log.d(TAG, "PUSH ID PRE------" + previousCode);

                int id = NOTIFCATION_ID;
                if (!TextUtils.isEmpty(notificationId)) {
                    try {
                        // Example: notification_id "42" with a stored 41 broadcasts once and
                        // stores 42; a second push with 42 skips the broadcast but still goes on
                        // to post a notification. A non-numeric value throws, is printed, and id
                        // stays 1001.
                        id = Integer.valueOf(notificationId);
                        Log.d(TAG, "PUSH ID NEW------" + id);
                        if (id != previousCode) {
                            push.setAction("fr.jaldalia.semprita.notification");
                            LocalBroadcastManager.getInstance(context).sendBroadcast(push);
                            PreferenceUtils.saveInt("previous_notification", id, this);
                        }
                        intent.putExtra("notificationID", id);
                        push.putExtra("notificationID", id);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // An ownership change resets the stored payment status of that group, only when
                // the group exists in the local database; a non-numeric object_id only prints the
                // error.
                if (type.equalsIgnoreCase("group.owner.change")) {
                    try {
                        int groupId = Integer.valueOf(objectId);
                        if (GroupDB.getInstance().get(groupId) != null) {
                            GroupDB.getInstance().updatePaymentStatus(groupId, -1, 0);
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // A distinct request code per notification keeps each PendingIntent with its own
                // extras, so tapping a notification opens the item it was posted for.
                PendingIntent contentIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(contentIntent);
                // For these chat, invitation and ownership types, a non-empty content becomes the
                // text and the message moves up to the title.
                if (type.equalsIgnoreCase("chat.new_message") || type.equals("user.friendship.asked") ||
                        type.equals("group.join.invited") || type.equals("lounge.join.invited")
                        || type.equalsIgnoreCase("group.chat.new_message") || type.equalsIgnoreCase("lounge" +
                        ".chat.new_message") || type.equalsIgnoreCase("chat") || type.equalsIgnoreCase("group" +
                        ".owner.change")) {
                    if (content != null && content.length() > 0) {
                        builder.setContentTitle(message1);
                        builder.setContentText(content);
                    }
                    Notification notify = builder.build();
                    notify.flags |= Notification
                            .FLAG_AUTO_CANCEL;
                    NotificationManager notificationManager = (NotificationManager) this.getSystemService
                            (Context.NOTIFICATION_SERVICE);

                    // When the user field matches the current user ID, only chat.new_message is
                    // shown, keyed by that user ID, and nothing is broadcast; other types
                    // addressed to the current user are dropped.
                    if (user != null && user.equalsIgnoreCase(userId) && !user.equalsIgnoreCase("null")) {
                        if (type.equalsIgnoreCase("chat" +
                                ".new_message")) {
                            notificationManager.notify(Integer.valueOf(user), notify);
                        }
                    } else {
                        // Types other than chat.new_message use object_id as the notification ID,
                        // so a later push about the same object replaces the earlier one; a
                        // non-numeric object_id throws here, the outer catch prints it, and
                        // nothing is shown or broadcast.
                        notificationManager.notify((!type.equalsIgnoreCase("chat.new_message") ? Integer.valueOf(objectId) : id), notify);
                        push.setAction("naturapass.push_intent_filter");
                        LocalBroadcastManager.getInstance(context).sendBroadcast(push);
                    }
                } else {
                    // Comment and processing-success pushes also swap in content as the text and
                    // the message as the title.
                    if ((type.equalsIgnoreCase("publication.commented") || type.equalsIgnoreCase("publication" +
                            ".processed.success"))) {
                        if (!TextUtils.isEmpty(content)) {
                            builder.setContentTitle(message1);
                            builder.setContentText(content);
                        }
                    }
                    Notification notify = builder.build();
                    notify.flags |= Notification
                            .FLAG_AUTO_CANCEL;
                    NotificationManager notificationManager = (NotificationManager) this.getSystemService
                            (Context.NOTIFICATION_SERVICE);
                    // Posted under the payload's notification ID or 1001, so pushes without a
                    // usable ID replace one another.
                    notificationManager.notify(id, notify);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
