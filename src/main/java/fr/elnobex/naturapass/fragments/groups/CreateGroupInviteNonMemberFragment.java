/*
 * Lets a user invite people who are not yet members into a group by email. It loads the device's
 * email contacts into a token autocomplete field, tracks the chosen tokens, and posts their
 * addresses with an optional message to the group's invite endpoint. Contacts load on a background
 * task, either at view creation when READ_CONTACTS is already granted or later through getContact.
 * The send area's selected state follows whether any token exists and gates the click. The invite
 * task joins recipients with semicolons and posts them; on 401 it logs in again with the saved
 * credentials and resends, and on 503 it opens a maintenance screen.
 */
package fr.elnobex.naturapass.fragments.groups;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MaintenanceActivity;
import fr.elnobex.naturapass.bean.Person;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ContactsCompletionView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Registers itself as the token listener, so each added or removed token updates that Person's
 * selected flag and the send area's state.
 */
public class CreateGroupInviteNonMemberFragment extends CreateGroupBaseFragment implements TokenCompleteTextView.TokenListener {

    private TextView title, des, suivant_tv, envoyer_tv;
    private EditText message_edt;
    private RelativeLayout layout_send;
    /**
     * Holds this fragment; it is set in onCreateView and attached to the completion view again
     * after each new adapter is installed.
     */
    private TokenCompleteTextView.TokenListener listener;
    private ContactsCompletionView completionView;
    /**
     * Contacts read from the provider; each load replaces the whole list, and it stays empty until
     * the first load finishes.
     */
    private ArrayList<Person> emaiList = new ArrayList<Person>();
    private ArrayAdapter<Person> adapter;

    /**
     * Binds the views, reads the group id from the arguments, wires the send click, and starts
     * loading contacts or asks for the contacts permission.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.create_group_invite_non_member_layout, container, false);

        TextView etapeTitle = (TextView) view.findViewById(R.id.etape_title_tv);
        listener = this;

        title = (TextView) view.findViewById(R.id.title);
        des = (TextView) view.findViewById(R.id.des);
        suivant_tv = (TextView) view.findViewById(R.id.suivant_tv);
        envoyer_tv = (TextView) view.findViewById(R.id.envoyer_tv);
        message_edt = (EditText) view.findViewById(R.id.message_edt);
        layout_send = (RelativeLayout) view.findViewById(R.id.layout_continue);
        completionView = (ContactsCompletionView) view.findViewById(R.id.receiver_ediitext);
        completionView.setTokenListener(listener);

        if (getArguments() != null) {
            // Defaults to 0 when "objectID" is absent; handleHeaderBotton receives groupID > 0,
            // and the invite URL embeds this value.
            groupID = getArguments().getInt("objectID", 0);

        }

        layout_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state works as an enabled flag: updateTokenConfirmation sets it
                // only while at least one token exists, so a tap with no recipient does nothing.
                if (layout_send.isSelected()) {
                    executeInviteByEmail();
                }
            }
        });
        handleHeaderBotton(view, groupID > 0);
        setupViews(view, true);
        title.setTypeface(roboto_medium);
        des.setTypeface(roboto_medium);

        // Without the permission, contacts are not loaded here; the request uses code 1004, and
        // loading then depends on getContact being called.
        if (checkPermission(mActivity, Manifest.permission.READ_CONTACTS)) {
            new GetContactsInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_CONTACTS}, 1004);

        }
        return view;
    }


    @Override
    public void getContact() {
        super.getContact();
        new GetContactsInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Checks for tokens and connectivity before starting the invite task; with no tokens it shows
     * the enter_all_fields alert instead.
     */
    private void executeInviteByEmail() {

        List<Object> emails = completionView.getObjects();
        if (emails != null && emails.size() > 0) {
            if (InternetConnection.isConnected(getActivity())) {
                new InviteToGroupByMailDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                CommonMethods.showAlertNoNetwork(getActivity(), false);
            }
        } else {
            CommonMethods.showAlertMessage(getActivity(), R.string.app_name, R.string.enter_all_fields, false);
        }

    }

    @Override
    public void onTokenAdded(Object token) {
        // Marking the person selected makes keepObject hide them from the suggestions, so the same
        // contact cannot be picked twice from the dropdown.
        Person person = (Person) token;
        if (person != null && !person.isSelected()) {
            person.setSelected(true);
        }
        updateTokenConfirmation();
    }

    @Override
    public void onTokenRemoved(Object token) {
        // Clearing the flag lets the removed person appear in the suggestions again.
        Person person = (Person) token;
        if (person != null && person.isSelected()) {
            person.setSelected(false);
        }
        updateTokenConfirmation();
    }

    /**
     * Recomputes the send state from the current tokens; for example, two tokens give a count of 2
     * and select the area, and removing both gives 0 and deselects it.
     */
    private void updateTokenConfirmation() {

        List<Object> emails = completionView.getObjects();
        int count = (emails != null && emails.size() > 0) ? emails.size() : 0;
        if (count == 0) {
            layout_send.setSelected(false);

        } else {
            layout_send.setSelected(true);
        }
    }


    /**
     * Queries the Email data table, which has one row per address, so a contact with two addresses
     * yields two Person entries. It throws SecurityException without READ_CONTACTS; the loader
     * catches it.
     */
    public ArrayList<Person> getNameEmailDetails() throws SecurityException {

        ArrayList<Person> names = new ArrayList<Person>();
        ContentResolver cr = getActivity().getContentResolver();
        Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
        // The reads below depend on this column order: index 1 is the display name, 2 the photo
        // thumbnail URI and 3 the address.
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Phone._ID,
                Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Photo.PHOTO_THUMBNAIL_URI,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID,
        };

        // Skips rows whose address is an empty string.
        String selection = ContactsContract.CommonDataKinds.Email.DATA + " <> ''";
        // Real names first, then entries whose display name is only an address
        String sortOrder = "CASE WHEN " + Email.DISPLAY_NAME + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " +
                Email.DISPLAY_NAME + ", " + Email.DATA + " COLLATE NOCASE";

        Cursor cursor = cr.query(uri, projection, selection, null, sortOrder);

        if (cursor.moveToFirst()) {
            // Declared outside the loop and reassigned per row: the parsed thumbnail URI, or null
            // when the row has none.
            Uri photo = null;
            do {

                String name = cursor.getString(1);
                String emailAddress = cursor.getString(3);
                String photoURI = cursor.getString(2);
                if (!TextUtils.isEmpty(photoURI)) {
                    try {
                        photo = Uri.parse(photoURI);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    photo = null;
                }
                Logger.i(getClass().getName(), "photo =" + photo);


                if (emailAddress != null && emailAddress.length() >= 5)
                    names.add(new Person(name, emailAddress, photo));


            } while (cursor.moveToNext());
        }
        cursor.close();
        return names;
    }

    /**
     * Reads the contacts off the UI thread, then builds and installs the filtering adapter on the
     * UI thread.
     */
    private class GetContactsInBackround extends AsyncTask<Void, Void, Void> {

        private boolean isShowLoading;

        public GetContactsInBackround(boolean shoLoading) {
            isShowLoading = shoLoading;
        }

        @Override
        protected void onPreExecute() {
            if (isShowLoading) {
                showProgressDialog(true);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Void result) {
            // Returns before touching any views when the fragment is no longer attached.
            if (!isAdded()) {
                return;
            }
            runPostExecute();
            showProgressDialog(false);
        }

        @SuppressWarnings({"unused", "unchecked"})
        public void getWebserviceDetails() {
            if (!isAdded()) {
                return;
            }

            try {
                // If the query throws, emaiList keeps its previous contents, which start out
                // empty.
                emaiList = getNameEmailDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Wraps the loaded contacts in a new adapter and hands it to the completion view.
         */
        public void runPostExecute() {
            if (emaiList == null) {
                return;
            }
            // FilteredArrayAdapter decides which rows to show by calling keepObject with the typed
            // text.
            adapter = new FilteredArrayAdapter<Person>(getActivity(), R.layout.person_layout, emaiList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Reuses a recycled row when one is given and inflates person_layout only
                    // otherwise.
                    if (convertView == null) {
                        LayoutInflater l = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = l.inflate(R.layout.person_layout, parent, false);
                    }

                    Person p = getItem(position);
                    ((TextView) convertView.findViewById(R.id.name)).setText(p.getName());
                    ((TextView) convertView.findViewById(R.id.email)).setText(p.getEmail());

                    return convertView;
                }

                @Override
                protected boolean keepObject(Person person, String mask) {
                    mask = mask.toLowerCase(Locale.US);
                    return !person.isSelected() && (person.getName().toLowerCase(Locale.US).contains(mask) || person.getEmail().toLowerCase(Locale.US).contains(mask));
                }
            };
            completionView.setAdapter(adapter);
            // Attaches the listener again after the adapter is set, so token callbacks keep
            // reaching this fragment.
            completionView.setTokenListener(listener);
        }
    }

    /**
     * Posts the invitation in the background; onPostExecute reads the response field to decide
     * whether to show the success alert.
     */
    private class InviteToGroupByMailDoInBackround extends AsyncTask<Void, Void, Void> {
        WebResponse response, loginResponse;
        JSONObject jsonObj;

        @Override
        protected void onPreExecute() {
            // Starts with a fresh WebResponse, so runPostExecute has an object to check even if
            // the request throws before assigning one.
            response = new WebResponse();
            showProgressDialog(true);
        }

        @SuppressWarnings("deprecation")
        @Override
        protected Void doInBackground(Void... params) {
            try {
                getWebserviceDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded()) {
                return;
            }
            runPostExecute();
            showProgressDialog(false);
        }

        @SuppressWarnings({"unused", "unchecked"})
        public void getWebserviceDetails() {

            if (!isAdded()) {
                return;
            }
            try {
                // Builds the path as groupes_url / groupID / invites_url / lounge_invite_mail_url.
                String url = getString(R.string.groupes_url) + "/" + groupID + "/" + getString(R.string.invites_url) + "/" + getString(R.string.lounge_invite_mail_url);

                List<Object> list = completionView.getObjects();
                String emailAddress = "";
                // Joins the addresses with ";" and adds none after the last; for example three
                // tokens a, b, c give "a;b;c", and a single token gives "a".
                for (int index = 0; index < list.size(); index++) {
                    Person p = (Person) list.get(index);
                    if (index < list.size() - 1) {
                        emailAddress += p.getEmail().toString() + ";";
                    } else {
                        emailAddress += p.getEmail().toString();
                    }

                }

                // Sends the body as {"email":{"to":joined
                // addresses,"subject":"Invitation","body":trimmed message}}.
                JSONObject jsonMain = new JSONObject();
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("to", emailAddress);
                jsonObject.put("subject", "Invitation");
                jsonObject.put("body", message_edt.getText().toString().trim());
                jsonMain.put("email", jsonObject);


                response = BaseWebService.getInstance().post(url, jsonMain.toString());

                // Only a 200 leads to the success alert later; every other code is handled here on
                // the background thread.
                switch (response.code) {
                    case 200:
                        break;
                    case 401:
                        // Session expired: log in again with the saved credentials and retry, or disconnect
                        if (!PreferenceManager.isSaveLogin(getActivity())) {
                            PreferenceManager.setSessionID(null, getActivity());
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mActivity.deConnect();
                                }
                            });
                        } else {
                            // Logs in again through the Facebook id or the stored email and
                            // password; both requests also send the device token and the device
                            // name.
                            if (PreferenceManager.isFBLogin(mActivity)) {
                                url = getString(R.string.getUserFacebookLoginAction_url) + "facebookid=" + PreferenceManager.getFBUserId(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(url);

                            } else {
                                url = getString(R.string.login_url) + "email=" + PreferenceManager.getLoginUserName(mActivity) + "&password=" + PreferenceManager.getLoginPassword(mActivity) + "&device=" + getString(R.string.android) + "&identifier=" + PreferenceManager.getDeviceToken(mActivity) + "&authorized=1&name=" + PreferenceManager.getDeviceName(mActivity);
                                loginResponse = BaseWebService.getInstance().getWithoutSession(url);

                            }


                            switch (loginResponse.code) {
                                case 200:
                                    if (!TextUtils.isEmpty(loginResponse.content)) {
                                        DataParseUtils.saveUserProfileData(loginResponse.content, mActivity);
                                        // After saving the returned profile, this calls
                                        // getWebserviceDetails again, which rebuilds and reposts
                                        // the invite; its result replaces response, so
                                        // runPostExecute judges the resent request.
                                        getWebserviceDetails();
                                    }
                                    break;
                                case 401:
                                case 403:
                                case 404:
                                    // When the new login is refused (401, 403 or 404), the session
                                    // is cleared and the user is disconnected on the UI thread.
                                    PreferenceManager.setSessionID(null, mActivity);
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            mActivity.deConnect();
                                        }
                                    });
                                    break;
                                case 503:
                                    // A 503 closes the current activity and starts
                                    // MaintenanceActivity in a new, cleared task.
                                    mActivity.finish();
                                    Intent i = new Intent(mActivity, MaintenanceActivity.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                    break;
                                default:
                                    // Any other login code shows the server's content as a toast.
                                    showToast(loginResponse.content);
                                    break;
                            }
                        }
                        break;
                    case 503:
                        mActivity.finish();
                        Intent i = new Intent(mActivity, MaintenanceActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        break;
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Shows the bravo alert only when the code is 200 and the JSON has "success" set to true;
         * otherwise nothing is shown, and parse errors are caught and printed.
         */
        public void runPostExecute() {
            try {
                if (response.code == 200) {
                    JSONObject json = new JSONObject(response.content);

                    if (json.has("success") && json.getBoolean("success")) {
                        CommonMethods.showAlertMessage(getActivity(), R.string.app_name, R.string.invitation_bravo, true);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
