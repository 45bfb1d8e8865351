/*
 * First step of adding a participant by name to a lounge. It collects a first name, a last name
 * and a comment, then passes them with the lounge id and origin to CreateParticipantFictifStep2.
 * The continue layout's selected state doubles as its enabled flag. A TextWatcher on the
 * first-name field sets that flag only while the trimmed text is non-empty, and the click handler
 * proceeds only while it is set.
 */
package fr.elnobex.naturapass.fragments.chasses;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import fr.elnobex.naturapass.R;

public class CreateParticipantFictifStep1 extends CreateChasseBaseFragment {

	private RelativeLayout layout_send;

	private TextView name_tv;

	private EditText prename_tv, message_edt;

	private TextView title1, title2, title3;

	/**
	 * Stays "" when there are no arguments; if arguments lack the key, getString returns null
	 * instead.
	 */
	private String from = "";

	public CreateParticipantFictifStep1() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.create_participant_fictif_step1, container, false);

		TextView etapeTitle = (TextView) view.findViewById(R.id.etape_title_tv);
		TextView etapeDesc = (TextView) view.findViewById(R.id.etape_desc_tv);
		title1 = (TextView) view.findViewById(R.id.title1);
		title2 = (TextView) view.findViewById(R.id.title2);
		title3 = (TextView) view.findViewById(R.id.title3);

		name_tv = (TextView) view.findViewById(R.id.name_tv);
		prename_tv = (EditText) view.findViewById(R.id.prename_tv);
		message_edt = (EditText) view.findViewById(R.id.message_edt);

		layout_send = (RelativeLayout) view.findViewById(R.id.layout_continue);

		if (getArguments() != null) {
			// loungeID is the inherited field; it is 0 when the key is missing, and that value
			// also decides the header mode below.
			loungeID = getArguments().getInt("chasseID", 0);
			from = getArguments().getString("from");
		}

		layout_send.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Taps are ignored until the first-name watcher has selected the layout.
				if (layout_send.isSelected()) {
					showNextStep();
				}
			}
		});

		prename_tv.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Trimmed so that whitespace alone does not enable the button; the last name is
				// not checked.
				if (prename_tv.getText().toString().trim().length() > 0) {
					layout_send.setSelected(true);
				} else {
					layout_send.setSelected(false);
				}
			}
		});

		handleHeaderBotton(view, loungeID > 0 ? true : false);

		setupViews(view, true);
		etapeTitle.setTypeface(helevita_bold);

		title1.setTypeface(roboto_medium);
		title2.setTypeface(roboto_medium);
		title3.setTypeface(roboto_medium);
		return view;
	}

	private void showNextStep() {
		Bundle args = new Bundle();
		args.putInt("chasseID", loungeID);
		args.putString("from", from);
		// The first name comes from prename_tv and the last name from name_tv; all values are
		// trimmed, and the last name and comment may be empty.
		args.putString("firstname", prename_tv.getText().toString().trim());
		args.putString("lastname", name_tv.getText().toString().trim());
		args.putString("comment", message_edt.getText().toString().trim());
		FragmentTransaction transaction = mActivity.getSupportFragmentManager().beginTransaction();
		CreateParticipantFictifStep2 fragment = new CreateParticipantFictifStep2();
		fragment.setArguments(args);
		// The fragment is added rather than replaced, so this step stays underneath it; that is
		// why step 2 leaves the screen twice on success or cancel. The back-stack entry lets Back
		// return here.
		transaction.add(R.id.content_frame, fragment, "CreateParticipantFictifStep2");
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	protected void onCancelClick() {
		// Leaves only this step, with nothing sent.
		onBackPress();
	}

}
