/*
 * Lists the phone's contacts that have a number, lets the user narrow them with a search field and
 * tick rows, and passes the ticked numbers with an invitation text to the messaging app. Contacts
 * are read off the UI thread by GetPhoneContactsInBackground, either right after the view is built
 * when READ_CONTACTS is already granted or when getContact runs. The full list lives in contacts
 * and the filtered view in shownContacts; the adapter reads only shownContacts. The choice is a
 * flag on the shared PhoneContact objects, so it survives filtering, and updateSendButton and
 * sendSms both scan the full list, so ticked contacts hidden by the search still count and are
 * still sent.
 */
package fr.elnobex.naturapass.fragments.amis;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.DefuntProfil;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.database.DefuntDB;
import fr.elnobex.naturapass.fragments.BaseFragment;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Invitation by SMS to a deceased person's tribute page: the phone's contacts with a number are
 * listed, the chosen ones get the page's link in an SMS written by the phone's messaging app.
 * "from" is the step of InviteToDefuntFragment it comes from (121 and 101: the defunt's group),
 * which only changes the toolbar title.
 */
public class AmisInviteBaseContact extends BaseFragment {

    /**
     * Stays "" until the arguments are read; it keys both the DefuntDB lookup and the page link in
     * sendSms.
     */
    private String defuntId = "";
    /**
     * Read only by onResume to pick the toolbar title; 0 when there are no arguments.
     */
    private int from;

    private EditText search_editext;
    private RelativeLayout btn_envoyer;
    private TextView no_data_tv;
    /**
     * Replaced as a whole when a load succeeds; a failed load (null result) leaves the previous
     * list in place.
     */
    private ArrayList<PhoneContact> contacts = new ArrayList<>();
    /**
     * Holds the same objects as contacts, so ticking a shown row changes the entry in contacts
     * too.
     */
    private ArrayList<PhoneContact> shownContacts = new ArrayList<>();
    private ContactsAdapter adapter;

    /** A phone number of a contact; selected is the choice on screen. */
    private static class PhoneContact {
        String name;
        String number;
        Uri photo;
        /**
         * Kept on the object itself, so a contact stays ticked while a search hides it.
         */
        boolean selected;
    }

    /**
     * The keys "defuntID" and "from" must match the ones read back in onCreate.
     */
    public static AmisInviteBaseContact newInstance(String defuntId, int from) {
        Bundle bdl = new Bundle();
        bdl.putString("defuntID", defuntId);
        bdl.putInt("from", from);
        AmisInviteBaseContact fragment = new AmisInviteBaseContact();
        fragment.setArguments(bdl);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments defuntId stays "" and from stays 0, which gives the default title.
        if (getArguments() != null) {
            defuntId = getArguments().getString("defuntID");
            from = getArguments().getInt("from");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.amis_invite_contact_layout, container, false);
        search_editext = (EditText) rootView.findViewById(R.id.search_editext);
        ListView contactsListView = (ListView) rootView.findViewById(R.id.contacts_listview);
        btn_envoyer = (RelativeLayout) rootView.findViewById(R.id.btn_envoyer);
        no_data_tv = (TextView) rootView.findViewById(R.id.no_data_tv);

        adapter = new ContactsAdapter();
        contactsListView.setAdapter(adapter);

        search_editext.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering is local and runs on each edit, with no server call; typing "06" keeps
                // every contact whose name or number contains "06".
                filterContacts();
            }
        });

        btn_envoyer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button's selected state serves as its enabled flag: updateSendButton sets it
                // only when at least one contact is ticked, so a tap with nothing chosen does
                // nothing.
                if (btn_envoyer.isSelected()) {
                    sendSms();
                }
            }
        });
        // Starts unselected, since no contact is loaded or ticked yet.
        btn_envoyer.setSelected(false);
        no_data_tv.setVisibility(View.GONE);

        setupViews(rootView, true);
        // When the permission is missing, only the request is made and the list stays empty;
        // loading is then left to getContact, the other place that starts the same task.
        if (checkPermission(mActivity, Manifest.permission.READ_CONTACTS)) {
            new GetPhoneContactsInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_CONTACTS}, 1004);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // FROM_CREATE_GROUP gives defunt_create_group, FROM_GROUP gives group1, and any other
        // value, including 0 when there are no arguments, gives defun_creat_title.
        int title = (from == NPConstants.FROM_CREATE_GROUP) ? R.string.defunt_create_group : (from == NPConstants.FROM_GROUP) ? R.string.group1 : R.string.defun_creat_title;
        mActivity.setToolbarColorTitle(android.R.color.white, title);
    }

    @Override
    public void getContact() {
        // Starts the same background load that onCreateView starts when the permission is already
        // granted.
        super.getContact();
        new GetPhoneContactsInBackground().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** The contacts whose name or number holds the searched text. */
    private void filterContacts() {
        // The mask is trimmed and lowercased with Locale.US so names match without regard to case;
        // "ann" matches "Anne". Numbers are compared as stored, so "06 12" matches only a number
        // saved with that same space.
        String mask = search_editext.getText().toString().trim().toLowerCase(Locale.US);
        shownContacts.clear();
        for (PhoneContact contact : contacts) {
            // An empty mask keeps every contact.
            if (TextUtils.isEmpty(mask) || contact.name.toLowerCase(Locale.US).contains(mask) || contact.number.contains(mask)) {
                shownContacts.add(contact);
            }
        }
        adapter.notifyDataSetChanged();
        // The empty text also shows when no contact was loaded at all.
        no_data_tv.setVisibility(shownContacts.size() > 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Scans contacts rather than shownContacts, so a tick hidden by the current search still
     * enables the button.
     */
    private void updateSendButton() {
        boolean any = false;
        for (PhoneContact contact : contacts) {
            any |= contact.selected;
        }
        btn_envoyer.setSelected(any);
    }

    /**
     * The phone's messaging app opens with the chosen numbers and the invitation: who invites,
     * to whose page, and the page's address.
     */
    private void sendSms() {
        // Ticked numbers are joined with ';': choosing "0611" and "0622" gives "0611;0622" and the
        // URI "smsto:0611;0622".
        StringBuilder numbers = new StringBuilder();
        for (PhoneContact contact : contacts) {
            if (contact.selected) {
                if (numbers.length() > 0) {
                    numbers.append(";");
                }
                numbers.append(contact.number);
            }
        }
        // Stays "" when the defunt is not in DefuntDB, so the text is still formatted.
        String defuntName = "";
        DefuntProfil defunt = DefuntDB.getInstance().get(defuntId);
        if (defunt != null) {
            defuntName = defunt.getFirstName() + " " + defunt.getLastName();
        }
        String url = BaseWebService.getBaseImageUrl() + "/home-profile?defunt=" + defuntId;
        // invite_sms_text receives three arguments in order: the user's full name, the defunt's
        // name, then the link.
        String text = getString(R.string.invite_sms_text, PreferenceManager.getFirstName(mActivity) + " "
                + PreferenceManager.getLastName(mActivity), defuntName, url);
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + numbers));
        // The text only pre-fills the message; the user still sends it from the messaging app.
        intent.putExtra("sms_body", text);
        // When no app handles "smsto:", a toast is shown instead of the activity failing to start.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(R.string.invite_sms_no_app);
        }
    }

    /** Every phone number of the contacts, by name. Needs READ_CONTACTS. */
    private ArrayList<PhoneContact> getPhoneContacts() throws SecurityException {
        // One PhoneContact is built per phone row, so a contact with two numbers appears twice
        // under the same name.
        ArrayList<PhoneContact> list = new ArrayList<>();
        ContentResolver cr = mActivity.getContentResolver();
        String[] projection = new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI, ContactsContract.CommonDataKinds.Phone.NUMBER};
        // Sorted by display name without regard to case.
        String sortOrder = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " COLLATE NOCASE";
        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, sortOrder);
        // A null cursor gives an empty list.
        if (cur == null) {
            return list;
        }
        while (cur.moveToNext()) {
            // Column indexes follow the projection order: 0 name, 1 thumbnail, 2 number.
            String number = cur.getString(2);
            if (TextUtils.isEmpty(number)) {
                continue;
            }
            PhoneContact contact = new PhoneContact();
            // A contact without a display name is listed under its number.
            contact.name = TextUtils.isEmpty(cur.getString(0)) ? number : cur.getString(0);
            contact.number = number;
            String photo = cur.getString(1);
            contact.photo = TextUtils.isEmpty(photo) ? null : Uri.parse(photo);
            list.add(contact);
        }
        cur.close();
        return list;
    }

    private class GetPhoneContactsInBackground extends AsyncTask<Void, Void, ArrayList<PhoneContact>> {

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
        }

        @Override
        protected ArrayList<PhoneContact> doInBackground(Void... params) {
            // Any exception, including a SecurityException when the permission is missing, is
            // logged and turned into a null result.
            try {
                return getPhoneContacts();
            } catch (Exception e) {
                Logger.e(getClass().getName(), "", e);
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<PhoneContact> result) {
            // When the fragment is no longer attached, the result is dropped and the views are
            // left untouched.
            if (!isAdded()) {
                return;
            }
            showProgressDialog(false);
            // A null result keeps the previous list, and filterContacts still runs so the current
            // search text is applied again.
            if (result != null) {
                contacts = result;
            }
            filterContacts();
            updateSendButton();
        }
    }

    /** Rows of layout contacts_list_item: name, number, thumbnail and the choice. */
    private class ContactsAdapter extends BaseAdapter {

        /**
         * Caches the row's views in the row's tag so a recycled row skips findViewById.
         */
        class ViewHolder {
            TextView name_tv, number_tv;
            ImageView photo, checkBox;
        }

        @Override
        public int getCount() {
            return shownContacts.size();
        }

        @Override
        public Object getItem(int position) {
            return shownContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position in the filtered list, so it changes whenever the search
            // changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = ((LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.contacts_list_item, parent, false);
                holder = new ViewHolder();
                holder.name_tv = (TextView) convertView.findViewById(R.id.name);
                // The number is shown in the view whose id is email.
                holder.number_tv = (TextView) convertView.findViewById(R.id.email);
                holder.photo = (ImageView) convertView.findViewById(R.id.photo);
                holder.checkBox = (ImageView) convertView.findViewById(R.id.checkbox);
                holder.name_tv.setTypeface(helevita_regular);
                holder.number_tv.setTypeface(helevita_regular);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final PhoneContact contact = shownContacts.get(position);
            holder.name_tv.setText(contact.name);
            holder.number_tv.setText(contact.number);
            // Thumbnail or placeholder is set on every bind because recycled rows keep the
            // previous image.
            if (contact.photo != null) {
                holder.photo.setImageURI(contact.photo);
            } else {
                holder.photo.setImageResource(R.drawable.avatar_circle);
            }
            holder.checkBox.setSelected(contact.selected);
            // A new listener is set on each bind and captures the contact shown now, so a recycled
            // row never toggles the contact it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After the toggle, notifyDataSetChanged redraws the check mark and
                    // updateSendButton reflects the choice over the full list.
                    contact.selected = !contact.selected;
                    notifyDataSetChanged();
                    updateSendButton();
                }
            });
            return convertView;
        }
    }
}
