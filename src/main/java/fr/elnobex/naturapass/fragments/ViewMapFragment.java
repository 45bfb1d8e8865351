/*
 * Shows one publication as a marker on a Google map, or centres on the device's last known
 * location when the publication has no coordinates. createInstance packs the publication and an
 * origin code into the arguments, and onCreate reads them back. onCreateView tints the header by
 * origin and wires the buttons. onActivityCreated waits for the map, restores the saved base type
 * and parcel overlay, then places the marker. Map-type choices from the dialog all go through
 * setupMapType, which keeps the three overlay fields and their flags in step and saves the result
 * in preferences.
 */
package fr.elnobex.naturapass.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.common.PreferenceManager;
import fr.elnobex.naturapass.common.PreferenceUtils;
import fr.elnobex.naturapass.common.Utils;
import fr.elnobex.naturapass.fragments.carte.CacheTileProviderFactory;
import fr.elnobex.naturapass.fragments.carte.MapTypeDialog;
import fr.elnobex.naturapass.services.BaseWebService;

/**
 * The Class ViewMapFragment.
 */
public class ViewMapFragment extends BaseFragment{

	/** The tag. */
	protected final String TAG = "ViewMapFragment";

	/** The map. */
	private GoogleMap map;

	/**
	 * Tile overlay of "geo" tiles, added only by map type 5; tiling records whether it is
	 * currently on the map.
	 */
	private TileOverlay mTileOverlay;
	/**
	 * Tile overlay of "pc" tiles that can sit over base types 0 to 5; parceling records whether it
	 * is on the map and is saved as MAP_PARACELING.
	 */
	private TileOverlay mTileOverlayPC;
	/**
	 * Tile overlay of "parc" tiles, added only by map type 6; tilingParc records whether it is on
	 * the map.
	 */
	private TileOverlay mTileOverlayParc;
	/**
	 * Each overlay field is removed only while its flag is true, so a field may be null or point
	 * at a removed overlay when its flag is false.
	 */
	private boolean tiling = false;
	private boolean parceling = false;
	private boolean tilingParc = false;

	private ImageView hybrid_map_button;

	Publications publications;
	private DisplayImageOptions markerEmpty;
	/**
	 * Origin code that picks the header colour and is passed on to the map-type dialog.
	 */
	private int from = NPConstants.FROM_MUR;



	/**
	 * Putting the publication and origin into the arguments lets the framework rebuild the
	 * fragment with the same data.
	 */
	public static ViewMapFragment createInstance(Publications post,int from) {
		Bundle args = new Bundle();
		args.putParcelable("post", post);
		args.putInt("from", from);
		ViewMapFragment f = new ViewMapFragment();
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no arguments, publications stays null and the map later centres on the current
		// location instead of drawing a marker.
		publications = getArguments() != null ? (Publications) getArguments().getParcelable("post") : null;
		// If the arguments exist but hold no "from" key, getInt returns 0 rather than FROM_MUR.
		from = getArguments() != null ? getArguments().getInt("from") : NPConstants.FROM_MUR;

	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A map fragment left under this tag is removed before the layout inflates a new one.
		final SupportMapFragment map = ((SupportMapFragment) getChildFragmentManager().findFragmentByTag("view_map_fragment"));
		if (map != null) {
			mActivity.getSupportFragmentManager().beginTransaction().remove(map).commit();
		}
		final View view = inflater.inflate(R.layout.view_map_fragment, container, false);

		// Options for the remote pictogram: cached in memory and on disk, decoded as RGB_565,
		// which uses 2 bytes per pixel instead of ARGB_8888's 4.
		markerEmpty = new DisplayImageOptions.Builder().cacheInMemory(true).cacheOnDisk(true).imageScaleType(ImageScaleType.IN_SAMPLE_INT).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();
		hybrid_map_button = (ImageView) view.findViewById(R.id.hybrid_map_button);
		((Button) view.findViewById(R.id.add_post_button)).setVisibility(View.GONE);
		((RelativeLayout) view.findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				onBackPress();
			}
		});
		RelativeLayout top_content = (RelativeLayout) view.findViewById(R.id.top_content);
		// Any origin not listed keeps the header colour from the layout.
		switch (from){
			case NPConstants.FROM_MUR_LIVE:
			case NPConstants.FROM_MAP_LIVE:{
				top_content.setBackgroundColor(ContextCompat.getColor(mActivity,R.color.map_live_actionbar));
				break;
			}
			case NPConstants.FROM_GROUP:
			case NPConstants.FROM_GROUP_MAP:{
				top_content.setBackgroundColor(ContextCompat.getColor(mActivity,R.color.group_actionbar));
				break;
			}
			case NPConstants.FROM_CHASSE_MAP:
				case NPConstants.FROM_CHASSE:{
				top_content.setBackgroundColor(ContextCompat.getColor(mActivity,R.color.chasse_actionbar));
				break;
			}
		}
		DisplayMetrics metrics = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

		hybrid_map_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showMapType();
			}
		});

		setupViews(view,true);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// If no map fragment is found under this id, map stays null and no marker is ever drawn.
		SupportMapFragment supportMapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.viewMapFragment));
		if (supportMapFragment != null) {
			supportMapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					// map stays null until this callback runs; setupMapType checks it before
					// touching overlays.
					map = googleMap;

					try {
						int map_type = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);

						// On first run the stored type is -1, so 2 is saved, and setupMapType(2)
						// below selects satellite.
						if (map_type == -1) {
							PreferenceUtils.saveInt("MAP_TYPE", 2, mActivity);
							map_type = 2;
						}
						final int google_map_type = PreferenceUtils.getInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE, mActivity);
						// The parcel overlay defaults to on; the static switchParcOn shares this
						// flag with the dialog, and setupMapType reads it.
						parceling = PreferenceUtils.getBoolean("MAP_PARACELING", true, mActivity);
						MapTypeDialog.switchParcOn = parceling;

						map.setMapType(google_map_type);

						// The pc overlay is added before setupMapType, so that method sees
						// parceling as true and does not add a second copy.
						if (parceling) {
							mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
						}
						// Re-applies the stored type, which may add the geo or parc tiles; type 6
						// also removes the pc overlay just added.
						setupMapType(map_type);
						map.getUiSettings().setZoomControlsEnabled(true);
						map.getUiSettings().setCompassEnabled(true);

						map.getUiSettings().setMyLocationButtonEnabled(true);

						map.getUiSettings().setAllGesturesEnabled(true);

						// A marker is drawn only when both coordinates are non-null; otherwise the
						// camera animates to the last known position at zoom 16, if there is one.
						if (publications != null && publications.getLati() != null && publications.getLongi() != null) {
							setUpMapMarker();
						} else {
							// Requires location permission; without it a SecurityException is
							// thrown and caught below.
							map.setMyLocationEnabled(true);
							final Location currentLocation = Utils.getCurrentLocation(mActivity);

							if (currentLocation != null) {
								Logger.i("Latitude", Double.toString(currentLocation.getLatitude()));
								Logger.i("Longitude", Double.toString(currentLocation.getLongitude()));
								final LatLng latLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
								final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 16);
								map.animateCamera(cameraUpdate);
							}
						}
					} catch (final SecurityException e) {
						// Any failure is only printed, and the map keeps whatever setup was done
						// before it.
						e.printStackTrace();
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	private void showCurrentLocation() throws SecurityException {

		map.setMyLocationEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// commitAllowingStateLoss is used because onDestroy can run after the state is saved, when
		// a plain commit would throw IllegalStateException.
		final SupportMapFragment map = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.viewMapFragment));

		if (map != null) {
			getChildFragmentManager().beginTransaction().remove(map).commitAllowingStateLoss();
		}
	}

	/**
	 * Needs a ready map and numeric strings, since parseDouble throws on null or non-numeric
	 * input. It adds a standard pin titled with the address, opens its info window and moves the
	 * camera to zoom 16.
	 */
	public void loadDefaultMapData(final String strLatiude, final String strLongitude, final String address) {
		final double latiude = Double.parseDouble(strLatiude);
		final double longitude = Double.parseDouble(strLongitude);

		final LatLng fence = new LatLng(latiude, longitude);
		final Marker marker = map.addMarker(new MarkerOptions().position(fence).title(address));
		marker.showInfoWindow();

		if (mActivity != null) {
			final CameraPosition cameraPosition = new CameraPosition.Builder().target(fence).zoom(16).bearing(0).tilt(0).build();
			map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
		}
	}

	private void setUpMapMarker() {
		// A publication without an owner id gets the standard pin from loadDefaultMapData instead
		// of the custom icon.
		if (TextUtils.isEmpty(publications.getOwnerId())) {
			if (!TextUtils.isEmpty(publications.getAddress()) || (!TextUtils.isEmpty(publications.getLati()) && !TextUtils.isEmpty(publications.getLongi()))) {
				loadDefaultMapData(publications.getLati(), publications.getLongi(), publications.getAddress());
			}
		} else {
			// The owner check ignores case; a match selects the "my" variant of each icon.
			final boolean isOwner = publications.getOwnerId().equalsIgnoreCase(PreferenceManager.getUserId(mActivity));
			try {

				final ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				// A bad coordinate throws here and is caught below, so no marker appears.
				final LatLng markerLatLng = new LatLng(Double.parseDouble(publications.getLati()), Double.parseDouble(publications.getLongi()));
				final LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View marker = inflater.inflate(R.layout.custom_marker_layout1, null);
				final ImageView mapImage = (ImageView) marker.findViewById(R.id.image);

				final TextView tv_legende = (TextView) marker.findViewById(R.id.tv_legende);
				final Resources resources = mActivity.getResources();
				RelativeLayout.LayoutParams legendLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// The image is a square of marker_width_heigh. The legend is padded left by half
				// that width and offset by three fifths of it. For a 50 px dimension: image 50x50,
				// left padding 25, left margin 30.
				int width = resources.getDimensionPixelOffset(R.dimen.marker_width_heigh);
				final int height = width;
				tv_legende.setTextSize(12f);
				tv_legende.setPadding(width/2, 0, resources.getDimensionPixelOffset(R.dimen.dimen_five), 0);
				width = width * 3 / 5;
				legendLp.setMargins(width, resources.getDimensionPixelOffset(R.dimen.line), 0, 0);
				mapImage.setLayoutParams(new RelativeLayout.LayoutParams(height, height));
				tv_legende.setLayoutParams(legendLp);

				// An empty legend hides the text, so the bitmap holds only the icon.
				if (!TextUtils.isEmpty(publications.getLegend())) {
					tv_legende.setText(publications.getLegend());
				} else {
					tv_legende.setVisibility(View.GONE);
				}
				// A media id of photo type gives the photo icon, any other media type the video
				// icon, and no media id the text icon.
				if (!TextUtils.isEmpty(publications.getMediaId())) {
					if (publications.getMediaType().equals(getString(R.string.photo_type))) {
						mapImage.setImageResource(isOwner ? R.drawable.ic_my_photo_on_map : R.drawable.ic_photo_on_map);
					} else {
						mapImage.setImageResource(isOwner ? R.drawable.ic_my_video_on_map : R.drawable.ic_video_on_map);
					}
				} else {
					mapImage.setImageResource(isOwner ? R.drawable.ic_my_text_on_map : R.drawable.ic_text_on_map);

				}

				// With a pictogram path set, the marker is added only after the download ends. On
				// success the pictogram replaces the icon; on failure the icon chosen above is
				// kept. Both paths call showMarker.
				if (!TextUtils.isEmpty(publications.getMarkerPicto())) {
					imageLoader.loadImage(BaseWebService.getBaseImageUrl() + publications.getMarkerPicto(), markerEmpty, new SimpleImageLoadingListener() {
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							mapImage.setImageBitmap(loadedImage);
							showMarker(markerLatLng, mapImage, marker, params);

						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							super.onLoadingFailed(imageUri, view, failReason);
							showMarker(markerLatLng, mapImage, marker, params);
						}
					});

				} else {
					showMarker(markerLatLng, mapImage, marker, params);
				}

			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Renders the marker view to a bitmap and anchors it at the bottom edge, horizontally under
	 * the image's centre. Example: image 50 px wide inside a 200 px marker gives u = 25 / 200 =
	 * 0.125; a zero marker width falls back to 0.2.
	 */
	private void showMarker(LatLng markerLatLng, ImageView mapImage, View marker, ViewGroup.LayoutParams params) {
		final MarkerOptions etatMarqueurOpt = new MarkerOptions().position(markerLatLng).icon(BitmapDescriptorFactory.fromBitmap(createDrawableFromView(mActivity, marker, params)));
		// The measured widths are valid here because createDrawableFromView, evaluated on the line
		// above, has just measured the view.
		etatMarqueurOpt.anchor(marker.getMeasuredWidth() > 0 ? ((mapImage.getMeasuredWidth()/2f) / marker.getMeasuredWidth()) : 0.2f, 1);
		map.addMarker(etatMarqueurOpt);

		final CameraPosition cameraPosition = new CameraPosition.Builder().target(markerLatLng).zoom(16).bearing(0).tilt(0).build();
		map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
	}

	/**
	 * The context must be an Activity, because of the cast below.
	 */
	public Bitmap createDrawableFromView(final Context context, final View view, ViewGroup.LayoutParams params) {
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);


		view.setLayoutParams(params);
		// Raw pixel counts used as measure specs carry zero mode bits, which is UNSPECIFIED, so
		// the view measures to its content size rather than the screen.
		view.measure(displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.layout(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels);
		view.buildDrawingCache();

		// The bitmap takes the measured size; Bitmap.createBitmap throws IllegalArgumentException
		// if either size is 0.
		final Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		view.draw(canvas);

		return bitmap;
	}


	/**
	 * The dialog receives the origin, the current parcel state and the stored type; the chosen
	 * code goes back through setupMapType.
	 */
	private void showMapType() {
		final MapTypeDialog dialog = new MapTypeDialog(mActivity, new MapTypeDialog.MapTypeListener() {
			@Override
			public void onSelected(int type) {
				setupMapType(type);
			}
		}, from,parceling,PreferenceUtils.getInt("MAP_TYPE", -1, mActivity));
		dialog.show();
	}

	/**
	 * Type codes: 1 to 4 select the Google normal, satellite, hybrid and terrain bases after
	 * removing the geo and parc tiles. 5 shows geo tiles over an empty base, and 6 shows parc
	 * tiles with the pc overlay removed. The new code is saved first; type 0 restores the old one.
	 */
	private void setupMapType(int type) {
		int oldMapType = PreferenceUtils.getInt("MAP_TYPE", -1, mActivity);
		PreferenceUtils.saveInt("MAP_TYPE", type, mActivity);
		switch (type) {
			case 0:
				// only toggles the parcel overlay, the stored map type is kept
				if (!MapTypeDialog.switchParcOn) {
					if(parceling)
					{
						mTileOverlayPC.remove();
						mTileOverlayPC.clearTileCache();
						parceling = false;
					}
				}else{
					// The pc overlay is added only once the map is ready and while the parc tiles
					// are not showing.
					if(MapTypeDialog.switchParcOn && !parceling && !tilingParc && map != null){
						mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
						parceling = true;
					}
				}
				// Writes the previous value back, so 0 is never left as the stored type.
				PreferenceUtils.saveInt("MAP_TYPE", oldMapType, mActivity);
				break;
			case 1:
				if (map != null) {
					if (tiling ) {
						mTileOverlay.remove();
						mTileOverlay.clearTileCache();
						tiling = false;
					}
					if (tilingParc ) {
						mTileOverlayParc.remove();
						mTileOverlayParc.clearTileCache();
						tilingParc = false;
					}
					if (!MapTypeDialog.switchParcOn) {
						if(parceling)
						{
							mTileOverlayPC.remove();
							mTileOverlayPC.clearTileCache();
							parceling = false;
						}
					}else{
						if(MapTypeDialog.switchParcOn && !parceling){
							mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
							parceling = true;
						}
					}

					// GOOGLE_MAP_TYPE is saved so onMapReady sets the same base layer first on the
					// next load.
					PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_NORMAL, mActivity);
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
				break;
			case 2:
				if (map != null) {
					if (tiling ) {
						mTileOverlay.remove();
						mTileOverlay.clearTileCache();
						tiling = false;
					}
					if (tilingParc ) {
						mTileOverlayParc.remove();
						mTileOverlayParc.clearTileCache();
						tilingParc = false;
					}
					if (!MapTypeDialog.switchParcOn) {
						if(parceling)
						{
							mTileOverlayPC.remove();
							mTileOverlayPC.clearTileCache();
							parceling = false;
						}
					}else{
						if(MapTypeDialog.switchParcOn && !parceling){
							mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
							parceling = true;
						}

					}

					PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE, mActivity);
					map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				}
				break;
			case 3:
				if (map != null) {
					if (tiling ) {
						mTileOverlay.remove();
						mTileOverlay.clearTileCache();
						tiling = false;
					}
					if (tilingParc ) {
						mTileOverlayParc.remove();
						mTileOverlayParc.clearTileCache();
						tilingParc = false;
					}
					if (!MapTypeDialog.switchParcOn) {
						if(parceling)
						{
							mTileOverlayPC.remove();
							mTileOverlayPC.clearTileCache();
							parceling = false;
						}
					}else{
						if(MapTypeDialog.switchParcOn && !parceling){
							mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
							parceling = true;
						}
					}

					PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_HYBRID, mActivity);
					map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}
				break;
			case 4:
				if (map != null) {
					if (tiling ) {
						mTileOverlay.remove();
						mTileOverlay.clearTileCache();
						tiling = false;
					}
					if (tilingParc ) {
						mTileOverlayParc.remove();
						mTileOverlayParc.clearTileCache();
						tilingParc = false;
					}
					if (!MapTypeDialog.switchParcOn) {
						if(parceling)
						{
							mTileOverlayPC.remove();
							mTileOverlayPC.clearTileCache();
							parceling = false;
						}
					}else{
						if(MapTypeDialog.switchParcOn && !parceling){
							mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
							parceling = true;
						}
					}

					PreferenceUtils.saveInt("GOOGLE_MAP_TYPE", GoogleMap.MAP_TYPE_TERRAIN, mActivity);
					map.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
				}
				break;
			case 5:
				if (map != null) {
					if (tiling ) {
						mTileOverlay.remove();
						mTileOverlay.clearTileCache();
						tiling = false;
					}
					if (tilingParc ) {
						mTileOverlayParc.remove();
						mTileOverlayParc.clearTileCache();
						tilingParc = false;
					}
					if (!MapTypeDialog.switchParcOn) {
						if(parceling)
						{
							mTileOverlayPC.remove();
							mTileOverlayPC.clearTileCache();
							parceling = false;
						}
					}else if(MapTypeDialog.switchParcOn){
						if(!parceling){
							mTileOverlayPC = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("pc", mActivity)));
							parceling = true;
						}
						// zIndex 1 keeps the parcel lines above the geo tiles, which sit at -1.
						mTileOverlayPC.setZIndex(1);
					}

					// Types 5 and 6 never save GOOGLE_MAP_TYPE, so on reload the previous Google
					// base is set first, then replaced by NONE here.
					map.setMapType(GoogleMap.MAP_TYPE_NONE);
					mTileOverlay = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("geo", mActivity)));
					mTileOverlay.setZIndex(-1);
					tiling = true;
				}
				break;
			case 6:
				if (map != null) {
					if (tiling ) {
						mTileOverlay.remove();
						mTileOverlay.clearTileCache();
						tiling = false;
					}
					// Type 6 removes the pc overlay whatever switchParcOn says, so false is saved
					// below.
					if(parceling)
					{
						mTileOverlayPC.remove();
						mTileOverlayPC.clearTileCache();
						parceling = false;
					}
					if (tilingParc ) {
						mTileOverlayParc.remove();
						mTileOverlayParc.clearTileCache();
						tilingParc = false;
					}
					map.setMapType(GoogleMap.MAP_TYPE_NONE);
					mTileOverlayParc = map.addTileOverlay(new TileOverlayOptions().tileProvider(new CacheTileProviderFactory("parc", mActivity)));
					mTileOverlayParc.setZIndex(-1);
					tilingParc= true;
				}
				break;
		}
		// Runs on every path; onMapReady reads this flag back to decide whether to add the pc
		// overlay.
		PreferenceUtils.saveBoolean("MAP_PARACELING", parceling, mActivity);

	}
	
}
