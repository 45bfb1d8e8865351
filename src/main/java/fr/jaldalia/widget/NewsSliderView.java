/*
 * A slide for the image slider that adds a title and a time line to the base slide's description
 * and image. Texts and fonts are applied when the slide's view is built, and the image view is
 * then handed to the base class.
 */
package fr.jaldalia.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.slider.library.SliderTypes.BaseSliderView;

import fr.elnobex.naturapass.R;

public class NewsSliderView extends BaseSliderView{
	
	// Text font
	Typeface helevita_bold,helevita_regular;    

    public NewsSliderView(Context context) {
        super(context);

        // Both fonts are loaded from the app's assets again for every slide that is constructed.
        helevita_bold = Typeface.createFromAsset(context.getAssets(), "helveticaneue-bold-webfont.ttf");
        helevita_regular = Typeface.createFromAsset(context.getAssets(), "HelveticaNeue-Roman.otf");
    }
	
	/**
	 * Start as empty strings so setText never receives null when the setters were not called.
	 */
	private String mTitle = "";
	private String mTime = "";
	
	@Override
	public View getView() {
		// A new view is inflated on every call and the texts are copied in at that moment, so
		// setmTime or setmTitle called afterwards does not change a view already returned.
		View v = LayoutInflater.from(getContext()).inflate(R.layout.news_slider_layout,null);
		ImageView target = (ImageView)v.findViewById(R.id.slider_image);
		TextView description = (TextView)v.findViewById(R.id.description);
		description.setTypeface(helevita_regular);
		description.setText(getDescription());
		
		TextView newsTime = (TextView)v.findViewById(R.id.news_time);
		newsTime.setTypeface(helevita_regular);
		newsTime.setText(getmTime());
		
		TextView newsTitle = (TextView)v.findViewById(R.id.news_title);
		newsTitle.setTypeface(helevita_bold);
		newsTitle.setText(getmTitle());
		
		// The base class does the image loading and event binding for the target view.
		bindEventAndShow(v, target);
		return v;
	}

	public String getmTime() {
		return mTime;
	}

	public void setmTime(String mTime) {
		this.mTime = mTime;
	}

	public String getmTitle() {
		return mTitle;
	}

	public void setmTitle(String mTitle) {
		this.mTitle = mTitle;
	}

}
