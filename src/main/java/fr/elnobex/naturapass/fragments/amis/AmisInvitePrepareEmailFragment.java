/*
 * Lets the user pick device contacts that have an email address and passes those addresses to an
 * email-invite screen. Contacts are read from the Contacts provider in a background task. They
 * then feed both an autocomplete token field and a tickable list. Ticking a row or adding a token
 * sets the Person's selected flag, which also hides that person from autocomplete suggestions. The
 * next button, usable only while it is in its selected state, moves currentStep from
 * SELECT_CONTACT to CONFIRM_SELECTED_CONTACT, where only the chosen people are listed, and then
 * joins their emails into the arguments of AmisInviteByEmailFragment. emaiList, selectedEmails,
 * the selected flags and currentStep are shared by the fragment, both background tasks and the
 * list adapter.
 */
package fr.elnobex.naturapass.fragments.amis;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tokenautocomplete.FilteredArrayAdapter;
import com.tokenautocomplete.TokenCompleteTextView;

import fr.elnobex.naturapass.NaturapassApplication;
import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Person;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.jaldalia.widget.ContactsCompletionView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Screen fragment that is itself the token listener, so the autocomplete field reports each added
 * or removed token straight into the selection state held here.
 */
public class AmisInvitePrepareEmailFragment extends AmisBaseFragment implements TokenCompleteTextView.TokenListener {

    private final String TAG = AmisInvitePrepareEmailFragment.class.getName();

    private ContactsCompletionView completionView;
    private ArrayAdapter<Person> adapter;
    /**
     * Every device contact with a non-empty email of at least five characters, one entry per
     * address. It is replaced on each successful contact load and emptied by clear-all.
     */
    private ArrayList<Person> emaiList = new ArrayList<Person>();
    /**
     * People chosen for invitation, in the order they were chosen. At the confirm step the list
     * adapter shows this same list object, so removing a row there also removes the person from
     * the selection.
     */
    private ArrayList<Person> selectedEmails = new ArrayList<Person>();
    private RelativeLayout btn_suivant, select_all_layout, search_layout;
    private View rootView;
    private TextView title_tv, intro_tv, select_all_tv, continue_tv, selected_contacts_tv;
    private ImageView checkbox_all;
    private ListView contactsListView;
    private TokenCompleteTextView.TokenListener listener;

    private ContactsListAdapter contactsAdapter;

    private final int SELECT_CONTACT = 0, PREVIEW_SELECTED_CONTACT = 1, CONFIRM_SELECTED_CONTACT = 2;
    /**
     * Step code driving showNextStep, the row layout and the checkbox. It starts at 1,
     * PREVIEW_SELECTED_CONTACT, and becomes SELECT_CONTACT only when showSelectionMode runs, first
     * after contacts have loaded.
     */
    private int currentStep = 1;

    /**
     * Name of a screen to open on top first; onCreateView acts only on the value
     * "AmisAcceptInvitationFragment".
     */
    private String start;

    /**
     * Factory that stores the start value in the fragment arguments; onCreate reads it back from
     * there or from saved state.
     */
    public static AmisInvitePrepareEmailFragment getInstance(String start) {
        Bundle bdl = new Bundle();
        bdl.putString("start", start);
        AmisInvitePrepareEmailFragment fragment = new AmisInvitePrepareEmailFragment();
        fragment.setArguments(bdl);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state takes precedence over the arguments. With neither, start is the empty
        // string, and no extra screen is opened.
        if (savedInstanceState != null) {
            this.start = savedInstanceState.getString("start");
        } else {
            this.start = (getArguments() != null) ? getArguments().getString("start") : "";
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("start", this.start);
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.prepare_invite_email_layout, null);
        setupMenuBar(rootView, 1);

        completionView = (ContactsCompletionView) rootView.findViewById(R.id.receiver_ediitext);
        contactsListView = (ListView) rootView.findViewById(R.id.contacts_listview);

        intro_tv = (TextView) rootView.findViewById(R.id.intro_tv);
        title_tv = (TextView) rootView.findViewById(R.id.title_tv);
        continue_tv = (TextView) rootView.findViewById(R.id.continue_tv);
        select_all_tv = (TextView) rootView.findViewById(R.id.select_all_tv);
        selected_contacts_tv = (TextView) rootView.findViewById(R.id.selected_contacts_tv);
        select_all_layout = (RelativeLayout) rootView.findViewById(R.id.select_all_layout);
        search_layout = (RelativeLayout) rootView.findViewById(R.id.search_layout);
        checkbox_all = (ImageView) rootView.findViewById(R.id.checkbox_all);
        btn_suivant = (RelativeLayout) rootView.findViewById(R.id.btn_suivant);
        // Kept as a field so that runPostExecute in the load task can register this fragment as
        // the token listener.
        listener = this;

        // if start==AmisAcceptInvitationFragment so we have to display it
        // before
        if (!TextUtils.isEmpty(this.start) && this.start.equals("AmisAcceptInvitationFragment")) {

            // The accept screen is added on top with a back-stack entry, so pressing back reveals
            // this invite screen underneath it.
            FragmentManager fm = mActivity.getSupportFragmentManager();
            FragmentTransaction tx = fm.beginTransaction();
            tx.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
            Fragment fragment = new AmisAcceptInvitationFragment();
            tx.add(R.id.content_frame, fragment, "AmisAcceptInvitationFragment");
            tx.addToBackStack(null);
            tx.commit();
        }

        btn_suivant.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The selected state acts as the enabled flag: it is cleared whenever the chosen
                // count is zero, so taps with an empty selection do nothing.
                if (btn_suivant.isSelected()) {
                    showNextStep();
                }
            }
        });

        checkbox_all.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkAllListView();
            }
        });

        // The list and select-all row stay hidden until the contact load finishes and
        // runPostExecute calls showSelectionMode.
        select_all_layout.setVisibility(View.GONE);
        contactsListView.setVisibility(View.GONE);

        setupViews(rootView, true);

        title_tv.setTypeface(helevita_bold);
        showRequestCount();
        PreferenceUtils.getBoolean("update_amis_value", false, mActivity);
        // Contacts are read only when READ_CONTACTS is granted. Otherwise permission is requested
        // with request code 1004. getContact, an override of the base fragment, also starts a
        // load.
        if (checkPermission(mActivity, Manifest.permission.READ_CONTACTS)) {
            new GetContactsInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.READ_CONTACTS}, 1004);
        }
        // Resetting the flag here stops the onResume that follows this fresh view from resetting
        // the selection a second time.
        PreferenceUtils.saveBoolean("refresh_inviter_amis", false, mActivity);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivity.getSupportActionBar().show();
        ((NaturapassApplication) mActivity.getApplicationContext()).setCurrentScreen(104);
        setToolbarColorTitle(R.color.amis_actionbar, R.string.dashboard_amis);

        // When refresh_inviter_amis is set, the flag is consumed and the screen returns to
        // selection mode with an empty token field and the full contact list.
        boolean toUpdate = PreferenceUtils.getBoolean("refresh_inviter_amis", false, mActivity);
        if (toUpdate) {
            PreferenceUtils.saveBoolean("refresh_inviter_amis", false, mActivity);
            showSelectionMode();
            completionView.clear();
            contactsAdapter = new ContactsListAdapter(emaiList);
            contactsListView.setAdapter(contactsAdapter);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Queries the email rows of the Contacts provider and builds one Person per row, so a contact
     * with two addresses yields two entries. The caller must hold READ_CONTACTS, as the declared
     * SecurityException shows; GetContactsInBackround catches any failure.
     */
    public ArrayList<Person> getNameEmailDetails() throws SecurityException {
        ArrayList<Person> emailList = new ArrayList<Person>();

        ContentResolver cr = getActivity().getContentResolver();

        // Column order matters: the loop reads the name at index 1, the photo at 2 and the email
        // at 3 by position.
        String[] from = new String[]{ContactsContract.CommonDataKinds.Email._ID,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI,
                ContactsContract.CommonDataKinds.Email.DATA,
                ContactsContract.CommonDataKinds.Email.CONTACT_ID};

        String filter = ContactsContract.CommonDataKinds.Email.DATA + " <> ''";
        // names without '@' first
        String order = "CASE WHEN " + ContactsContract.Contacts.DISPLAY_NAME
                + " NOT LIKE '%@%' THEN 1 ELSE 2 END, " + ContactsContract.Contacts.DISPLAY_NAME
                + ", " + ContactsContract.CommonDataKinds.Email.DATA + " COLLATE NOCASE";

        Cursor cur = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, from, filter, null, order);

        String photo = "";
        if (cur.moveToFirst()) {
            do {
                Person person;
                String name = cur.getString(1);
                String email = cur.getString(3);
                photo = cur.getString(2);

                Uri photoUri = null;
                // A missing or empty thumbnail leaves photoUri null, which the list adapter shows
                // as the default avatar.
                if (!TextUtils.isEmpty(photo)) {
                    try {
                        photoUri = Uri.parse(photo);
                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                } else {
                    photoUri = null;
                }
                Logger.i(TAG, "photo =" + photoUri);

                if (email != null && email.length() >= 5) {
                    person = new Person(name, email, photoUri);
                    emailList.add(person);
                }
            } while (cur.moveToNext());
        }
        // Closed only after the whole result has been copied into Person objects, which own no
        // cursor state.
        cur.close();

        return emailList;
    }

    /**
     * A person who is already selected, for instance ticked in the list, is not marked twice.
     * During selection, tokens stay only in the field, and showNextStep merges them into
     * selectedEmails. At the confirm step they join selectedEmails at once and the shown list
     * refreshes.
     */
    @Override
    public void onTokenAdded(Object token) {

        Person tv = (Person) token;
        if (tv != null && !tv.isSelected()) {
            tv.setSelected(true);
            if (currentStep == CONFIRM_SELECTED_CONTACT) {
                selectedEmails.add(tv);
                contactsAdapter.notifyDataSetChanged();
            }
        }
        updateTokenConfirmation();
    }

    /**
     * Mirror of onTokenAdded. Clearing the flag makes the person suggestible again, and at the
     * confirm step the person also leaves selectedEmails.
     */
    @Override
    public void onTokenRemoved(Object token) {

        Person tv = (Person) token;
        if (tv != null && tv.isSelected()) {
            tv.setSelected(false);
            if (currentStep == CONFIRM_SELECTED_CONTACT) {
                selectedEmails.remove(tv);
                contactsAdapter.notifyDataSetChanged();
            }
        }
        updateTokenConfirmation();
    }

    /**
     * Restores the picking controls and sets the step to SELECT_CONTACT. Next is enabled when
     * ticked rows plus tokens give a count above zero; for example, 2 ticked and 1 token give 3.
     */
    private void showSelectionMode() {
        continue_tv.setText(R.string.validate_contact_list);
        search_layout.setVisibility(View.VISIBLE);
        contactsListView.setVisibility(View.VISIBLE);
        select_all_layout.setVisibility(View.VISIBLE);
        currentStep = SELECT_CONTACT;
        List<Object> objects = completionView.getObjects();
        int count = selectedEmails.size();
        if (objects != null && objects.size() > 0) {
            count += objects.size();
        }
        btn_suivant.setVisibility(View.VISIBLE);
        if (count == 0) {
            btn_suivant.setSelected(false);
        } else {
            btn_suivant.setSelected(true);
        }
    }

    /**
     * Hides the picking controls and leaves next enabled. showNextStep overwrites the step with
     * CONFIRM_SELECTED_CONTACT right after calling this.
     */
    private void hideSelectionMode() {
        continue_tv.setText(R.string.suivant);
        btn_suivant.setSelected(true);
        btn_suivant.setVisibility(View.VISIBLE);
        select_all_layout.setVisibility(View.GONE);
        contactsListView.setVisibility(View.GONE);
        search_layout.setVisibility(View.GONE);
        currentStep = PREVIEW_SELECTED_CONTACT;
    }

    /**
     * Recomputes the enabled state of next after a token change. When the field holds tokens,
     * their count is used; otherwise the size of selectedEmails is used.
     */
    private void updateTokenConfirmation() {
        List<Object> objects = completionView.getObjects();
        int count = selectedEmails.size();
        if (objects != null && objects.size() > 0) {
            count = objects.size();
        }
        if (count == 0) {
            btn_suivant.setSelected(false);
        } else {
            btn_suivant.setSelected(true);
        }
    }

    /**
     * At the confirm step, back returns to selection mode over the full contact list instead of
     * leaving the screen. Chosen people keep their selected flags, so their rows reappear ticked.
     */
    @Override
    public void onBackPress() {
        if (currentStep != CONFIRM_SELECTED_CONTACT) {
            super.onBackPress();
        } else {
            showSelectionMode();
            contactsAdapter = new ContactsListAdapter(emaiList);
            contactsListView.setAdapter(contactsAdapter);
        }
    }

    /**
     * Advances the step on each enabled tap of next. From SELECT_CONTACT or
     * PREVIEW_SELECTED_CONTACT it merges tokens into selectedEmails and lists only those people,
     * each with a remove icon. From CONFIRM_SELECTED_CONTACT it opens the invite screen. Any
     * exception is only logged.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void showNextStep() {
        try {
            Logger.d(TAG, "showNextStep: " + currentStep);
            List<Object> objects;
            if (currentStep == SELECT_CONTACT) {
                hideSelectionMode();
                if (completionView != null) {
                    objects = completionView.getObjects();
                    // Tokens are appended on top of contacts already ticked in the list, skipping
                    // people already present.
                    if (objects != null && objects.size() > 0) for (Object ob : objects) {
                        Person tv = (Person) ob;
                        if (!selectedEmails.contains(tv)) selectedEmails.add(tv);
                    }
                }
                // The list now shows selectedEmails itself, so removeContact edits the selection
                // directly.
                contactsAdapter = new ContactsListAdapter(selectedEmails);
                contactsListView.setAdapter(contactsAdapter);
                contactsListView.setVisibility(View.VISIBLE);
                continue_tv.setText(R.string.suivant);
                intro_tv.setText(R.string.invite_vos_amiz_intro2);
                select_all_tv.setText(R.string.remove_all_contact);
                // In this step the select-all row reads as remove-all, and checkAllListView treats
                // a tap on it as a restart of the screen.
                checkbox_all.setSelected(false);
                selected_contacts_tv.setVisibility(View.GONE);
                Logger.d(TAG, "objects number=" + selectedEmails.size());

                if (completionView != null) {
                    // cancelPendingInputEvents exists from KitKat onward, hence the version check.
                    // A null field is looked up again from rootView instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) completionView.cancelPendingInputEvents();
                } else {
                    completionView = (ContactsCompletionView) rootView.findViewById(R.id.receiver_ediitext);
                }
                currentStep = CONFIRM_SELECTED_CONTACT;
            } else if (currentStep == PREVIEW_SELECTED_CONTACT) {

                // Reached, for instance, when next is tapped before the first contact load
                // completes, since currentStep starts at this value. Here each token is appended
                // to selectedEmails.
                if (completionView != null) {
                    objects = completionView.getObjects();
                    if (objects != null && objects.size() > 0) for (Object ob : objects) {
                        Person tv = (Person) ob;
                        selectedEmails.add(tv);
                    }
                }
                contactsAdapter = new ContactsListAdapter(selectedEmails);
                contactsListView.setAdapter(contactsAdapter);
                contactsListView.setVisibility(View.VISIBLE);
                continue_tv.setText(R.string.suivant);
                intro_tv.setText(R.string.invite_vos_amiz_intro2);
                select_all_tv.setText(R.string.remove_all_contact);
                select_all_layout.setVisibility(View.GONE);
                selected_contacts_tv.setVisibility(View.GONE);
                Logger.d(TAG, "objects number=" + selectedEmails.size());

                if (completionView != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                        completionView.cancelPendingInputEvents();
                } else {
                    completionView = (ContactsCompletionView) rootView.findViewById(R.id.receiver_ediitext);
                }
                currentStep = CONFIRM_SELECTED_CONTACT;
            } else if (currentStep == CONFIRM_SELECTED_CONTACT) {
                // invite_contacts
                if (selectedEmails.size() > 0) {
                    Bundle bdl = new Bundle();
                    StringBuilder sb = new StringBuilder();
                    int count = selectedEmails.size();
                    int i = 0;
                    for (Person person : selectedEmails) {
                        sb.append(person.getEmail());
                        if (++i < count) sb.append(";");
                    }
                    String emails = sb.toString();
                    Logger.d(TAG, "selected email: " + emails);
                    bdl.putString("emails", emails);


                    // The invite screen is added over this one with a back-stack entry, so back
                    // returns here at the confirm step.
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction tx = fm.beginTransaction();
                    Fragment fragment = new AmisInviteByEmailFragment();
                    fragment.setArguments(bdl);
                    tx.add(R.id.content_frame, fragment, "AmisInviteByEmailFragment");
                    tx.addToBackStack(null);
                    tx.commit();
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, "", e);
        }
    }

    /**
     * During selection the checkbox switches between select-all and clear-all based on its current
     * state. At the confirm step the same control removes everyone by rebuilding the screen. The
     * preview step ignores the tap.
     */
    private void checkAllListView() {
        if (currentStep == SELECT_CONTACT) {
            if (checkbox_all.isSelected()) {
                new SelectAllContactsInBackround(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                new SelectAllContactsInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if (currentStep == CONFIRM_SELECTED_CONTACT) {
            recallFragment();
        }

    }

    /**
     * Replaces this screen with a fresh instance: it removes the instance found under the tag,
     * pops the top back-stack entry if there is one, then adds a new instance with its own entry.
     * The new instance has no arguments, so its start is the empty string.
     */
    private void recallFragment() {
        final FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

        if (fragmentManager.findFragmentByTag("AmisInvitePrepareEmailFragment") != null) {
            fragmentManager
                    .beginTransaction()
                    .remove(
                            fragmentManager
                                    .findFragmentByTag("AmisInvitePrepareEmailFragment")).commit();

        }

        FragmentTransaction tx = fragmentManager.beginTransaction();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        }
        Fragment fragment = new AmisInvitePrepareEmailFragment();
        tx.add(R.id.content_frame, fragment, "AmisInvitePrepareEmailFragment");
        tx.addToBackStack(null);
        tx.commit();
    }

    /**
     * Hook from the base fragment; starts a contact load behind a progress dialog.
     */
    @Override
    public void getContact() {
        super.getContact();
        new GetContactsInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens AmisTagFragment on top of this screen with a back-stack entry, after the base
     * behaviour has run.
     */
    @Override
    protected void callAmisFragment() {
        super.callAmisFragment();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = new AmisTagFragment();
        transaction.add(R.id.content_frame, fragment, "AmisTagFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void callAmisAcceptFragment() {
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = new AmisAcceptInvitationFragment();
        transaction.add(R.id.content_frame, fragment, "AmisAcceptInvitationFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    protected void callSearchAmisFragment() {
        super.callSearchAmisFragment();
        FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
        Fragment fragment = new AmisSearchFragment();
        transaction.add(R.id.content_frame, fragment, "AmisSearchFragment");
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Loads contacts off the main thread. Then, on the main thread, it attaches both adapters and
     * enters selection mode. isShowLoading decides whether a progress dialog covers the load.
     */
    private class GetContactsInBackround extends AsyncTask<Void, Void, Void> {
        private boolean isShowLoading;

        public GetContactsInBackround(boolean showLoading) {
            this.isShowLoading = showLoading;
        }

        @Override
        protected void onPreExecute() {
            if (isShowLoading) showProgressDialog(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            getWebserviceDetails();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // if fragment is not added, return
            if (!isAdded()) {
                return;
            }

            runPostExecute();
            showProgressDialog(false);

        }

        /**
         * Runs on the background thread. emaiList is replaced only when the query succeeds; on
         * failure, such as a missing permission, the previous list stays.
         */
        public void getWebserviceDetails() {
            // if fragment is not added, return
            if (!isAdded()) {
                return;
            }

            try {
                emaiList = getNameEmailDetails();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void runPostExecute() {
            if (emaiList == null) {
                return;
            }
            // Autocomplete adapter over emaiList; its getView fills each suggestion row with the
            // name and address.
            adapter = new FilteredArrayAdapter<Person>(getActivity(), R.layout.person_layout,
                    emaiList) {

                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null) {
                        LayoutInflater l = (LayoutInflater) getContext()
                                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
                        convertView = l.inflate(R.layout.person_layout, parent, false);
                    }

                    Person p = getItem(position);

                    TextView txtName = (TextView) convertView.findViewById(R.id.name);
                    txtName.setText(p.getName());

                    TextView mail = (TextView) convertView.findViewById(R.id.email);
                    mail.setText(p.getEmail());

                    return convertView;
                }

                @Override
                protected boolean keepObject(Person obj, String mask) {
                    mask = mask.toLowerCase(Locale.US);
                    return !obj.isSelected()
                            && (obj.getName().toLowerCase(Locale.US).contains(mask) || obj
                            .getEmail().toLowerCase(Locale.US).contains(mask));
                }

            };
            // The token field starts empty on every load before the new adapter and the listener
            // are attached.
            completionView.clear();
            completionView.setAdapter(adapter);
            completionView.setTokenListener(listener);

            contactsAdapter = new ContactsListAdapter(emaiList);
            contactsListView.setAdapter(contactsAdapter);
            showSelectionMode();
        }
    }

    /**
     * Select all or clear all. Select all changes the lists off the main thread, clear all changes
     * them on it, and the views are updated afterwards.
     */
    private class SelectAllContactsInBackround extends AsyncTask<Void, Void, Void> {
        /**
         * True selects every contact not yet chosen. False removes all tokens, empties the
         * selection and the loaded list, and reloads from the device.
         */
        boolean mIsSelectAll = true;

        public SelectAllContactsInBackround(boolean selectAll) {
            this.mIsSelectAll = selectAll;
        }

        @Override
        protected void onPreExecute() {
            showProgressDialog(true);
            checkbox_all.setSelected(mIsSelectAll);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                if (mIsSelectAll) {
                    // Only people not yet selected are added, so select-all never duplicates
                    // entries already in selectedEmails.
                    for (Person person : emaiList) {
                        if (!person.isSelected()) {
                            person.setSelected(true);
                            selectedEmails.add(person);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
            return null;
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @Override
        protected void onPostExecute(Void result) {
            // if fragment is not added, return
            if (!isAdded()) {
                return;
            }
            showProgressDialog(false);
            try {
                if (mIsSelectAll) {
                    contactsAdapter.notifyDataSetChanged();
                    btn_suivant.setVisibility(View.VISIBLE);
                    int size = selectedEmails.size();
                    if (size >= 2) {
                        selected_contacts_tv.setText(selectedEmails.get(0).getEmail() + "... + "
                                + (size - 1) + " contacts");
                        selected_contacts_tv.setVisibility(View.VISIBLE);
                    } else if (size >= 1) {
                        selected_contacts_tv.setText(selectedEmails.get(0).getEmail());
                        selected_contacts_tv.setVisibility(View.VISIBLE);
                    } else {
                        selected_contacts_tv.setVisibility(View.GONE);
                    }
                    if (size == 0) {
                        btn_suivant.setSelected(false);
                    } else {
                        btn_suivant.setSelected(true);
                    }
                } else {
                    List<Object> objects = completionView.getObjects();
                    if (objects != null && objects.size() > 0) {
                        for (int i = objects.size() - 1; i >= 0; i--) {
                            completionView.removeObject(objects.get(i));
                        }
                    }
                    // Clearing empties even the loaded contacts. The reload below gets them from
                    // the device.
                    emaiList.clear();
                    selectedEmails.clear();
                    contactsAdapter.notifyDataSetChanged();
                    selected_contacts_tv.setVisibility(View.GONE);
                    continue_tv.setText(R.string.validate_contact_list);
                    intro_tv.setText(R.string.invite_vos_amiz_intro);
                    select_all_tv.setText(R.string.select_all_contact);
                    select_all_layout.setVisibility(View.GONE);
                    contactsListView.setVisibility(View.GONE);
                    btn_suivant.setVisibility(View.GONE);
                    // The step is PREVIEW_SELECTED_CONTACT only until the reload below reaches
                    // showSelectionMode, which sets SELECT_CONTACT again.
                    currentStep = PREVIEW_SELECTED_CONTACT;
                    new GetContactsInBackround(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                // Runs for both branches and matches the checkbox to the state set in
                // onPreExecute.
                checkbox_all.setSelected(mIsSelectAll);
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
        }
    }

    /**
     * List adapter over a given Person list: the full emaiList during selection, and
     * selectedEmails at the confirm step. Row appearance and clicks depend on currentStep, which
     * is read each time a row is drawn or clicked.
     */
    public class ContactsListAdapter extends BaseAdapter {

        /**
         * Holds a row's child views in its tag, so recycled rows skip findViewById.
         */
        class ViewHolder {
            private TextView name_tv, email_tv;
            private ImageView photo;
            private ImageView checkBox;
        }

        private ArrayList<Person> data;
        private LayoutInflater inflater = null;

        public ContactsListAdapter(ArrayList<Person> arrayList) {
            data = arrayList;
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            final ViewHolder holder;
            // A new row is inflated only when there is no recycled view; otherwise the cached
            // holder is reused.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.contacts_list_item, null);
                holder = new ViewHolder();
                holder.name_tv = (TextView) vi.findViewById(R.id.name);
                holder.email_tv = (TextView) vi.findViewById(R.id.email);
                holder.photo = (ImageView) vi.findViewById(R.id.photo);
                holder.checkBox = (ImageView) vi.findViewById(R.id.checkbox);
                vi.setTag(holder);
            } else {
                holder = (ViewHolder) vi.getTag();
            }

            final Person contact = data.get(position);
            holder.name_tv.setTypeface(helevita_regular);
            holder.email_tv.setTypeface(helevita_regular);
            String name = contact.getName();
            String email = contact.getEmail();
            if (!TextUtils.isEmpty(name)) holder.name_tv.setText(name);
            if (!TextUtils.isEmpty(email)) holder.email_tv.setText(email);

            if (contact.getPhoto() != null) {
                holder.photo.setImageURI(contact.getPhoto());
            } else {
                holder.photo.setImageResource(R.drawable.avatar_circle);
            }

            // During selection the check mark mirrors the Person's flag. Each selected row also
            // refreshes the summary label without toggling anything, because clicked is false.
            if (currentStep == SELECT_CONTACT) {
                holder.checkBox.setSelected(contact.isSelected());
                if (contact.isSelected()) {
                    selectContact(contact, false, true);
                }
            } else if (currentStep == CONFIRM_SELECTED_CONTACT) {
                // At the confirm step the check mark becomes a remove icon. Tapping it drops the
                // person from the list and the token field, then lets selectContact update the
                // selection with the summary label hidden.
                holder.checkBox.setImageResource(R.drawable.ic_remove_contact);
                holder.checkBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        removeContact(position);
                        selectContact(contact, true, false);
                    }
                });
            }

            // Tapping a whole row toggles the contact only during selection; at other steps the
            // tap does nothing.
            vi.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (currentStep == SELECT_CONTACT) selectContact(contact, true, true);
                }
            });

            return vi;
        }

        /**
         * When clicked is true, the contact's flag is toggled and selectedEmails is updated to
         * match. The summary label and next button are then refreshed from ticked rows plus
         * tokens. isResetSelectAllText decides whether a non-empty label is shown or hidden.
         */
        private void selectContact(Person contact, boolean clicked, boolean isResetSelectAllText) {
            if (contact == null) return;
            if (clicked) {
                if (contact.isSelected()) {
                    selectedEmails.remove(contact);
                    contact.setSelected(false);
                } else {
                    contact.setSelected(true);
                    selectedEmails.add(contact);
                }
                contactsAdapter.notifyDataSetChanged();
            }
            // Worked case: 2 ticked and 1 token give count 3, so the label reads the first ticked
            // address followed by "... + 2 contacts". With nothing ticked, the first token's
            // address is used instead.
            int count = selectedEmails.size();
            List<Object> objects = completionView.getObjects();
            if (objects != null && objects.size() > 0) {
                count += objects.size();
            }
            if (count >= 2) {
                if (selectedEmails.size() > 0) {
                    selected_contacts_tv.setText(selectedEmails.get(0).getEmail() + "... + "
                            + (count - 1) + " contacts");
                } else {
                    if (objects.size() > 0) {
                        selected_contacts_tv.setText(((Person) objects.get(0)).getEmail() + "... + "
                                + (count - 1) + " contacts");
                    }
                }
                selected_contacts_tv.setVisibility(isResetSelectAllText ? View.VISIBLE : View.GONE);
            } else if (count >= 1) {
                if (selectedEmails.size() > 0) {
                    selected_contacts_tv.setText(selectedEmails.get(0).getEmail());
                } else {
                    if (objects.size() > 0) {
                        selected_contacts_tv.setText(((Person) objects.get(0)).getEmail());
                    }
                }
                selected_contacts_tv.setVisibility(isResetSelectAllText ? View.VISIBLE : View.GONE);
            } else {
                selected_contacts_tv.setVisibility(View.GONE);
            }
            if (count == 0) {
                btn_suivant.setSelected(false);
            } else {
                btn_suivant.setSelected(true);
            }
        }

        /**
         * Removes the row's person from the token field, with any error there only logged, and
         * from this adapter's list, which is selectedEmails at the confirm step. Next is disabled
         * once the list is empty.
         */
        private void removeContact(int position) {
            Person tag = data.get(position);
            try {
                completionView.removeObject(tag);
            } catch (Exception e) {
                Logger.e(TAG, "", e);
            }
            data.remove(tag);
            contactsAdapter.notifyDataSetChanged();
            if (data.size() == 0) {
                btn_suivant.setSelected(false);
            }
        }
    }

}
