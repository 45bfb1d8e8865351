/*
 * Shows a publication's comments in a dialog list and lets the user page in older ones from the
 * web service. onCreate builds the views, and loadList points commentList at the publication's own
 * comment list, sorts it, and adds a tappable header while fewer comments are held than the
 * publication's total. Tapping the header runs GetCommentDoInBackground, which fetches the next
 * batch of five and writes the merged list back into the publication. Its onPostExecute re-reads
 * that list and drops the header once all are loaded. CommentListAdapater renders each comment,
 * themed by the calling screen code, with a per-row popup that puts a row into edit mode through
 * the comment's edit flag.
 */
package fr.elnobex.naturapass.fragments.signalement;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import fr.elnobex.naturapass.R;
import fr.elnobex.naturapass.activity.MainActivity;
import fr.elnobex.naturapass.bean.Comments;
import fr.elnobex.naturapass.bean.Publications;
import fr.elnobex.naturapass.bean.WebResponse;
import fr.elnobex.naturapass.common.DataParseUtils;
import fr.elnobex.naturapass.common.DateUtils;
import fr.elnobex.naturapass.common.InternetConnection;
import fr.elnobex.naturapass.common.Logger;
import fr.elnobex.naturapass.common.NPConstants;
import fr.elnobex.naturapass.fragments.carte.BaseDialog;
import fr.elnobex.naturapass.services.BaseWebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SignalCommentDialog extends BaseDialog {

	/**
	 * Header row that loads more comments when tapped; it is only attached to the list while
	 * comments are missing.
	 */
	private ViewGroup mHeaderView;

	RelativeLayout backBtn;

	MainActivity mActivity;

	TextView back;

	ListView commentLv;

	Context context;

	ArrayList<Comments> commentList = new ArrayList<Comments>();

	CommentListAdapater adapter;

	/**
	 * Shared with the caller; paging replaces its comment list with a longer one.
	 */
	Publications posts;
	// Code of the screen that opened the dialog; selects the colour theme
	int from;

	public SignalCommentDialog(Context context, Publications posts, int from) {
		super(context);
		this.context = context;
		this.posts = posts;
		// The context must be a MainActivity, otherwise this cast throws ClassCastException and
		// the dialog cannot be built.
		mActivity = (MainActivity) context;
		this.from = from;

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because a window feature cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.signal_comment_dialog_layout);
		// A colour of 0 is fully transparent, so only the layout's own background is drawn and the
		// default window frame does not show.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));

		backBtn = (RelativeLayout) findViewById(R.id.btn_suivant);
		back = (TextView) findViewById(R.id.tv_return);

		commentLv = (ListView) findViewById(R.id.comment_lv);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();

			}
		});

		// The corner radius is half the avatar dimension, so a square avatar becomes a circle; for
		// a 40 px dimension the radius is 20. The avatar placeholder is shown while loading, for
		// an empty URI and on failure, and RGB_565 uses 2 bytes per pixel instead of 4.
		avatarOptions = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer((int) mActivity.getResources().getDimension(R.dimen.mur_detail_post_image_wh) / 2))
				.showImageOnLoading(R.drawable.avatar_circle).showImageForEmptyUri(R.drawable.avatar_circle).showImageOnFail(R.drawable.avatar_circle).cacheInMemory(true)
				.imageScaleType(ImageScaleType.EXACTLY).cacheOnDisk(true).considerExifParams(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		// Inflated against the list so its layout params resolve, but not attached; loadList
		// decides whether it is added as a header.
		mHeaderView = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.header_post_detail_list, commentLv, false);
		mHeaderView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				if (InternetConnection.isConnected(mActivity)) {

					// Passing false makes the request use the current comment count as its offset
					// and append the results instead of replacing them.
					new GetCommentDoInBackground(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

				} else {
					showToastNoNetwork();
				}
			}
		});

		// The spinner stays hidden until a fetch starts in onPreExecute.
		mHeaderView.findViewById(R.id.loading_more_comment).setVisibility(View.GONE);

		// Runs before setAdapter because ListView headers are meant to be added before the adapter
		// is set, and before API 19 adding one afterwards throws.
		loadList();

		adapter = new CommentListAdapater();
		commentLv.setAdapter(adapter);

		// The typeface is created from assets only once and reused on later calls.
		if (roboto_bold_condensed == null) {
			roboto_bold_condensed = Typeface.createFromAsset(mActivity.getAssets(), "Roboto-BoldCondensed.ttf");
		}

		back.setTypeface(roboto_bold_condensed);
	}

	/**
	 * Makes commentList the same list object the publication holds, so the adapter reads it
	 * directly. If the publication has no comments, commentList keeps its initial empty list and
	 * the adapter shows no rows. Every edit flag is cleared so that no row opens in edit mode. For
	 * example, with 5 comments held and a total of 12, the header is added.
	 */
	private void loadList() {
		if (posts != null && posts.getComments() != null) {

			Logger.i(SignalCommentDialog.class.getName(), "Display Comments");
			commentList = posts.getComments();
			if (commentList != null && commentList.size() > 0) {
				for (Comments comm : commentList) {
					comm.setIsEdit(false);
				}
				if (posts != null && posts.getComments() != null && posts.getComments().size() < posts.getTotalcomments()) {
					commentLv.addHeaderView(mHeaderView);
				}
				Collections.sort(commentList);
			}
		}

	}

	/**
	 * Drops the header once the held count reaches the total, for example 12 of 12 after the third
	 * page. The header count check keeps it from trying to remove a header that was never added.
	 * The adapter is refreshed in either case.
	 */
	private void removeHeader() {
		if (commentLv.getHeaderViewsCount() >= 1 && posts.getComments().size() >= posts.getTotalcomments()) {
			commentLv.removeHeaderView(mHeaderView);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs on the thread
	 * pool. Only the publication's comment list carries the results across the threads.
	 */
	private class GetCommentDoInBackground extends AsyncTask<Void, Void, Void> {
		WebResponse response;

		JSONObject jsonObj;

		ArrayList<Comments> tempcommentList;

		/**
		 * When true, the request starts at offset 0 and replaces the publication's comments
		 * instead of appending to them.
		 */
		boolean isFirstLoad = true;

		public GetCommentDoInBackground(boolean isFirstLoad) {
			this.isFirstLoad = isFirstLoad;
		}

		@Override
		protected void onPreExecute() {
			// Preset to a non-success code, so the response counts as failed if the request never
			// replaces it.
			response = new WebResponse();
			response.code = 400;

			// Cleared so that each run collects only the batch it fetches.
			if (tempcommentList == null) {
				tempcommentList = new ArrayList<Comments>();
			}
			tempcommentList.clear();
			mHeaderView.findViewById(R.id.loading_more_comment).setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			getWebserviceDetails();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			showProgressDialog(false);
			mHeaderView.findViewById(R.id.loading_more_comment).setVisibility(View.GONE);
			// Re-read because getWebserviceDetails stores a new list object in the publication;
			// without this the adapter would keep showing the old list.
			commentList = posts.getComments();
			removeHeader();
			adapter.notifyDataSetChanged();

			super.onPostExecute(result);
		}

		public void getWebserviceDetails() {
			try {

				// Builds the publications URL, then the post id, then the comments path, with a
				// query such as limit=5&loaded=7 to ask for the five comments after the seven
				// already held.
				String webserviceGetCommentsUrl = context.getString(R.string.getpublications_url) + "/" + posts.getPostId() + "/" + context.getString(R.string.getcomments_url)
						+ "?";

				if (isFirstLoad) {
					webserviceGetCommentsUrl += "limit=5&loaded=0";
				} else {
					webserviceGetCommentsUrl += "limit=5&loaded=" + posts.getComments().size();
				}

				response = BaseWebService.getInstance().get(webserviceGetCommentsUrl);

				if (response.code == 200) {
					jsonObj = new JSONObject(response.content);

					// If the response has no comments key, the publication's comments are left
					// unchanged.
					if (jsonObj.has("comments")) {
						JSONArray commentsArray = jsonObj.getJSONArray("comments");
						for (int j = 0; j < commentsArray.length(); j++) {

							// Pass Json objects parse the data
							Comments commentObj = DataParseUtils.parseComment(commentsArray.getJSONObject(j), posts.getPostId());
							// A comment the parser returns as null is skipped rather than added.
							if (commentObj != null)
								tempcommentList.add(commentObj);
						}

						// Update Local Arraylist comments arraylist
						if (!isFirstLoad) {
							// Copies the held comments and appends the new batch at the end
							// without re-sorting, then stores the copy in the publication.
							ArrayList<Comments> oldComments = new ArrayList<Comments>(posts.getComments());
							oldComments.addAll(tempcommentList);
							posts.setComments(oldComments);
						} else {
							posts.setComments(tempcommentList);
						}
					}

				} else if (response.code == 1000) {
					mActivity.showToast(response.content);

				}

			} catch (Exception e) {
				Logger.e(SignalCommentDialog.class.getName(), "Exception", e);
			}
		}

	}

	/**
	 * Reads the outer commentList field on every call, so after the field is reassigned, calling
	 * notifyDataSetChanged shows the new list.
	 */
	public class CommentListAdapater extends BaseAdapter {

		private LayoutInflater inflater;

		public CommentListAdapater() {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return commentList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Opens a menu anchored to a row's setting button. The button shows its active icon and a
		 * themed background while the menu is open, and the onDismiss listener restores the themed
		 * icon and a transparent background. Editing only sets the comment's edit flag; getView
		 * then swaps the row's normal and edit containers.
		 */
		public void displayPopupComment(final ViewHolder holder, final Comments cmnt) {
			final PopupWindow popupWindow = new PopupWindow(context);
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.mur_popup_window, null);

			holder.setting_button.setImageResource(R.drawable.mur_ic_action_setting_post_active);
			switch (from) {
			case NPConstants.FROM_GROUP:
			case NPConstants.FROM_GROUP_MAP:
				view.setBackgroundResource(R.drawable.group_ic_bg_popup);
				holder.rl_setting_button.setBackgroundResource(R.drawable.group_ic_bg_setting);
				break;
			case NPConstants.FROM_CHASSE:
			case NPConstants.FROM_CHASSE_MAP:
				view.setBackgroundResource(R.drawable.chasse_bg_popup);
				holder.rl_setting_button.setBackgroundResource(R.drawable.chasse_bg_setting);
				break;
			case NPConstants.FROM_MAP_LIVE:
			case NPConstants.FROM_MUR_LIVE:
				view.setBackgroundResource(R.drawable.live_bg_popup);
				holder.rl_setting_button.setBackgroundResource(R.drawable.live_bg_setting);
				break;
			default:
				view.setBackgroundResource(R.drawable.bg_popup_post);
				holder.rl_setting_button.setBackgroundResource(R.drawable.bg_setting_post);
				break;
			}
			RelativeLayout editBtn = (RelativeLayout) view.findViewById(R.id.rl_editer);
			RelativeLayout deleteBtn = (RelativeLayout) view.findViewById(R.id.rl_supprimer);
			RelativeLayout signalerBtn = (RelativeLayout) view.findViewById(R.id.rl_sigaler);
			RelativeLayout blackListBtn = (RelativeLayout) view.findViewById(R.id.rl_blacklist);
			// The blacklist and report entries are hidden, and only edit and delete get click
			// handlers.
			blackListBtn.setVisibility(View.GONE);
			View.OnClickListener onClickListener = new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					// The menu is dismissed before acting, so its dismiss listener restores the
					// setting icon before the row is redrawn.
					popupWindow.dismiss();
					switch (v.getId()) {
					case R.id.rl_editer:
						cmnt.setIsEdit(true);
						adapter.notifyDataSetChanged();
						break;
					case R.id.rl_supprimer:
						AlertDialog.Builder alertDialogBuilderDeleteCommentById = new AlertDialog.Builder(context);
						alertDialogBuilderDeleteCommentById.setTitle(context.getResources().getString(R.string.app_name));
						alertDialogBuilderDeleteCommentById.setMessage(context.getString(R.string.delete_comment));
						alertDialogBuilderDeleteCommentById.setCancelable(false);

						alertDialogBuilderDeleteCommentById.setNegativeButton(context.getResources().getString(R.string.no), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog, final int arg1) {
								dialog.cancel();
							}
						});

						alertDialogBuilderDeleteCommentById.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int arg1) {
							}
						});

						android.app.AlertDialog alertDialogDeleteCommentById = alertDialogBuilderDeleteCommentById.create();
						alertDialogDeleteCommentById.show();

						break;
					default:
						break;
					}
				}
			};
			signalerBtn.setVisibility(View.GONE);
			editBtn.setOnClickListener(onClickListener);
			deleteBtn.setOnClickListener(onClickListener);
			popupWindow.setContentView(view);
			// The popup's default background is made invisible so that only the themed background
			// of the inflated view shows.
			popupWindow.getBackground().setAlpha(0);
			int width = (int) context.getResources().getDimension(R.dimen.popup_with);
			int margin = (int) context.getResources().getDimension(R.dimen.popup_margin);

			popupWindow.setWidth(width);
			popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);
			popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

				@Override
				public void onDismiss() {
					holder.rl_setting_button.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));

					switch (from) {
					case NPConstants.FROM_GROUP:
					case NPConstants.FROM_GROUP_MAP:
						holder.setting_button.setImageResource(R.drawable.group_ic_setting);
						break;
					case NPConstants.FROM_CHASSE:
					case NPConstants.FROM_CHASSE_MAP:
						holder.setting_button.setImageResource(R.drawable.chasse_ic_setting);
						break;
					case NPConstants.FROM_MAP_LIVE:
					case NPConstants.FROM_MUR_LIVE:
						holder.setting_button.setImageResource(R.drawable.live_ic_setting);
						break;
					default:
						holder.setting_button.setImageResource(R.drawable.mur_ic_action_setting_post);
						break;
					}
				}
			});
			// The drop-down normally starts at the anchor's left edge. Shifting it left by width
			// minus margin means that, for a width of 200 and a margin of 20, it spans from 180 px
			// left of the anchor to 20 px right of it.
			popupWindow.showAsDropDown(holder.setting_button, -width + margin, 0);

		}

		/**
		 * Rows are recycled through the tag ViewHolder, and the theme colours are applied only
		 * when a row is first inflated, since the screen code does not change for this dialog.
		 * Everything else is rebound on every call so that a recycled row carries no leftover
		 * state.
		 */
		@Override
		public View getView(final int position, View vi, ViewGroup parent) {
			View listView = vi;
			ViewHolder holder = null;
			if (vi == null) {

				listView = inflater.inflate(R.layout.comment_list_item, parent, false);

				holder = new ViewHolder();
				holder.user_name_tv = (TextView) listView.findViewById(R.id.username_tv);
				holder.desc_tv = (TextView) listView.findViewById(R.id.desc_tv);
				holder.total_likes_tv = (TextView) listView.findViewById(R.id.total_likes_tv);
				holder.prof_image = (ImageView) listView.findViewById(R.id.profile_image);
				holder.myProgressBar = (ProgressBar) listView.findViewById(R.id.progressBar);
				holder.comment_date = (TextView) listView.findViewById(R.id.comment_create_date);
				holder.like_image = (ImageView) listView.findViewById(R.id.like_image);
				holder.rl_setting_button = (LinearLayout) listView.findViewById(R.id.rl_setting_button);
				holder.setting_button = (ImageView) listView.findViewById(R.id.setting_button);
				holder.line = listView.findViewById(R.id.view1);
				holder.content_normal = (LinearLayout) listView.findViewById(R.id.content_normal);
				holder.content_edit = (LinearLayout) listView.findViewById(R.id.content_edit);
				holder.content_comment = (EditText) listView.findViewById(R.id.content_comment);
				holder.btn_cancel = (Button) listView.findViewById(R.id.btn_cancel);
				holder.btn_update = (Button) listView.findViewById(R.id.btn_update);
				switch (from) {
				case NPConstants.FROM_GROUP:
				case NPConstants.FROM_GROUP_MAP:
					holder.setting_button.setImageResource(R.drawable.group_ic_setting);
					holder.user_name_tv.setTextColor(ContextCompat.getColor(context, R.color.group_actionbar));
					holder.btn_update.setBackgroundColor(ContextCompat.getColor(context, R.color.group_actionbar));
					break;
				case NPConstants.FROM_CHASSE:
				case NPConstants.FROM_CHASSE_MAP:
					holder.setting_button.setImageResource(R.drawable.chasse_ic_setting);
					holder.user_name_tv.setTextColor(ContextCompat.getColor(context, R.color.chasse_actionbar));
					holder.btn_update.setBackgroundColor(ContextCompat.getColor(context, R.color.chasse_actionbar));
					break;
				case NPConstants.FROM_MAP:
					holder.user_name_tv.setTextColor(ContextCompat.getColor(context, R.color.black));
					break;
				case NPConstants.FROM_MAP_LIVE:
				case NPConstants.FROM_MUR_LIVE:
					holder.setting_button.setImageResource(R.drawable.live_ic_setting);
					holder.user_name_tv.setTextColor(ContextCompat.getColor(context, R.color.map_live_actionbar));
					holder.btn_update.setBackgroundColor(ContextCompat.getColor(context, R.color.map_live_actionbar));
					break;
				default:
					holder.setting_button.setImageResource(R.drawable.mur_ic_action_setting_post);
					holder.user_name_tv.setTextColor(ContextCompat.getColor(context, R.color.mur_actionbar_background));
					holder.btn_update.setBackgroundColor(ContextCompat.getColor(context, R.color.mur_actionbar_background));
					break;
				}
				listView.setTag(holder);
			} else {
				holder = (ViewHolder) listView.getTag();
			}

			// The per-row progress bar is always hidden here.
			holder.myProgressBar.setVisibility(View.GONE);
			try {
				final Comments cmnt = commentList.get(position);

				// The edit flag chooses which of the two containers is visible, and every rebind
				// resets them, so a recycled row never keeps another comment's mode.
				if (cmnt.isEdit()) {
					holder.content_normal.setVisibility(View.GONE);
					holder.content_edit.setVisibility(View.VISIBLE);
				} else {
					holder.content_normal.setVisibility(View.VISIBLE);
					holder.content_edit.setVisibility(View.GONE);
				}

				String firstname = cmnt.getOwnerFirstName(), lasrname = cmnt.getOwnerLastName();
				String profileImage = BaseWebService.getBaseImageUrl() + cmnt.getOwnerProfilePicture();

				holder.desc_tv.setTypeface(helevita_regular);
				holder.total_likes_tv.setTypeface(helevita_regular);
				holder.comment_date.setTypeface(helevita_regular);
				String strName = "";

				// Builds the display name: first name only gives "Ann", last name only gives "
				// Lee" with a leading space, and both give "Ann Lee". If both are empty, the name
				// view is hidden.
				if (!TextUtils.isEmpty(firstname))
					strName = firstname;
				if (!TextUtils.isEmpty(lasrname))
					strName += " " + lasrname;

				if (!TextUtils.isEmpty(strName)) {
					holder.user_name_tv.setText(strName);
					holder.user_name_tv.setVisibility(View.VISIBLE);
				} else {
					holder.user_name_tv.setVisibility(View.GONE);
				}

				if (cmnt.getContent() != null) {
					// Newlines become <br/> because Html.fromHtml would collapse raw newlines.
					// unescapeJava turns escape sequences in the stored text into characters. The
					// edit field gets the same unescaped text without any HTML rendering.
					String cont = cmnt.getContent().replaceAll("\n", "<br/>");
					holder.desc_tv.setText(Html.fromHtml(StringEscapeUtils.unescapeJava(cont)));
					holder.desc_tv.setMovementMethod(LinkMovementMethod.getInstance());

					holder.content_comment.setText(StringEscapeUtils.unescapeJava(cont));
				}

				if (!TextUtils.isEmpty(profileImage) && !profileImage.equals("null")) {

					imageLoader.displayImage(profileImage, holder.prof_image, avatarOptions);
				}

				String created = cmnt.getCreated();

				// A created value held as the text "null" is treated as missing. If parse throws,
				// the outer catch logs it and the rest of this row is left unbound.
				if (!TextUtils.isEmpty(created) && !created.equals("null")) {

					Date date = DateUtils.sdf_input.parse(created);
					String datestr = DateUtils.prettyDate(date, context);
					if (!TextUtils.isEmpty(datestr)) {
						holder.comment_date.setText(datestr);
						holder.comment_date.setVisibility(View.VISIBLE);
					} else {
						holder.comment_date.setVisibility(View.GONE);
					}
				} else {
					holder.comment_date.setVisibility(View.GONE);
				}

				// A liked comment takes the theme's like icon and colour. An unliked one uses the
				// same grey icon and colour on every screen.
				if (cmnt.isUserLike()) {

					switch (from) {
					case NPConstants.FROM_GROUP:
					case NPConstants.FROM_GROUP_MAP:
						holder.like_image.setImageResource(R.drawable.group_ic_like);
						holder.total_likes_tv.setTextColor(ContextCompat.getColor(context, R.color.group_actionbar));
						break;
					case NPConstants.FROM_CHASSE:
					case NPConstants.FROM_CHASSE_MAP:
						holder.like_image.setImageResource(R.drawable.chasse_ic_like);
						holder.total_likes_tv.setTextColor(ContextCompat.getColor(context, R.color.chasse_actionbar));
						break;
					case NPConstants.FROM_MAP_LIVE:
					case NPConstants.FROM_MUR_LIVE:
						holder.like_image.setImageResource(R.drawable.live_ic_like);
						holder.total_likes_tv.setTextColor(ContextCompat.getColor(context, R.color.map_live_actionbar));
						break;
					default:
						holder.like_image.setImageResource(R.drawable.mur_ic_post_like);
						holder.total_likes_tv.setTextColor(ContextCompat.getColor(context, R.color.mur_actionbar_background));
						break;
					}

				} else {
					holder.like_image.setImageResource(R.drawable.mur_ic_post_unlike);
					holder.total_likes_tv.setTextColor(ContextCompat.getColor(context, R.color.mur_gray_white));

				}
				holder.total_likes_tv.setText(Integer.toString(cmnt.getLikesCount()) + " " + context.getString(R.string.like));

				holder.total_likes_tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				});

				// The divider is hidden under the last row only.
				if (position == commentList.size() - 1) {
					holder.line.setVisibility(View.GONE);
				} else {
					holder.line.setVisibility(View.VISIBLE);
				}

				// Copied into a final local so the anonymous listener can pass it to
				// displayPopupComment.
				final ViewHolder tempHolder = holder;
				holder.rl_setting_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						displayPopupComment(tempHolder, cmnt);
					}
				});

				holder.btn_cancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Cancelling clears the flag and rebinds the rows, which brings back the
						// normal content.
						cmnt.setIsEdit(false);
						adapter.notifyDataSetChanged();
					}
				});
				holder.btn_update.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

					}
				});
			} catch (Exception e) {
				Logger.e(SignalCommentDialog.class.getName(), "Exception", e);
			}

			return listView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Caches each row's view lookups so recycled rows skip repeated findViewById calls.
		 */
		class ViewHolder {

			TextView user_name_tv, desc_tv, total_likes_tv, comment_date;

			ImageView prof_image, like_image, setting_button;

			ProgressBar myProgressBar;

			LinearLayout content_normal, content_edit;

			LinearLayout rl_setting_button;

			Button btn_cancel, btn_update;

			EditText content_comment;

			View line;

		}
	}
}
