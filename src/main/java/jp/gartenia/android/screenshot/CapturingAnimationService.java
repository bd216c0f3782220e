/*
 * Shows a short capture animation in a full-screen overlay that ignores touches, then restarts the
 * capture button. showCaptureAnimation sets up the overlay once, takes the captured bitmap from
 * AnalyticsApplication, and posts the landing (40 ms), dim (140 ms) and close (900 ms) steps, plus
 * the confirmation service at 1160 ms. A Timer then polls every 50 ms until capture_hozon_kanryou
 * is true and CaptureButtonService has stopped. At that point it starts CaptureLinkService (when
 * preview is on) and CaptureButtonService, clears a flag and stops the service. With
 * capture_animation off, no overlay is shown and the same polling starts after 10 ms. onDestroy
 * removes the overlay and cancels the timer.
 */
package jp.gartenia.android.screenshot;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.app.NotificationCompat;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;

import java.util.Timer;
import java.util.TimerTask;

import jp.gartenia.android.screenshot_trial.R;

public class CapturingAnimationService extends Service {

	/**
	 * The same ID is used for the channel creation and for the builder, so the notification lands
	 * in that min-importance channel.
	 */
	String channelId = "my_channel_id_0111111";/*通知チャンネルID*/
	/**
	 * Runs on its own background thread; it is cancelled either by its own task once the restart
	 * is done or by onDestroy.
	 */
	Timer timer;
	Intent notifiIntent;/*通知インテント*/
	private SharedPreferences prefs = null;
	AnalyticsApplication application;
	/**
	 * Its width-to-height ratio drives the preview scaling in playLandingAnimation.
	 */
	Bitmap screenshot;
	NotificationCompat.Builder notificationBuilder;
	NotificationManager notificationManager;
	/**
	 * rootLayout holds the preview and gets the landing and zoom-out animations, fadeLayout gives
	 * the white flash, and dimLayout darkens the screen behind.
	 */
	RelativeLayout rootLayout;
	RelativeLayout fadeLayout;
	RelativeLayout dimLayout;
	ImageView previewImage;

	/**
	 * Reads the current resources configuration rather than newConfig; the result only affects
	 * later runs of playLandingAnimation.
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		try {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				portrait = false;
			} else {
				portrait = true;
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * ランディングアニメーションを再生する
	 */
	private void playLandingAnimation() {
		// Portrait keeps the view's width and stretches the height to the bitmap's ratio. Example:
		// view 1080×2000 and bitmap 1080×1620 give scaledHeight 1080*1620/1080 = 1620 and scaleY
		// 1620/2000 = 0.81. If screenshot is null, the exception is caught and the preview stays
		// invisible.
		if (portrait) {
			try {
				//縦の時 画像の大きさを計算して、プレビューを小さくする
				final float canvasWidth = previewImage.getWidth();
				float scaledWidth = 0;
				scaledWidth = canvasWidth;
				scaledHeight = scaledWidth * screenshot.getHeight() / screenshot.getWidth();
				scaleY = scaledHeight / previewImage.getHeight();
				previewImage.setScaleY(scaleY);
				previewImage.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
		// Landscape mirrors the portrait case: it keeps the view's height and sets scaleX from the
		// bitmap's ratio. The local scaledHeight shadows the field here, so only scaledWidth and
		// scaleX are stored on fields.
		if (portrait == false) {
			try {
				//横の時　画像の大きさを計算して、プレビューを小さくする
				final float canvasHeight = previewImage.getHeight();
				float scaledHeight = 0;
				scaledHeight = canvasHeight;
				scaledWidth = scaledHeight * screenshot.getWidth() / screenshot.getHeight();
				scaleX = scaledWidth / previewImage.getWidth();
				previewImage.setScaleX(scaleX);
				previewImage.setVisibility(View.VISIBLE);
			} catch (Exception e) {
				e.getStackTrace();
			}
		}
		try {
			// 0x66 alpha is about 40% white, shown as a 100 ms flash; the preview then drops in
			// with a 500 ms Landing animation.
			fadeLayout.setBackgroundColor(Color.parseColor("#66FFFFFF"));
			YoYo.with(Techniques.FadeOut).duration(100).playOn(fadeLayout);

			rootLayout.setVisibility(View.VISIBLE);
			YoYo.with(Techniques.Landing).duration(500).playOn(rootLayout);
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * 背景を暗くする
	 */
	private void dimBackground() {
		try {
			// 0xB4 alpha is about 71% black, applied at once with no animation.
			dimLayout.setBackgroundColor(Color.parseColor("#B4000000"));
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * フェードアニメーションを再生する
	 */
	private void playCloseAnimation() {
		try {
			// Posted at 900 ms, so these 300 ms animations end around 1200 ms, before the timer's
			// first check at 1300 ms.
			YoYo.with(Techniques.ZoomOutUp).duration(300).playOn(rootLayout);
			YoYo.with(Techniques.FadeOut).duration(300).playOn(dimLayout);
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * フォアグランドでのサービス起動
	 */
	public void startForegroundNotification() {
		// onCreate calls this only on API 26 and later, so a service started with
		// startForegroundService reaches startForeground in time.
		notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			//通知チャンネルの作成
			String name = getString(R.string.ff2);
			NotificationChannel mChannel = new NotificationChannel(channelId, name,
					NotificationManager.IMPORTANCE_MIN);
			mChannel.setDescription(getString(R.string.ff3));
			//その他通知チャンネルの設定
			mChannel.enableLights(false);
			mChannel.setLightColor(Color.RED);
			mChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
			mChannel.enableVibration(false);
			mChannel.setShowBadge(false);
			notificationManager.createNotificationChannel(mChannel);
		}
		try {
			notificationBuilder = null;
			notifiIntent = null;
		} catch (Exception e) {
			e.getStackTrace();
		}
		// Rebuilt on every call; 111111 is the ID under which the foreground notification is
		// posted.
		notificationBuilder = new NotificationCompat.Builder(this,channelId);
		notificationBuilder.setWhen(0);
		/*スモールアイコンの設定*/
		notificationBuilder.setSmallIcon(R.drawable.small_button_icon);
		/*通知の優先度を設定*/
		notificationBuilder.setPriority(NotificationCompat.PRIORITY_MIN);
		/*通知の見出し 設定*/
		notificationBuilder.setContentTitle(getString(R.string.ff4));
		/*通知の見出し（詳細）設定*/
		notificationBuilder.setContentText(getString(R.string.ff5));
		notifiIntent = new Intent(getApplicationContext(),NotifiSettingActivity100.class);
		/*PendingIntentを設定*/
		PendingIntent pendingIntent100 = PendingIntent.getActivity(getApplicationContext(), 0,
				notifiIntent, 0);
		/*PendingIntentを通知にセットする*/
		notificationBuilder.setContentIntent(pendingIntent100);

		/*フォアグラウンドサービスとして起動する*/
		startForeground(111111, notificationBuilder.build());
	}

	/**
	 * Plays the capture animation and schedules the restart of the capture button; any failure in
	 * the setup block stops the service before anything is scheduled.
	 */
	public void showCaptureAnimation() {
		try {
			// Loaded here as well, so this method works even if onStartCommand has not run yet.
			prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
			if (prefs.getBoolean("capture_animation", true)) {
				// The inflater null check limits the overlay setup to once per service instance;
				// later calls reuse the views and only replay the animations.
				if (inflater == null) {
					try {
						inflater = LayoutInflater.from(this);
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {
						// TYPE_APPLICATION_OVERLAY is required from API 26, and
						// TYPE_SYSTEM_OVERLAY is used below that. The NOT_FOCUSABLE and
						// NOT_TOUCHABLE flags let input pass through to the app underneath.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							layoutParams = new WindowManager.LayoutParams(
									WindowManager.LayoutParams.MATCH_PARENT,
									WindowManager.LayoutParams.MATCH_PARENT,
									WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
									WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
											| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
											| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
											| WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
											| WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
									PixelFormat.TRANSLUCENT
							);
						} else {
							layoutParams = new WindowManager.LayoutParams(
									WindowManager.LayoutParams.MATCH_PARENT,
									WindowManager.LayoutParams.MATCH_PARENT,
									WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
									WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
											| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
											| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
											| WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
											| WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
									PixelFormat.TRANSLUCENT
							);
						}
						layoutParams.gravity = Gravity.CENTER;
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {
						windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {
						// Both branches inflate the same layout; only the portrait flag differs.
						if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
							portrait = false;
							try {
								overlayView = inflater.inflate(R.layout.capturing_animation, null);
							} catch (Exception e) {
								e.getStackTrace();
							}
						} else {
							portrait = true;
							try {
								overlayView = inflater.inflate(R.layout.capturing_animation, null);
							} catch (Exception e) {
								e.getStackTrace();
							}
						}
					} catch (Exception e) {
						e.getStackTrace();
					}
					try {
						// If inflation failed, overlayView is null, so the findViewById call below
						// throws and the outer catch stops the service.
						windowManager.addView(overlayView, layoutParams);
					} catch (Exception e) {
						e.getStackTrace();
					}
					rootLayout = overlayView.findViewById(R.id.zentai);
					fadeLayout = overlayView.findViewById(R.id.zentai2);
					dimLayout = overlayView.findViewById(R.id.zentai3);
					previewImage = overlayView.findViewById(R.id.image);
					// Both views stay hidden until playLandingAnimation has sized the preview.
					previewImage.setVisibility(View.INVISIBLE);   //一旦INVISIBLEにする
					rootLayout.setVisibility(View.INVISIBLE);     //画面b全体を一旦INVISIBLEにする

					// Read from the "swipe" preferences, and 0 when a key is absent.
					metricsWidth = prefs.getInt("metrics_width", 0);
					metricsHeight = prefs.getInt("metrics_height", 0);
					metricsDensity = prefs.getInt("metrics_density", 0);
					realWidth = prefs.getInt("real_width", 0);
					realHeight = prefs.getInt("real_height", 0);
				}
			}
		} catch (Exception e) {
			this.stopSelf();
			e.getStackTrace();
			return;
		}
		try {
			if (prefs.getBoolean("capture_animation", true)) {   //アニメーションオンの時

				try {
					// by_shortcut defaults to true and chooses which activity's static instance
					// leads to the Application. If that instance is null, the error is caught and
					// application keeps its previous value, so screenshot may also stay stale or
					// null.
					if (prefs.getBoolean("by_shortcut", true) == false) {
						application = (AnalyticsApplication) MainActivity2.getInstance().getApplication();
					}
					if (prefs.getBoolean("by_shortcut", true) == true) {
						application = (AnalyticsApplication) Capture_shortcut.getInstance().getApplication();
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
					screenshot = application.getCapturedBitmap();
				} catch (Exception e) {
					e.getStackTrace();
				}
				try {
					previewImage.setImageBitmap(screenshot);
				}catch (Exception e) {
					e.getStackTrace();
				}
				try {
					// Refreshed because the overlay, and the portrait value set with it, may come
					// from an earlier call.
					if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
						portrait = false;
					} else {
						portrait = true;
					}
				}catch (Exception e) {
					e.getStackTrace();
				}
				//ランディングアニメーション、暗転させるアニメーション、フェードアニメーションを順番に再生する
				//プレビューの表示をONにして、その後で縮小と移動のアニメーションをさせる
				final CapturingAnimationService self = this;
				// new Handler() binds to the calling thread's Looper and throws on a thread
				// without one; the outer catch then stops the service. All delays are counted from
				// this point.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						self.playLandingAnimation();
					}
				}, 40);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						self.dimBackground();
					}
				}, 140);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						self.playCloseAnimation();
					}
				}, 900);
				try {
					// The confirmation service starts only for notifi_pattern 1 or 2, and 2 is the
					// default.
					if (prefs.getInt("notifi_pattern", 2) == 1
							|| prefs.getInt("notifi_pattern", 2) == 2) {
						//通知ボタンの表示
						new Handler().postDelayed(new Runnable(){
							@Override
							public void run(){
								self.startConfirmService();
							}
						}, 1160);
					}
				} catch (Exception e) {
					e.getStackTrace();
				}
				// First run at 1300 ms, then every 50 ms. A missing capture_hozon_kanryou counts
				// as true, so only a stored false or a running CaptureButtonService keeps the task
				// waiting.
				timer = new Timer();
				timer.scheduleAtFixedRate(new TimerTask() {
					public void run() {
						if (prefs.getBoolean("capture_hozon_kanryou", true)) {
							if (ServiceUtils.isServiceRunning(getApplicationContext(),
									"CaptureButtonService")) {
							} else {
								//キャプチャーボタンの起動
								try {
									// The task cancels the timer before starting anything, so the
									// restart happens at most once even though the period
									// continues.
									if (timer != null) {
										timer.cancel();
										timer = null;
									}
								} catch (Exception e) {
									e.getStackTrace();
								}
								// preview defaults to true; CaptureLinkService uses
								// startForegroundService on API 26 and later.
								if (prefs.getBoolean("preview", true)) {
									try {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
											startForegroundService(new Intent(
													getApplicationContext(), CaptureLinkService.class
											));
										} else {
											startService(
													new Intent(
															getApplicationContext(), CaptureLinkService.class));
										}
									} catch (Exception e) {
										e.getStackTrace();
									}
								}
								try {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
										startForegroundService(new Intent(
												getApplicationContext(),
												CaptureButtonService.class));
									} else {
										startService(new Intent(
												getApplicationContext(),
												CaptureButtonService.class));
									}
								} catch (Exception e) {
									e.getStackTrace();
								}
								try {
									SharedPreferences.Editor editor2 = prefs.edit();
									editor2.putBoolean("capture_button_service_syuuryoutyuu", false);
									editor2.apply();
								} catch (Exception e) {
									e.getStackTrace();
								}
								try {
									// Triggers onDestroy, which removes the overlay; the timer is
									// already null by then.
									self.stopSelf();
								} catch (Exception e) {
									e.getStackTrace();
								}
							}
						}
					}
				}, 1300, 50);
			} else {  //アニメーションオフの時
				// With the animation off there is no overlay, and the same confirmation delay of
				// 1160 ms is kept.
				if (prefs.getInt("notifi_pattern", 2) == 1
						|| prefs.getInt("notifi_pattern", 2) == 2) {
					//通知ボタンの表示
					final CapturingAnimationService self = this;
					new Handler().postDelayed(new Runnable(){
						@Override
						public void run(){
							self.startConfirmServiceDelayed();
						}
					}, 1160);
				}
				// Starts after 10 ms because no animation has to finish first.
				timer = new Timer();
				timer.scheduleAtFixedRate(new TimerTask() {
					public void run() {
						if (prefs.getBoolean("capture_hozon_kanryou", true)) {
							if (ServiceUtils.isServiceRunning(getApplicationContext(),
									"CaptureButtonService")) {
							} else {
								//キャプチャーボタンの起動
								try {
									if (timer != null) {
										timer.cancel();
										timer = null;
									}
								} catch (Exception e) {
									e.getStackTrace();
								}
								// In this branch CaptureLinkService is started with startService
								// on every API level.
								if (prefs.getBoolean("preview", true)) {

									try {
										startService(
												new Intent(
														getApplicationContext(), CaptureLinkService.class));
									} catch (Exception e) {
										e.getStackTrace();
									}

								}
								try {
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
										startForegroundService(new Intent(
												getApplicationContext(),
												CaptureButtonService.class));
									} else {
										startService(new Intent(
												getApplicationContext(),
												CaptureButtonService.class));
									}
								} catch (Exception e) {
									e.getStackTrace();
								}
								try {
									SharedPreferences.Editor editor2 = prefs.edit();
									editor2.putBoolean("capture_button_service_syuuryoutyuu", false);
									editor2.apply();
								} catch (Exception e) {
									e.getStackTrace();
								}
								try {
									// The self declared earlier is scoped to the notifi_pattern
									// block, so the outer instance is taken here.
									final CapturingAnimationService self =  CapturingAnimationService.this;
									self.stopSelf();
								} catch (Exception e) {
									e.getStackTrace();
								}
							}
						}
					}
				}, 10, 50);
			}
		} catch (Exception e) {
			this.stopSelf();
			e.getStackTrace();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundNotification();
		}
	}

	/**
	 * getService is package-private, so only classes in this package can reach the instance
	 * through the binder.
	 */
	public class CapturingAnimationBinder extends Binder {
		CapturingAnimationService getService(){
			// Return this instance so clients can call its methods
			return CapturingAnimationService.this;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// prefs is null if neither onStartCommand nor showCaptureAnimation ran; that case,
			// like removing a view that was never added, ends in the catch.
			if (prefs.getBoolean("capture_animation", true)) {
				windowManager.removeView(overlayView);
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
		try {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		} catch (Exception e) {
			e.getStackTrace();
		}
	}

	/**
	 * Defaults to portrait until a configuration check sets it.
	 */
	boolean portrait = true;
	View overlayView = null;
	WindowManager windowManager = null;
	WindowManager.LayoutParams layoutParams = null;
	LayoutInflater inflater = null;
	int metricsWidth = 0;
	int metricsHeight = 0;
	int metricsDensity = 0;
	int realWidth = 0;
	int realHeight = 0;
	/**
	 * These four are written by playLandingAnimation and keep their values between calls.
	 */
	float scaledWidth = 0;
	float scaledHeight = 0;
	float scaleY = 0;
	float scaleX = 0;


	/**
	 * Only loads preferences; START_NOT_STICKY tells the system not to recreate the service after
	 * it is killed.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		try {
			prefs = getSharedPreferences("swipe", Context.MODE_MULTI_PROCESS);
		} catch (Exception e) {
			e.getStackTrace();
		}
		return Service.START_NOT_STICKY;
	}

	private void startConfirmService() {
		startService(new Intent(getApplicationContext(),
				NotifiCaptureKakuninService.class));
	}

	/**
	 * Starts the same service as startConfirmService.
	 */
	private void startConfirmServiceDelayed() {
		startService(new Intent(getApplicationContext(),
				NotifiCaptureKakuninService.class));
		return;
	}

	public CapturingAnimationService() {
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return binder;
	}

	@Override
	public void onRebind(final Intent intent) {
	}

	/**
	 * Returning true makes later binds call onRebind, which does nothing, instead of onBind.
	 */
	@Override
	public boolean onUnbind(final Intent intent) {
		return true;
	}

	/**
	 * Created with the instance, so every onBind returns this same binder.
	 */
	private final IBinder binder = new CapturingAnimationBinder();
}
