/*
 * Map fragment that lays a transparent FrameLayout over its own view, calls a listener on each
 * touch down and up, and then passes the event on so the map still handles its gestures.
 */
package fr.elnobex.naturapass.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.SupportMapFragment;

public class WorkaroundMapFragment extends SupportMapFragment {
	private OnTouchListener mListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

		// Assumes the parent class returns a ViewGroup, so the wrapper can be added as its last,
		// topmost child.
		View layout = super.onCreateView(inflater, parent, savedInstanceState);
		TouchableWrapper frameLayout = new TouchableWrapper(getActivity());

		frameLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));

		((ViewGroup) layout).addView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		return layout;

	}

	/**
	 * Must be set before the map gets a touch, because dispatchTouchEvent calls the listener
	 * without a null check.
	 */
	public void setListener(OnTouchListener listener) {
		mListener = listener;
	}

	public class TouchableWrapper extends FrameLayout {

		public TouchableWrapper(Context context) {
			super(context);
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent event) {

			// Only ACTION_DOWN and ACTION_UP reach the listener; move and cancel events pass
			// through silently.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				mListener.onTouch();
				break;

			case MotionEvent.ACTION_UP:
				mListener.onTouch();
				break;
			}

			return super.dispatchTouchEvent(event);
		}
	}

	public interface OnTouchListener {
		public void onTouch();
	}

}
