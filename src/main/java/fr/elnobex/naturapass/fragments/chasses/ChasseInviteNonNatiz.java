/*
 * Loads the phone's e-mail contacts in the background into a token field's suggestions, lets the
 * user turn them into tokens, and posts the tokens' addresses with the typed message to the
 * agenda's mail-invite endpoint. Contacts load at once if READ_CONTACTS is granted; otherwise the
 * permission is requested and getContact loads them afterwards. The token callbacks keep each
 * Person's selected flag and the send button's selected state matched to the tokens, and the send
 * button starts the mail task only while selected. The row for participants without an account
 * pushes CreateParticipantFictifStep1 with the same agenda id and origin.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Person;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.CommonMethods;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.services.BaseWebService;
import fr.jaldalia.widget.ContactsCompletionView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Invites people without a Naturapass account to an agenda ("chasseID", "from"): by e-mail, the
 * addresses picked among the phone's contacts or typed, with a message; or as participants
 * without an account, added by name (CreateParticipantFictifStep1).
 */
public class ChasseInviteNonNatiz extends CreateChasseBaseFragment implements TokenCompleteTextView.TokenListener {

    private final String TAG = getClass().getName();
    private ContactsCompletionView completionView;
    private EditText message_edt;
    private RelativeLayout layout_send;
    /**
     * Replaced by the contacts task and handed to the suggestion adapter; it stays empty if the
     * contacts cannot be read.
     */
    private ArrayList<Person> emailList = new ArrayList<>();
    /**
     * Passed on unchanged to the next step; it becomes null if the arguments lack "from".
     */
    private String from = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chasse_invite_non_natiz_layout, container, false);
        TextView etape_title_tv = (TextView) view.findViewById(R.id.etape_title_tv);
        completionView = (ContactsCompletionView) view.findViewById(R.id.receiver_ediitext);
        message_edt = (EditText) view.findViewById(R.id.message_edt);
        layout_send = (RelativeLayout) view.findViewById(R.id.layout_continue);
        // Registered again once the adapter is set, after the contacts load.
        completionView.setTokenListener(this);
        RelativeLayout participant_fictif_layout = (RelativeLayout) view.findViewById(R.id.participant_fictif_layout);

        if (getArguments() != null) {
            loungeID = getArguments().getInt("chasseID", 0);
            from = getArguments().getString("from");
        }

        layout_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected state, kept by the token callbacks, acts as the enabled flag.
                if (!layout_send.isSelected())
                    return;
                if (InternetConnection.isConnected(mActivity))
                    new InviteByMailDoInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    CommonMethods.showAlertNoNetwork(mActivity, false);
            }
        });

        participant_fictif_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Carries the same agenda id and origin so the next step targets the same agenda.
                Bundle args = new Bundle();
                args.putInt("chasseID", loungeID);
                args.putString("from", from);
                CreateParticipantFictifStep1 fragment = new CreateParticipantFictifStep1();
                fragment.setArguments(args);
                FragmentTransaction ft = mActivity.getSupportFragmentManager().beginTransaction();
                // Added on top of this screen with a back-stack entry, so Back returns here with
                // the tokens still in place.
                ft.add(R.id.content_frame, fragment, "CreateParticipantFictifStep1");
                ft.addToBackStack(null);
                ft.commit();
            }
        });

        handleHeaderBotton(view, loungeID > 0);
        setupViews(view, true);
        etape_title_tv.setTypeface(helevita_bold);

        // With the permission missing, no contacts load until getContact runs; the request uses
        // code 1004.
        if (checkPermission(mActivity, Manifest.permission.READ_CONTACTS))
            new GetContactsInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_CONTACTS}, 1004);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        mActivity.setToolbarColorTitle(android.R.color.white, R.string.salon);
    }

    @Override
    protected void onCancelClick() {
        onBackPress();
    }

    /** Called once the contacts may be read. */
    @Override
    public void getContact() {
        // Loads the same list as when the permission is already granted in onCreateView.
        super.getContact();
        new GetContactsInBackround().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onTokenAdded(Object token) {
        ((Person) token).setSelected(true);
        // The button stays selected while at least one token remains; removing the last token
        // unselects it.
        layout_send.setSelected(completionView.getObjects().size() > 0);
    }

    @Override
    public void onTokenRemoved(Object token) {
        ((Person) token).setSelected(false);
        // Clearing the flag lets the removed contact appear in the suggestions again through
        // keepObject.
        layout_send.setSelected(completionView.getObjects().size() > 0);
    }

    /** The phone's contacts that have an e-mail address, names first. */
    private ArrayList<Person> getNameEmailDetails() throws SecurityException {
        ArrayList<Person> names = new ArrayList<>();
        ContentResolver cr = mActivity.getContentResolver();
        String[] projection = new String[]{Email.DISPLAY_NAME, Email.PHOTO_THUMBNAIL_URI, Email.DATA};
        // Reads e-mail data rows, so a contact with two addresses yields two entries; empty
        // addresses are excluded and rows are sorted by display name ignoring case.
        Cursor cursor = cr.query(Email.CONTENT_URI, projection, Email.DATA + " <> ''", null, Email.DISPLAY_NAME + " COLLATE NOCASE");
        if (cursor == null)
            return names;
        while (cursor.moveToNext()) {
            String name = cursor.getString(0);
            String photo = cursor.getString(1);
            String emailAddress = cursor.getString(2);
            // Addresses under five characters are skipped, e.g. "a@b" has three.
            if (emailAddress != null && emailAddress.length() >= 5)
                names.add(new Person(TextUtils.isEmpty(name) ? emailAddress : name, emailAddress, TextUtils.isEmpty(photo) ? null : Uri.parse(photo)));
        }
        cursor.close();
        return names;
    }

    private class GetContactsInBackround extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // If reading fails, emailList keeps its earlier contents, an empty list on first
                // load.
                emailList = getNameEmailDetails();
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded())
                return;
            showProgressDialog(false);
            completionView.setAdapter(new FilteredArrayAdapter<Person>(mActivity, R.layout.person_layout, emailList) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Inflates only when there is no view to recycle, then fills in the name and
                    // address.
                    if (convertView == null)
                        convertView = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.person_layout, parent, false);
                    Person p = getItem(position);
                    ((TextView) convertView.findViewById(R.id.name)).setText(p.getName());
                    ((TextView) convertView.findViewById(R.id.email)).setText(p.getEmail());
                    return convertView;
                }

                @Override
                protected boolean keepObject(Person person, String mask) {
                    // Case-insensitive substring match on the name or the address using Locale.US,
                    // e.g. mask "DUP" keeps a contact named Dupont; contacts already turned into
                    // tokens are filtered out by their selected flag.
                    mask = mask.toLowerCase(Locale.US);
                    return !person.isSelected() && (person.getName().toLowerCase(Locale.US).contains(mask) || person.getEmail().toLowerCase(Locale.US).contains(mask));
                }
            });
            completionView.setTokenListener(ChasseInviteNonNatiz.this);
        }
    }

    private class InviteByMailDoInBackround extends AsyncTask<Void, Void, Void> {
        private WebResponse response;
        private String emails;
        private String body;

        @Override
        protected void onPreExecute() {
            response = new WebResponse();
            response.code = 400;
            // Tokens and message are read here on the UI thread, before the background step, which
            // must not touch views.
            List<Object> list = completionView.getObjects();
            StringBuilder addresses = new StringBuilder();
            for (Object object : list) {
                // Addresses are joined with ";", so two tokens give "first;second" with no
                // trailing separator.
                if (addresses.length() > 0)
                    addresses.append(";");
                addresses.append(((Person) object).getEmail());
            }
            emails = addresses.toString();
            body = message_edt.getText().toString().trim();
            showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        public void getWebserviceDetails() {
            try {
                String url = getString(R.string.lounges_url) + "/" + loungeID + "/" + getString(R.string.invites_url) + "/" + getString(R.string.lounge_invite_mail_url);
                JSONObject email = new JSONObject();
                // Request body shape:
                // {"email":{"to":addresses,"subject":"Invitation","body":message}}.
                email.put("to", emails);
                email.put("subject", "Invitation");
                email.put("body", body);
                response = BaseWebService.getInstance().post(url, new JSONObject().put("email", email).toString());
                switch (response.code) {
                    case 200:
                        break;
                    // After a successful re-login the whole post is sent again recursively.
                    case 401:
                        if (reLogin())
                            getWebserviceDetails();
                        break;
                    case 503:
                        showMaintenance();
                        break;
                    default:
                        showToast(response.content);
                        break;
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (!isAdded())
                return;
            showProgressDialog(false);
            // The confirmation appears only on a 200 response; other codes were already reported
            // by toast in the background step.
            if (response.code == 200)
                CommonMethods.showAlertMessage(mActivity, R.string.app_name, R.string.invitation_bravo, true);
        }
    }
}
