/*
 * Shows a contact's photos full screen in a ViewPager, with age and school text, for a contact
 * passed in the starting intent. With no photos it fetches the profile and renders when it
 * arrives. Otherwise it renders at once and, for a talk on wifi, may refresh in the background.
 * fetchProfile replaces the shared contact field, and PhotoPageAdapter reads that field on every
 * call, so a refresh changes the pages without rebuilding the adapter. Optional like and pass
 * buttons end the screen with a result for the caller.
 */
package com.bravovex.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bravovex.R;
import com.bravovex.common.util.CommonUtil;
import com.bravovex.common.util.ImageUtil;
import com.bravovex.model.Contact;
import com.bravovex.model.ContactBase;
import com.bravovex.model.Model;
import com.bravovex.model.User;
import com.bravovex.net.Api;
import com.bravovex.net.ApiHandler;
import com.bravovex.net.response.ApiResponse;
import com.bravovex.ui.base.image.SmartImageTask;
import com.bravovex.ui.base.image.TouchImageView;
import com.google.gson.JsonSyntaxException;
import com.ywqc.libview.CirclePageIndicator;

import org.apache.http.Header;

public class SingleProfileUI extends CommonUI {

	protected static final String TAG = "ProfileUI";
	private CirclePageIndicator indicator;
	private int screenWidth;
	private int screenHight;
	private ViewPager viewPager;
	private int pictureHeight;
	private ContactBase contact;
	private TextView textviewAge;
	private TextView textviewSchool;
	private boolean showAction;
	private View spinner;
	/**
	 * Profile id sent to getProfile; it is 0 when the intent has no talkId extra.
	 */
	private int talkId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_single_profile);

		viewPager=(ViewPager) findViewById(R.id.profile_image_pager);
		indicator=(CirclePageIndicator) findViewById(R.id.indicator);
		spinner=findViewById(R.id.spinner);

		WindowManager manager = this.getWindowManager();
		Display  display = manager.getDefaultDisplay();
		DisplayMetrics outMetrics = new DisplayMetrics();
		display.getMetrics(outMetrics);
		int width = outMetrics.widthPixels;
		int height = outMetrics.heightPixels;
		screenWidth=width;
		screenHight=height;

		// The pager and the photo frame both take the full display height in pixels, so a
		// 1080x1920 screen gives 1920.
		pictureHeight=screenHight;
		viewPager.getLayoutParams().height=pictureHeight;

		findViewById(R.id.photo_frame).getLayoutParams().height=screenHight;

		Intent intent = getIntent();

		contact = intent.getParcelableExtra("contact");
		talkId = intent.getIntExtra("talkId", 0);
		// finish() only schedules closing; the else chain keeps the rest of the setup from
		// running.
		if(contact==null){
			finish();
		}else if (contact.pictures==null||contact.pictures.size()==0){
			// With no pictures, the screen waits for the fetched profile and renders it when the
			// spinner finishes.
			fetchProfile(true);
		} else {
			// Refresh the profile of a talk in the background on wifi, unless it is the current user
			if(talkId > 0 && CommonUtil.networkIsWifi(this) && contact instanceof Contact) {
				User user = User.current();
				if(user != null && user.id != ((Contact)contact).id) {
					// A background refresh replaces and stores the contact and updates the page
					// count, but does not re-render the screen.
					fetchProfile(false);
				}
			}
			// The passed-in contact is drawn now; a background fetch started above can only change
			// the pager afterwards.
			renderData(contact);
			// The buttons stay hidden unless the caller sets showAction to true.
			showAction = intent.getBooleanExtra("showAction", false);
			if(showAction){
				Button likeButton =(Button)findViewById(R.id.title_like);
				likeButton.setVisibility(View.VISIBLE);
				likeButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The caller receives RESULT_OK with a "like" extra of true; the pass
						// button below does the same with "pass".
						Intent intent = new Intent();
						intent.putExtra("like", true);
						setResult(RESULT_OK, intent);
						finish();
					}
				});

				Button passButton  =(Button)findViewById(R.id.title_pass);
				passButton.setVisibility(View.VISIBLE);
				passButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.putExtra("pass", true);
						setResult(RESULT_OK, intent);
						finish();
					}
				});
			}
		}

	}

	/**
	 * render decides both whether the spinner is shown and whether a successful result redraws the
	 * whole screen.
	 */
	private void fetchProfile(final boolean render){
		Api api = Api.get();
		if(render)spinner.setVisibility(View.VISIBLE);
		api.getProfile(talkId, new ApiHandler() {

			@Override
			public void onSuccess(ApiResponse resp) {
				String userJSON = resp.getResultString("user");
				// A missing or empty "user" value leaves the contact unchanged and shows no error.
				if(!TextUtils.isEmpty(userJSON)) {
					try {
						Contact c = Model.gson().fromJson(userJSON, Contact.class);
						if(c != null) {
							// The parsed contact is stored before it replaces the field, so the
							// adapter sees the new picture list.
							c.insert();
							contact = c;
							if(render) renderData(contact);
							else if(viewPager.getAdapter() != null) viewPager.getAdapter().notifyDataSetChanged();
						}
					} catch (JsonSyntaxException e) {
						// Malformed JSON leaves the old contact in place and shows the server
						// error toast.
						onServerError();
					}
				}
			}

			@Override
			public void onError(ApiResponse resp) {
				onServerError();
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// A null body is logged as an empty string.
				Log.e(TAG, responseBody == null ? "" : new String(responseBody));
				onServerError();
			}

			@Override
			public void onNetworkFailre() {
				Toast.makeText(SingleProfileUI.this, R.string.network_error, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onComplete() {
				// The spinner is hidden here rather than in each outcome callback.
				spinner.setVisibility(View.GONE);
			}
		});
	}

	protected void onServerError() {
		Toast.makeText(SingleProfileUI.this, getString(R.string.server_error), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Age and school are written only when non-empty; otherwise their views keep the layout text.
	 */
	private void renderData(ContactBase contact){

		if(!TextUtils.isEmpty(contact.name) || TextUtils.isEmpty(contact.school)) {
		}

		if(!TextUtils.isEmpty(contact.age)) {
			textviewAge = (TextView)findViewById(R.id.textview_age);
			// The age unit string is appended directly after the value.
			textviewAge.setText(contact.age + getString(R.string.age_unit));
		}

		if(!TextUtils.isEmpty(contact.school)) {
			textviewSchool = (TextView)findViewById(R.id.textview_school);
			textviewSchool.setText(contact.school);
		}
		// renderPictures reads the contact field, not this parameter; both callers pass that
		// field, so they agree.
		renderPictures();

	}

	private void renderPictures(){
		// The adapter is set even for an empty list; the indicator is attached only when there is
		// more than one picture.
		if(contact.pictures != null){
			viewPager.setAdapter(new PhotoPageAdapter());
			if(contact.pictures.size()>1)
				indicator.setViewPager(viewPager);
		}
	}
	/**
	 * Builds each photo page from the outer contact field, so notifyDataSetChanged after a refresh
	 * picks up the new list.
	 */
	public class PhotoPageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// A missing contact or picture list gives zero pages.
			return contact != null && contact.pictures != null ? contact.pictures.size() : 0;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Each page inflates its own image view, spinner and tip, and requests the image URL
			// sized by ImageUtil.dimension for the screen width.
			final ContactBase.Picture pic = contact.pictures.get(position);
			View view = LayoutInflater.from(SingleProfileUI.this).inflate(
					R.layout.view_web_image, null);
			final TouchImageView imageView = (TouchImageView)view.findViewById(R.id.image);
			if(contact instanceof Contact) {
				// A Contact's id becomes the image's cache prefix; nothing here sets one for other
				// ContactBase types.
				imageView.setCachePreifx(String.valueOf(((Contact) contact).id));
			}
			imageView.setMaxZoom(4f);
			final View spinner = view.findViewById(R.id.spinner);
			final TextView tipView = (TextView)view.findViewById(R.id.tip);
			imageView.setImageUrl(ImageUtil.dimension(pic.url, screenWidth), new SmartImageTask.OnCompleteListener() {

				@Override
				public void onComplete(Bitmap bitmap) {
					spinner.setVisibility(View.GONE);
					// A null bitmap means loading failed, so the tip is shown and stays as the
					// retry control.
					if(bitmap == null) {
						tipView.setVisibility(View.VISIBLE);
					} else {
						imageView.setVisibility(View.VISIBLE);
					}

				}
			});

			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping the photo closes the screen.
					finish();
				}
			});

			// Tapping the tip retries loading the image
			tipView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					spinner.setVisibility(View.VISIBLE);
					imageView.setImageUrl(ImageUtil.dimension(pic.url, screenWidth), new SmartImageTask.OnCompleteListener() {

						@Override
						public void onComplete(Bitmap bitmap) {
							spinner.setVisibility(View.GONE);
							if(bitmap == null) {
								tipView.setVisibility(View.VISIBLE);
							} else {
								imageView.setVisibility(View.VISIBLE);
							}
						}
					});
					// The tip is hidden once a retry starts; the callback shows it again if that
					// load also fails.
					v.setVisibility(View.GONE);

				}
			});

			((ViewPager) container).addView(view,0);
			// The page view is its own key, matched by identity in isViewFromObject.
			return view;
		}

	}
		
}
