/*
 * BannerManager runs as a single background thread that wakes about once a second and places ad
 * banners over whichever activity last called setCurrentActivity. The banner type given there maps
 * to a section key. The loop fetches that section's BannerPolicy from QualazaApi and rotates
 * through its banners, counting passes hidden against the policy refresh and passes shown against
 * each banner's display time. A displayStartup request takes priority: the loop fetches the
 * "startup" policy and shows its first banner on the main activity, either as an AdMob
 * interstitial or as a full-window overlay. The loop reaches views only by posting Runnables to an
 * activity's UI thread, and it shares its flags and fields with callers on that thread.
 */
package com.qualaza.pronosoftconcours.banners;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.qualaza.pronosoftconcours.R;
import com.qualaza.pronosoftconcours.data.QualazaApi;
import com.qualaza.pronosoftconcours.util.AnimationAdapter;
import com.qualaza.pronosoftconcours.util.ContextHelper;
import com.qualaza.pronosoftconcours.util.HandlePostHttp;
import com.qualaza.pronosoftconcours.util.ImageHelper;
import com.qualaza.pronosoftconcours.util.QualazaTracker;

import java.util.Random;

/**
 * Extends Thread so the singleton is itself the polling loop, and getInstance starts it the first
 * time the singleton is created.
 */
public class BannerManager extends Thread {

	/**
	 * Created lazily by getInstance; one object holds all banner state and also runs the loop.
	 */
	private static BannerManager instance = null;

	/**
	 * Set by displayStartup on a caller's thread and cleared by the run loop once it has handled
	 * the request.
	 */
	private boolean displayStartup = false;
	/**
	 * True from the pass that posts a startup banner until a close click, an interstitial callback
	 * or the display-time countdown hides it; while true, displayStartup requests are ignored.
	 */
	private boolean startupShowing = false;

	private Activity mainActivity = null;

	private Activity currentActivity;
	/**
	 * The inflated banner_view container added to the content view, kept so doHideBanner can fade
	 * it out and remove it.
	 */
	private View currentBannerView;

	/**
	 * run maps these to the section keys "lf", "ps", "bookmakers", "poker" and "pmu"; NONE idles
	 * the normal loop.
	 */
	public static enum BannerType {LOTOFOOT, PARIONSSPORT, BOOKMAKERS, POKER, TURF, NONE};
	private BannerType currentType = BannerType.NONE;
	/**
	 * Holds the last type other than NONE; run compares it with currentType to choose between
	 * restarting the rotation at 0 and resuming at previousIndex.
	 */
	private BannerType previousType = currentType;

	/**
	 * Policy being rotated; it is set to null whenever the activity changes, which makes run fetch
	 * a fresh one.
	 */
	private BannerPolicy currentPolicy = null;

	/**
	 * Index of the last banner shown, used to resume the rotation when the type has not changed.
	 */
	private int previousIndex;
	/**
	 * Click target shared between the image click handler, its background task and touchAd.
	 */
	private String link;

	/**
	 * The short and long screen sides, measured once in setCurrentActivity; while screenWidth is
	 * 0, run fetches no section policy.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;

	/**
	 * Full-window startup overlay added to the main activity's decor view; null when none is
	 * attached.
	 */
	private View startupContainer;

	private String lastValidActivityName;

	private static final String BANNER_ID = "ca-app-pub-0000000000000000/0000000000";

	private static final String STARTUP_ID = "ca-app-pub-0000000000000000/1111111111";
	
	// PRIVATE CONSTRUCTOR (SINGLETON)
	private BannerManager() { }

	
	// GETTER INSTANCE
	public static synchronized BannerManager getInstance() {
		
		// getInstance is synchronized so that concurrent first calls cannot create and start two
		// loops.
		if(instance == null) {
			instance = new BannerManager();
			instance.start();
		}
		
		return instance;
	}

	// DISPLAY STARTUP BANNER
	public void displayStartup(Activity mainActivity) {
		// Only records the request; the loop thread picks it up within about a second and does the
		// fetch and display. If a startup banner is already showing, the call is dropped together
		// with its activity.
		if(!startupShowing) {
			this.mainActivity = mainActivity;
			displayStartup = true;
		}

	}

	// HIDE A STARTUP BANNER
	private void doHideStartupBanner() {

		if(startupContainer != null && startupContainer.isShown()) {
			ViewGroup vg = (ViewGroup) mainActivity.getWindow().getDecorView();
			vg.removeView(startupContainer);
			startupContainer = null;
		}

		// Clearing the policy makes the loop fetch the section policy again instead of keeping the
		// startup one.
		currentPolicy = null;
		startupShowing = false;
	}


	// DO DISPLAY STARTUP
	public void doDisplayStartupBanner(final Banner banner) {
		if(banner.getType() == Banner.AdType.ADMOB) {

			final InterstitialAd interstitial = new InterstitialAd(mainActivity);
			interstitial.setAdUnitId(STARTUP_ID);


			// Create ad request.
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

			AdRequest adRequest = adRequestBuilder.build();

			// The interstitial is shown as soon as it loads, and closing it or a load failure ends
			// the startup state; run does not count display time for AdMob, so these callbacks are
			// the only way an AdMob startup ends.
			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					interstitial.show();
				}

				@Override
				public void onAdClosed() {
					doHideStartupBanner();

				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					doHideStartupBanner();
				}

				@Override
				public void onAdLeftApplication() {
				}

				@Override
				public void onAdOpened() {
				}
			});
			interstitial.loadAd(adRequest);
			
		}
		else {
			
			LayoutInflater li = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			startupContainer = li.inflate(R.layout.banner_startup_view, null);
			RelativeLayout bannerContainer = (RelativeLayout)startupContainer.findViewById(R.id.banner_container);


			View bannerView = getBannerView(banner,mainActivity);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT,1);

			// Image banners keep their own size, while HTML banners get a height scaled to the
			// screen width; for example a 320x50 banner on a 1080-wide screen gets 50*1080/320 =
			// 168 px, by integer division.
			if(banner.getType() == Banner.AdType.BANNER) {
				bannerContainer.addView(bannerView, params);
			}
			else if(banner.getType() == Banner.AdType.HTML) {
				params.height = banner.getHeight() * screenWidth / banner.getWidth();
				bannerContainer.addView(bannerView, params);
			}

			ViewGroup vg = (ViewGroup) mainActivity.getWindow().getDecorView();

			// Added to the decor view rather than the content view, so the overlay covers the
			// whole window.
			vg.addView(startupContainer);

			AlphaAnimation animation = new AlphaAnimation(0.0f,1.0f);
			animation.setDuration(300);
			startupContainer.startAnimation(animation);

			final ImageView btnClose = (ImageView)startupContainer.findViewById(R.id.btn_close);

			// Raised above the banner that was just added to the container, so the close button
			// stays clickable.
			btnClose.bringToFront();
			btnClose.setVisibility(View.VISIBLE);
			btnClose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doHideStartupBanner();
				}
			});
		}
	}


	// SET CURRENT ACTIVITY
	public void setCurrentActivity(Activity activity, BannerType newType) {
			// Hides with the outgoing activity, because the banner view lives in that activity's
			// content view.
			doHideBanner(currentActivity);
			currentPolicy = null;
			currentActivity = activity;
			// NONE never overwrites previousType, so passing through a screen without banners and
			// returning to the same type resumes the rotation.
			if(currentType != null && currentType != BannerType.NONE)
				previousType = currentType;

			currentType = newType;

			// Measured only once; min and max make the values independent of orientation, so
			// 1920x1080 in landscape gives width 1080 and height 1920.
			if(screenWidth == 0 && activity != null) {
				Point tabSize = ContextHelper.getScreenSize(activity);
				screenWidth = Math.min(tabSize.y, tabSize.x);
				screenHeight = Math.max(tabSize.y, tabSize.x);
			}
	}

	// GET CURRENT BANNER TYPE
	public BannerType getType() {
		return currentType;
	}


	// GET BANNER CONTAINER FROM "banner_view.xml"
	private View getBannerContainer(Banner banner, Activity activity) {
		View result = null;

		if(activity != null) {
			LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			result = li.inflate(R.layout.banner_view, null);
		}

		return result;
	}

	// GET BANNER VIEW
	private View getBannerView(final Banner banner, final Activity activity) {

		// Logs a display event for every banner view built, startup banners included.
		QualazaTracker.getInstance().trackEvent(activity, "pub", "pub_display", banner.getGaEvent());
		
		View bannerView = null;

		// ADMOB BANNER
		if(banner.getType() == Banner.AdType.ADMOB) {

			System.out.println("AD: ADMOB");

			// Create an ad.
			final AdView adView = new AdView(activity);
			AdSize adSize = AdSize.SMART_BANNER;
			
			adView.setAdSize(adSize);
			adView.setAdUnitId(BANNER_ID);

			// Create ad request.
			AdRequest.Builder adRequestBuilder = new AdRequest.Builder();

			AdRequest adRequest = adRequestBuilder.build();

			adView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					adView.setVisibility(View.VISIBLE);
					AlphaAnimation animation = new AlphaAnimation(0.0f,1.0f);
					animation.setDuration(300);

					adView.startAnimation(animation);

					System.out.println("AdMob loaded");
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					System.out.println("AdMob failed to load: " + errorCode);
				}

				@Override
				public void onAdLeftApplication() {
				}

				@Override
				public void onAdOpened() {
				}

				@Override
				public void onAdClosed() {
				}
			});

			// Stays invisible, still taking its space, until onAdLoaded fades it in; after a
			// failed load it remains invisible.
			adView.setVisibility(View.INVISIBLE);

			// Start loading the ad.
			adView.loadAd(adRequest);

			bannerView = adView;
		}
		// CLASSIC BANNER
		else if(banner.getType() == Banner.AdType.BANNER)  {

			// The impression pixel is sent on its own thread because this method runs on the UI
			// thread, where Android forbids network calls; any failure is ignored.
			Thread t = new Thread() {
				public void run() {
					try {
						HandlePostHttp.sendHttp(banner.getPixelUrl());
					}
					catch(Exception ex) { }
				}
			};
			t.start();
			
			System.out.println("AD: BANNER");
			ImageView bannerImage = new ImageView(activity);
			bannerImage.setImageBitmap(banner.getImage());

			bannerImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					link = banner.getLinkUrl();

					Log.d("ISREWRITELINK", ""+banner.isRewriteLink());
					// nextInt(1000000)+1 puts a number from 1 to 1000000 in place of [RANDOM]. The
					// advertising ID is read in an AsyncTask because getAdvertisingIdInfo must not
					// run on the main thread, and onPostExecute then fills in [ADVERTISINGID] on
					// the UI thread before calling touchAd.
					if(banner.isRewriteLink()) {
						int rand = new Random().nextInt(1000000)+1;
						link = link.replace("[RANDOM]", String.valueOf(rand));

						AsyncTask<Void,Void,String> advertisingIdTask = new AsyncTask<Void, Void, String>() {



							@Override
							protected String doInBackground(Void... params) {

								AdvertisingIdClient.Info adInfo = null;

								try {
									adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
								} catch (Exception e) {
									e.printStackTrace();
								}

								// As for the HTML banner, an advertising ID that cannot be read
								// replaces the placeholder by an empty string.
								String advertisingId = "";

								try {
									advertisingId = adInfo.getId();
								} catch (NullPointerException e) {
									e.printStackTrace();
								}
								return advertisingId;
							}

							@Override
							protected void onPostExecute(String s) {
								Log.d("ADVERTID",""+s);

								link = link.replace("[ADVERTISINGID]",s);
								touchAd(activity,banner);
							}
						};
						advertisingIdTask.execute();
					}
					else {
						touchAd(activity,banner);
					}
				}
			});

			bannerView = bannerImage;
		}
		// HTML BANNER
		else if(banner.getType() == Banner.AdType.HTML) {
			final WebView adView = new WebView(activity);

			System.out.println("AD: HTML");
			// The WebView first loads the banner's link URL; every later navigation inside it is
			// caught by the client below.
			adView.loadUrl(banner.getLinkUrl());
			adView.setPadding(0,0,0,0);

			adView.setWebViewClient(new WebViewClient() {
				// Returning true keeps the WebView from loading the new URL; instead, the click is
				// tracked, [ADVERTISINGID] is filled in, and the URL is opened in an external
				// browser.
				public boolean shouldOverrideUrlLoading(WebView view, final String urlNewString) {

					AsyncTask<Void,Void,String> advertisingIdTask = new AsyncTask<Void, Void, String>() {

						String url = urlNewString;

						@Override
						protected String doInBackground(Void... params) {

							QualazaTracker.getInstance().trackEvent(activity, "pub", "pub_clic", banner.getGaEvent());

							AdvertisingIdClient.Info adInfo = null;

							try {
								adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity);
							} catch (Exception e) {
								e.printStackTrace();
							}

							String advertisingId = "";

							try {
								advertisingId = adInfo.getId();
							} catch (NullPointerException e) {
								e.printStackTrace();
							}

							return advertisingId;
						}

						@Override
						protected void onPostExecute(String s) {
							url = url.replace("[ADVERTISINGID]", s);
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							activity.startActivity(browserIntent);
						}
					};
					advertisingIdTask.execute();

					return true;
				}
			});

			bannerView = adView;
		}

		return bannerView;
	}

	// TOUCH A BANNER
	private void touchAd(Activity activity,Banner banner) {

		QualazaTracker.getInstance().trackEvent(activity, "pub", "pub_clic", banner.getGaEvent());

		// A null or empty link still records the click but opens nothing.
		if(link != null && !link.equals("")) {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			currentActivity.startActivity(browserIntent);
		}
	}


	// DO SHOW NORMAL BANNER
	private void doShowBanner(Activity activity, Banner banner  ) {
		if(activity != null) {

			// Attached to the content frame, so the banner sits below the action bar, unlike the
			// startup overlay.
			ViewGroup vg = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);

			currentBannerView = getBannerContainer(banner, activity);

			RelativeLayout container = (RelativeLayout)currentBannerView.findViewById(R.id.banner_container);

			View bannerView = getBannerView(banner, activity);
			// The black background fills any width the banner content does not cover.
			bannerView.setBackgroundColor(Color.BLACK);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);

			if(banner.getType() == Banner.AdType.ADMOB) {
				container.addView(bannerView, params);
			}
			else if(banner.getType() == Banner.AdType.BANNER) {
				container.addView(bannerView, params);
			}
			else if(banner.getType() == Banner.AdType.HTML) {
				// Same width-based height scaling as the startup overlay, for example 320x50 at
				// width 1080 gives 168 px.
				params.height = banner.getHeight() * screenWidth / banner.getWidth();
				container.addView(bannerView, params);
			}

			vg.addView(currentBannerView);

			AlphaAnimation animation = new AlphaAnimation(0.0f,1.0f);
			animation.setDuration(300);
			currentBannerView.startAnimation(animation);
		}
	}

	// DO HIDE BANNER
	private void doHideBanner(Activity activity) {

		if(currentBannerView != null && activity != null) {

			// Captured locally so that, if a new banner replaces currentBannerView during the
			// fade, the end callback still removes only this old view.
			final View bannerView = currentBannerView;
			// The banner is attached to the content view (see doShowBanner)
			final ViewGroup vg = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);

			AlphaAnimation animation = new AlphaAnimation(1.0f,0.0f);
			animation.setDuration(300);

			animation.setAnimationListener(new AnimationAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// The view is removed only when the 300 ms fade-out ends.
					vg.removeView(bannerView);
				}
			});

			currentBannerView.startAnimation(animation);
		}
	}

	// SHOW BANNER
	private void showBanner(final Activity activity, final Banner banner) {
		// The loop thread cannot touch views, so the work is posted to the activity's UI thread.
		if(activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					doShowBanner(activity, banner);
				}
			});
		}
	}

	// HIDE BANNER
	private void hideBanner(final Activity activity) {

		if(activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					doHideBanner(activity);
				}
			});
		}
	}

	// HIDE STARTUP
	private void hideStartupBanner(final Activity activity) {
		if(activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					doHideStartupBanner();
				}
			});
		}
	}

	// DISPLAY STARTUP
	private void displayStartupBanner(final Banner banner) {
		if(mainActivity != null) {
			mainActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					doDisplayStartupBanner(banner);
				}
			});
		}
	}
	
	// CHECK PUSH
	private void checkPush(final Activity activity) {
		
		if(activity != null) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}
	
	// LOAD BANNER IMAGE
	private boolean loadBannerImage(Banner b) {

		// Returns true for null or non-image banners, so only BANNER images can fail. The bitmap
		// download runs on the calling loop thread.
		boolean result = true;

		if(b != null && b.getType() == Banner.AdType.BANNER) {

			String imageUrl = b.getImageUrl();

			try {
				Bitmap bitmap = ImageHelper.loadBitmap(imageUrl,currentActivity);

				if(bitmap != null) {
					float w = bitmap.getWidth();
					float h = bitmap.getHeight();

					if(w != screenWidth) {
						float ratio = 1;
						bitmap = Bitmap.createScaledBitmap(bitmap,(int)(w*ratio),(int)(h*ratio),false);
					}
				}
				else {
					result = false;
				}

				// The image is set even when it is null, replacing any bitmap loaded earlier.
				b.setImage(bitmap);

			} catch (Exception ex) {
				result = false;
				ex.printStackTrace();
			}
		}
		return result;
	}	
	
	// BANNER THREAD LOOP
	@Override
	public void run() {
		// These counters count loop passes of about one second each.
		int totalHidden = 0;
		int totalShown = 0;
		boolean showing = false;
		int index = 0;
		String previousSection = "";
		Banner b = null;
		// The first pass sleeps only 10 ms; later passes sleep 1000 ms.
		int sleeptime = 10;
		
		while(true)  {

			checkPush(currentActivity);
			
			try {
				Thread.sleep(sleeptime);
				sleeptime = 1000;

				// If Play services are unavailable on the current activity, the pass only logs and
				// does nothing else; with no activity the check is skipped.
				if(currentActivity != null && GooglePlayServicesUtil.isGooglePlayServicesAvailable(currentActivity) != ConnectionResult.SUCCESS) {

					System.out.println("no GooglePlayService available");
				}
				else {


					// Idles while there is no banner section and no startup work.
					if((currentType == null || currentType == BannerType.NONE) && !displayStartup && !startupShowing) {
						continue;
					}

					// A null currentType falls back to the "lf" section.
					String section = "lf";

					if(currentType != null) {
						switch(currentType) {
							case LOTOFOOT:
								section = "lf";
								break;
							case PARIONSSPORT:
								section = "ps";
								break;
							case BOOKMAKERS:
								section = "bookmakers";
								break;
							case TURF:
								section = "pmu";
								break;
							case POKER:
								section = "poker";
								break;
							default:
								section = "none";
								break;
						}
					}

					// Startup handling comes first: any normal banner is hidden and the rotation
					// counters are reset.
					if(displayStartup) {

						// Hide Banner if activited
						if(currentActivity != null && b != null) {
							showing = false;
							totalHidden = 0;
							totalShown = 0;
							hideBanner(currentActivity);
						}

						// Get Banner from Qualaza Ads
						currentPolicy = QualazaApi.getAds(screenWidth, screenHeight, null, mainActivity).get("startup");
						// Only the first banner of the startup policy is used, and it is posted
						// even if loadBannerImage fails.
						if (currentPolicy != null && currentPolicy.getBanners().size() > 0) {
							b = currentPolicy.getBanners().get(0);
							loadBannerImage(b);
							displayStartupBanner(b);
							startupShowing = true;

							totalHidden = 0;
							totalShown = 0;
						}
						else {
							// Without a startup banner the normal loop fetches its section policy.
							currentPolicy = null;
						}

						displayStartup = false;
					}
					else if(startupShowing) {

						// Counts passes for a non-AdMob startup banner; with a display time of 5
						// it is hidden on the 6th pass, when totalShown reaches 6.
						if (b.getType() != Banner.AdType.ADMOB) {
							totalShown++;

							if (totalShown > b.getDisplayTime()) {
								hideStartupBanner(currentActivity);
								startupShowing = false;
								totalHidden = 0;
								totalShown = 0;
							}

						}

					}
					// Normal banner process
					else {
						// Fetches a policy when the section changes or the policy was cleared, but
						// only once the screen has been measured.
						if (!section.equals(previousSection) || currentPolicy == null) {
							if (screenWidth > 0) {
								previousSection = section;
								Log.d("SECTION", section);

								currentPolicy = QualazaApi.getAds(screenWidth, screenHeight, null, mainActivity).get(section);

								totalShown = 0;
								showing = false;

								// The fetch pass does not count. With refresh 30 and a new type,
								// totalHidden starts at 28 and the first banner appears on the
								// third pass after it, at 31 > 30, starting at index 0. With the
								// same type it starts at 31, so the next pass shows the banner at
								// previousIndex right away.
								if (previousType != currentType) {
									totalHidden = currentPolicy != null ? currentPolicy.getRefresh() - 2 : 0;
									index = 0;
								} else {
									totalHidden = currentPolicy != null ? currentPolicy.getRefresh() + 1 : 0;
									index = previousIndex;
								}

								// Returns to the first banner if the new policy holds fewer
								// banners than the saved index.
								if (index > 0 && currentPolicy != null && index >= currentPolicy.getBanners().size()) {
									index = 0;
								}
							}
						} else {
							if (showing) {
								totalShown++;

								// A display time of 0 or less keeps the banner up until the
								// section or policy changes.
								if (currentActivity != null && currentPolicy != null && b != null && b.getDisplayTime() > 0 && totalShown > b.getDisplayTime()) {
									showing = false;
									totalHidden = 0;
									totalShown = 0;
									hideBanner(currentActivity);
								}
							} else {
								totalHidden++;

								if (currentActivity != null && currentPolicy != null && currentPolicy.getBanners() != null && currentPolicy.getBanners().size() > 0 && totalHidden > currentPolicy.getRefresh()) {
									b = currentPolicy.getBanners().get(index);

									// If an image banner fails to load, it is skipped: the
									// counters still reset and the index still advances, so the
									// next banner is tried after another refresh period.
									if (b.getType() == Banner.AdType.BANNER) {
										if (loadBannerImage(b)) {
											showBanner(currentActivity, b);
											showing = true;
										}
									} else {
										showBanner(currentActivity, b);
										showing = true;
									}
									totalHidden = 0;
									totalShown = 0;
									previousIndex = index;
									index++;
									// Wraps so the rotation cycles through the policy's banners in
									// order.
									if (index >= currentPolicy.getBanners().size())
										index = 0;
								}
							}
						}
					}
				}
			} catch(Exception e) {
				// Any exception in a pass is printed and the loop goes on; the thread never leaves
				// this loop.
				e.printStackTrace();
			}
		}
	}
}
