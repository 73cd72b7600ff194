/*
 * Singleton that runs a game launcher's startup as a chain of handler messages and hosts the game
 * page in an X5 web view. MySDKHandle maps each integer code to a private step, and each step
 * posts the next one: play or video end, APK update check, ABI step, web view creation, core
 * resource check, then all-ready, which logs in automatically. The web view client serves game
 * resources from local files when present and otherwise from a synchronous OkHttp stream, and
 * seeing the configured first script hides the background image. The steps share the widgets
 * passed to initViewUI, the activity and interface held by the base class, and static flags in
 * RaldenorConfig. initApplication, initGameActivity, initViewUI and onCreate must run before any
 * message that touches those widgets or the permission checker.
 */
package com.raldenor.dhlibrary.dh.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.ixbevex.hero.R;
import com.ixbevex.hero.utils.X5WebView;
import com.google.gson.JsonObject;
import com.tencent.smtt.export.external.interfaces.SslError;
import com.tencent.smtt.export.external.interfaces.SslErrorHandler;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.ValueCallback;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.raldenor.dhlibrary.dh.CrashDialog;
import com.raldenor.dhlibrary.dh.autoupdateversion.AutoUpdateAPK;
import com.raldenor.dhlibrary.dh.autoupdateversion.DialogHelper;
import com.raldenor.dhlibrary.dh.autoupdateversion.RaldenorConfig;
import com.raldenor.dhlibrary.dh.network.MyDownloadManager;
import com.raldenor.dhlibrary.dh.network.MyHttpUtil;
import com.raldenor.dhlibrary.dh.utils.Base64BitmapUtil;
import com.raldenor.dhlibrary.dh.utils.CommonUtil;
import com.raldenor.dhlibrary.dh.utils.CrashHandler;
import com.raldenor.dhlibrary.dh.utils.DatabaseManager;
import com.raldenor.dhlibrary.dh.utils.MyLogger;
import com.raldenor.dhlibrary.dh.utils.MyResourceHelper;
import com.raldenor.dhlibrary.dh.utils.MySqliteHelper;
import com.raldenor.dhlibrary.dh.utils.OkHttpInputStream;
import com.raldenor.dhlibrary.dh.utils.RaldenorHelper;
import com.raldenor.dhlibrary.dh.utils.RaldenorStepHelper;
import com.raldenor.dhlibrary.dh.utils.TxCallBackListener;
import com.raldenor.dhlibrary.dh.utils.UniqueIdUtil;
import com.raldenor.dhlibrary.werb.permissionschecker.PermissionChecker;

import okhttp3.RequestBody;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import org.json.JSONObject;

import tech.gujin.toast.ToastUtil;

public class RaldeNorSDK extends RaldeNorBaseSDK {

	/**
	 * Codes dispatched by MySDKHandle must be distinct from one another; AR_CHECK_UPDATE is an
	 * activity request code rather than a handler code, so sharing the value 1 with
	 * SDK_MSG_BACK2HOME does not clash.
	 */
	public static final int AR_CHECK_UPDATE = 1;
	public static final int SDK_MSG_ADD_XWALK_VIEW = 104;
	public static final int SDK_MSG_ALL_READY = 106;
	public static final int SDK_MSG_BACK2HOME = 1;
	public static final int SDK_MSG_CHECK_ABI = 103;
	public static final int SDK_MSG_CHECK_APK = 102;
	public static final int SDK_MSG_CHECK_CORERES = 105;
	public static final int SDK_MSG_EXJSCODE = 2;
	public static final int SDK_MSG_HIDE_BG_IMG = 10401;
	public static final int SDK_MSG_SDK_PLAY = 101;
	public static final int SDK_MSG_SET_TXUPDATE = 3;
	public static final int SDK_MSG_SET_UPDATE_PROGRESS = 7;
	public static final int SDK_MSG_SHOW_LONG_TIPS = 5;
	public static final int SDK_MSG_SHOW_TIPS = 6;
	public static final int SDK_MSG_SHOW_WEB = 107;
	public static final int SDK_MSG_TRY_GET_CDN = 10601;
	public static final int SDK_MSG_VERSION_VS_INITED = 4;
	public static final int SDK_PAUSE_ALL_DOWNLOADS = 202;
	public static final int SDK_START_UP_ALL_DOWNLOADS = 201;

	/**
	 * Single instance created by getInstance; the static handler class reads it here instead of
	 * holding an outer reference.
	 */
	private static RaldeNorSDK raldeNorSDK = null;
	/**
	 * Game-side handler kept statically so notifySDKMsg and notifySDKEmptyMsg can reach it; it
	 * stays null until initGameActivity.
	 */
	private static RaldeNorSDKHandler raldeNorSDKHandler = null;
	/**
	 * Last URL received through SDK_MSG_SHOW_WEB.
	 */
	public static String webViewUrl = null;
	private DatabaseManager databaseManager;
	private Long session = 0L;
	private int versionCode = 0;
	private String versionName = "";

	private X5WebView mXWalkView = null;
	/**
	 * Only the first showWebView call posts the logging-in text; later calls skip it.
	 */
	private boolean isFirstLogin = true;
	private boolean isDebug;
	/**
	 * Set only in allReady; until then login clicks are refused with a tip.
	 */
	private boolean isInited;
	private TxJSInterface jsInterface;

	/**
	 * Together with loginBtnReady, forms the 3-second login cooldown in onLoginBtnClick.
	 */
	private long lastClickTime = 0;

	private boolean loginBtnReady = true;

	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that constructs the
	 * singleton, so every step below runs on that thread.
	 */
	Handler mySDKHandler = new MySDKHandle();

	/**
	 * Static nested class so the handler keeps no implicit reference to an instance; it reaches
	 * the SDK through the static raldeNorSDK field.
	 */
	private static class MySDKHandle extends Handler {

		@Override
		public void handleMessage(Message msg) {
			// Messages that arrive before the singleton field is assigned are dropped.
			if (null == raldeNorSDK) {
				return;
			}
			switch (msg.what) {
			case SDK_MSG_CHECK_APK: // 检查APK升级
				raldeNorSDK.checkApkUpdate();
				break;
			case SDK_MSG_CHECK_ABI:
				raldeNorSDK.checkCPIabi();
				break;
			case SDK_MSG_CHECK_CORERES: // 检查本地资源
				raldeNorSDK.checkCoreRes();
				break;
			case SDK_MSG_SDK_PLAY:
				if (msg != null && msg.obj != null) {
					raldeNorSDK.startSDKPlay(msg.obj.toString());
				}
				break;
			// The CDN fetch is queued rather than run inline, so it executes only after allReady
			// has returned.
			case SDK_MSG_ALL_READY:
				sendEmptyMessage(SDK_MSG_TRY_GET_CDN);
				raldeNorSDK.allReady();
				break;
			case SDK_MSG_SHOW_LONG_TIPS:
				if (msg != null && msg.obj != null) {
					raldeNorSDK.showTipsLong(msg.obj.toString());
				}
				break;
			case SDK_MSG_SHOW_TIPS:
				if (msg != null && msg.obj != null) {
					raldeNorSDK.showTips(msg.obj.toString());
				}
				break;
			case SDK_MSG_BACK2HOME:
				raldeNorSDK.back2HomePage();
				break;
			case SDK_MSG_SHOW_WEB:
				if (msg != null && msg.obj != null) {
					// Resetting the check flag lets the intercept hook, when local cache is off,
					// hide the background and status text once more for the new page.
					webViewUrl = msg.obj.toString();
					RaldenorConfig.isEnableLocalCacheChecked = false;
					raldeNorSDK.showWebView(webViewUrl);
				}
				break;
			case SDK_MSG_EXJSCODE:
				if (msg != null && msg.obj != null) {
					raldeNorSDK.executeJavaScript(msg.obj.toString());
				}
				break;
			// A null obj hides the status text instead of setting it.
			case SDK_MSG_SET_TXUPDATE:
				if (msg != null && msg.obj != null) {
					raldeNorSDK.setTxUpdateText(msg.obj.toString());
				} else {
					raldeNorSDK.setTxUpdateText(null);
				}
				break;
			case SDK_MSG_SET_UPDATE_PROGRESS:
				if (msg != null && msg.obj != null) {
					raldeNorSDK.setMyUpdateProgress(msg.obj.toString());
				} else {
					raldeNorSDK.setMyUpdateProgress(null);
				}
				break;
			case SDK_MSG_ADD_XWALK_VIEW:
				raldeNorSDK.addXWalkView2Stage();
				break;
			case SDK_MSG_VERSION_VS_INITED:
				raldeNorSDK.onVersionVsInited();
				break;
			case SDK_START_UP_ALL_DOWNLOADS:
				raldeNorSDK.startUpAllDownloads();
				break;
			case SDK_PAUSE_ALL_DOWNLOADS:
				raldeNorSDK.pauseAllDownloads();
				break;
			case SDK_MSG_HIDE_BG_IMG:
				MyLogger.i("SDK_MSG_HIDE_BG_IMG ");
				raldeNorSDK.hideBgImage();
				break;
			case SDK_MSG_TRY_GET_CDN:
				// The CDN lookup is optional; with no URL configured the step only logs.
				if (RaldenorConfig.GAME_RES_CDN_GET_URL != null) {
					MyLogger.i("尝试从PHP接口获取cdn资源服务器地址");
					RaldenorHelper.sendPhpGet(RaldenorConfig.GAME_RES_CDN_GET_URL,
							new TxCallBackListener() {

								@Override
								public void OnCallBack(int flag, String response) {
									try {
										// The response must be a JSON object; a missing or empty
										// "data" string is ignored, and a parse failure is only
										// logged, leaving the version setup untouched.
										JSONObject json = new JSONObject(
												response);
										if (json.has("data")) {
											String cdn = json.getString("data");
											if (cdn == null || cdn.isEmpty()) {
												return;
											}
											MyLogger.i("获取资源服务器地址成功:" + cdn);
											MyResourceHelper.initVersionVs(cdn);

										}
									} catch (Exception e) {
										MyLogger.e("获取资源服务器异常:" + e.getMessage());
									}
								}

							});
				} else {
					MyLogger.i("由于没有配置PHP获取cdn资源服务器的接口地址，所以跳过提前获取cdn地址");
				}
				break;
			default:
				super.handleMessage(msg);
				break;

			}
		}
	}

	/**
	 * Double-checked locking: the lock is taken only while the instance is still null.
	 */
	public static RaldeNorSDK getInstance() {
		if (raldeNorSDK == null) {
			synchronized (RaldeNorSDK.class) {
				if (raldeNorSDK == null) {
					raldeNorSDK = new RaldeNorSDK();
				}
			}
		}
		return raldeNorSDK;
	}

	private MySqliteHelper mySqliteHelper;

	/**
	 * Precondition: context must be the Application object itself, because it is cast to
	 * Application for the crash handler.
	 */
	public void initApplication(Context context, String applicationId,
			int versionCode, String versionName, boolean isDebug) {
		super.initApplication(context, applicationId);
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.isDebug = isDebug;
		// Debug builds log at verbose level; release builds log from debug level upward.
		if (isDebug) {
			MyLogger.setLogLevel(MyLogger.VERBOS);
		} else {
			MyLogger.setLogLevel(MyLogger.DEBUG);
		}

		// 初始化异常管理类
		CrashHandler.getInstance().init(context.getApplicationContext(),
				(Application) context, new CrashHandler.UpdataErrorInfoLinster() {
					@Override
					public void onUpdataErrorinfo(String errorinfo) {
						// Uses the activity stored by initGameActivity; it opens CrashDialog in a
						// new task and then ends the activity and the process.
						Intent intent = new Intent(RaldeNorSDK.this.activity,
                                CrashDialog.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						activity.startActivity(intent);
						RaldeNorSDK.this.activity.finish();
						System.exit(0);
						android.os.Process
								.killProcess(android.os.Process.myPid());
					}
				});

		ToastUtil.initialize(context, ToastUtil.Mode.REPLACEABLE);

		// Configuration is loaded last, after logging, crash handling and toasts are ready.
		RaldenorConfig.loadConfig();
	}

	public void initGameActivity(Activity activity, RaldeNorInterface tianxinterface,
			RaldeNorSDKHandler raldeNorSDKHandler) {
		super.initGameActivity(activity, tianxinterface);
		RaldeNorSDK.raldeNorSDKHandler = raldeNorSDKHandler;
	}

	/**
	 * 设置登陆界面UI控件
	 * 
	 * @param loginBtn
	 * @param bgImage
	 * @param txUpdate
	 */
	public void initViewUI(Button loginBtn, ImageView bgImage,
			TextView txUpdate, ProgressBar updateProgress, VideoView video,
			RelativeLayout relativeLayout) {
		// Stores the login-screen widgets that the handler steps later show, hide and update;
		// every argument must be non-null because the setters below and several steps use them
		// without checks.
		this.loginBtn = loginBtn;
		this.bgImage = bgImage;
		this.txUpdate = txUpdate;
		this.updateProgress = updateProgress;
		this.video = video;
		this.relativeLayout = relativeLayout;
		// A maximum of 100 makes the integers posted with SDK_MSG_SET_UPDATE_PROGRESS act as
		// percentages.
		this.updateProgress.setMax(100);
		this.loginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onLoginBtnClick();
			}
		});
		// Tapping the background image behaves like tapping the login button.
		this.bgImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onLoginBtnClick();
			}
		});
	}

	/**
	 * Login passes three gates: initialization done, the button visible, and either the ready flag
	 * set or at least 3000 ms since the last accepted click. With the flag false and the last
	 * click at 10000 ms, a click at 12000 ms is refused because 2000 < 3000, while a click at
	 * 13000 ms is accepted. Each accepted click clears the flag, and only setLoginBtnReadyFlag
	 * sets it again.
	 */
	private void onLoginBtnClick() {

		if (!isInited) {
			showTipsLong("请等待初始化完成后，再进行登陆");
			return;
		}
		if (loginBtn != null) {
			if (loginBtn.getVisibility() == View.VISIBLE) {
				// 防频繁点击
				long curClickTime = System.currentTimeMillis();
				if (loginBtnReady || curClickTime - lastClickTime >= 3000) {
					lastClickTime = curClickTime;
					loginBtnReady = false;
					raldeNorInterface.txLogin();
				} else {
					showTipsLong("登陆操作未冷却，请稍后再重新点击登陆");
				}
			}
		}
	}

	/**
	 * Called from outside to re-arm login immediately, bypassing the cooldown.
	 */
	public void setLoginBtnReadyFlag(boolean ready) {
		this.loginBtnReady = ready;
	}

	/********************* 界面UI相关 **************************************/

	private Button loginBtn;
	private ImageView bgImage;
	private TextView txUpdate;
	private ProgressBar updateProgress;
	private VideoView video;
	private RelativeLayout relativeLayout;
	/**
	 * Armed by showWebView and cleared by hideBgImage; volatile because it is written from handler
	 * steps and read when hide messages arrive.
	 */
	private volatile boolean isWaitingHideImg = false;

	private void setTxUpdateText(String text) {
		if (txUpdate != null) {
			if (text != null) {
				txUpdate.setVisibility(View.VISIBLE);
				txUpdate.setText(text);
			} else {
				txUpdate.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * A null value hides the bar. A non-numeric value such as "50%" keeps the bar visible with its
	 * previous progress.
	 */
	private void setMyUpdateProgress(String progress) {
		if (updateProgress != null) {
			if (progress != null) {
				updateProgress.setVisibility(View.VISIBLE);
				try {
					int p = Integer.parseInt(progress);
					updateProgress.setProgress(p);
				} catch (Exception e) {
					// 非数字进度忽略
				}
			} else {
				updateProgress.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * 执行一段js代码
	 * 
	 * @param jsCode
	 */
	private void executeJavaScript(String jsCode) {
		// The string goes to loadUrl unchanged, so it runs as script only when it carries the
		// javascript: scheme; before the view exists the call is ignored.
		if (mXWalkView != null) {
			mXWalkView.loadUrl(jsCode);
		}
	}

	/**
	 * 将X5的View添加进场景中
	 */
	private void addXWalkView2Stage() {
		// Idempotent: a second ADD_XWALK_VIEW message leaves the existing view in place and does
		// not repeat the core resource check.
		if (mXWalkView != null) {
			MyLogger.i("mXWalkView当前已经初始化过了");
			return;
		}
		mXWalkView = new X5WebView(activity, null);
		WebViewClient webViewClient = new WebViewClient() {
			@Override
			public void onPageStarted(WebView mywebview, String url,
					Bitmap favicon) {
				super.onPageStarted(mywebview, url, favicon);
				MyLogger.i("onPageStarted");
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				MyLogger.i("onPageFinished");
			}

			/**
			 * 证书错误时取消加载
			 */
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load; no error is ever accepted.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation is loaded inside this view instead of being handed to another
				// app.
				view.loadUrl(url);
				return true;
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
					WebResourceRequest request) {

				// With local cache on, the default handling is used. With it off, the first
				// request after the flag was cleared hides the background and status text once,
				// and null lets the view load normally from the network.
				if (RaldenorConfig.isEnableLocalCache) {
					return super.shouldInterceptRequest(view, request);
				} else {
					if (!RaldenorConfig.isEnableLocalCacheChecked) {
						RaldenorConfig.isEnableLocalCacheChecked = true;
						RaldeNorSDK.getInstance().sendEmptyMessage2SDK(SDK_MSG_HIDE_BG_IMG);
						RaldeNorSDK.getInstance().sendEmptyMessage2SDK(SDK_MSG_SET_TXUPDATE);
					}
					return null;
				}
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// Returning null leaves loading to the web view. A resource already on disk is
				// streamed from its file; otherwise it is fetched synchronously and the body
				// stream is wrapped with its name and URL. Any exception, including a failed
				// fetch, falls back to null, and both response kinds are labelled UTF-8.
				String resName = MyResourceHelper.getPureResUrl(url);
				if (resName == null) {
					return null;
				}
				// Seeing the configured first game script is the signal that the page has started,
				// so the background and status text are hidden.
				if (resName.equals(RaldenorConfig.GAME_FIRST_JS)) {
					RaldeNorSDK.getInstance().sendEmptyMessage2SDK(SDK_MSG_HIDE_BG_IMG);
					RaldeNorSDK.getInstance().sendEmptyMessage2SDK(SDK_MSG_SET_TXUPDATE);
				}
				try {
					if (!MyResourceHelper.isResNeedDownload(resName)) {
						return new WebResourceResponse(MyResourceHelper.getMimeType(url), "UTF-8",
								new FileInputStream(MyResourceHelper.getResAbsPathByResName(resName)));
					}
					OkHttpInputStream stream = new OkHttpInputStream();
					// Blocking call made on the thread that calls this hook, not on the handler
					// thread.
					stream.load(MyHttpUtil.getInstance().getSyncResponse(url).body().byteStream(), resName, url);
					return new WebResourceResponse(MyResourceHelper.getMimeType(url), "UTF-8", stream);
				} catch (Exception e) {
					return null;
				}
			}
		};
		// The client must be set before the first load so every request passes through the
		// intercept hooks.
		mXWalkView.setWebViewClient(webViewClient);
		RelativeLayout.LayoutParams wrapParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		// Index 0 places the web view under the layout's other children, so the login button,
		// background, text and progress bar stay on top until hidden.
		relativeLayout.addView(mXWalkView, 0, wrapParams);
		mXWalkView.requestFocus();

		MyLogger.i("是否开启了硬件加速" + mXWalkView.isHardwareAccelerated());
		mXWalkView.setVerticalScrollBarEnabled(false); // 设置不需要垂直滚动
		mXWalkView.setHorizontalScrollBarEnabled(false);// 设置不需要水平滚动

		// 设置背景为透明区域
		activity.getWindow().setFormat(PixelFormat.TRANSLUCENT);
		mXWalkView.getView().setOverScrollMode(View.OVER_SCROLL_ALWAYS);
		jsInterface = new TxJSInterface();
		// Page scripts reach TxJSInterface under the global name "txApp".
		mXWalkView.addJavascriptInterface(jsInterface, "txApp");

		// The core resource check is posted only after the view exists.
		sendEmptyMessage2SDK(SDK_MSG_CHECK_CORERES);
	}

	public X5WebView getWebView() {
		return mXWalkView;
	}

	/**
	 * 显示登陆界面
	 * 
	 * @param url
	 */
	private void showWebView(String url) {

		// Arms hideBgImage, so the background disappears only on a hide message that arrives after
		// this call.
		this.isWaitingHideImg = true;
		if (loginBtn != null) {
			loginBtn.setVisibility(View.INVISIBLE);
		}
		if (mXWalkView != null) {
			MyLogger.i(url);
			mXWalkView.loadUrl(url);
			// Timers paused by back2HomePage or onPause are resumed so the page can run again.
			mXWalkView.resumeTimers();
		}

		if (isFirstLogin) {
			isFirstLogin = false;
			sendMessage2SDK(SDK_MSG_SET_TXUPDATE, "正在登入游戏...");
		}

	}

	/**
	 * 资源版本对比完成
	 */
	private void onVersionVsInited() {
		// Hides the background if armed, clears the status text, then lets queued downloads begin.
		hideBgImage();
		sendEmptyMessage2SDK(SDK_MSG_SET_TXUPDATE);
		sendEmptyMessage2SDK(SDK_START_UP_ALL_DOWNLOADS);
	}

	/**
	 * 隐藏背景图
	 */
	private void hideBgImage() {
		// Hide requests before showWebView are ignored. The flag is cleared only when the image
		// exists, so with no image the request stays pending.
		if (isWaitingHideImg) {
			if (bgImage != null) {
				this.isWaitingHideImg = false;
				bgImage.setVisibility(View.GONE);
			}
		}
	}

	/*************** 获取游戏自带的资源 ************************************************/

	private void startSDKPlay(String path) {

		// Shows the background, reports the app-open step, then begins the chain at the APK check.
		MyLogger.i("startSDKPlay");
		RaldenorStepHelper.sendAppOpen();
		if (bgImage != null) {
			bgImage.setVisibility(View.VISIBLE);
		}
		sendEmptyMessage2SDK(SDK_MSG_CHECK_APK);
	}

	/**
	 * 展示内部视屏
	 * 
	 * @param path
	 */
	private void showVideoView(String path) {
		// Plays a packaged raw resource. Its completion listener posts the same APK check as
		// startSDKPlay, so both entry paths join there.
		super.showVideoView();
		video.setVisibility(View.VISIBLE);

		loginBtn.setVisibility(View.INVISIBLE);

		Uri uri = Uri.parse("android.resource://" + activity.getPackageName()
				+ "/" + path);
		video.setVideoPath(uri.toString());
		// A white background on top covers the surface until the first frame renders, and is then
		// made transparent.
		video.setBackgroundColor(Color.WHITE);
		video.setZOrderOnTop(true);
		video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				mediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
					@Override
					public boolean onInfo(MediaPlayer mp, int what, int extra) {
						if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
							video.setBackgroundColor(Color.TRANSPARENT);// 去除背景
						}
						return true;
					}
				});

				mediaPlayer.start();
				mediaPlayer.setLooping(false);
				mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
			}
		});

		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				bgImage.setVisibility(View.VISIBLE);

				// 开始检测更新
				sendEmptyMessage2SDK(SDK_MSG_CHECK_APK);
			}
		});
		video.start();

	}

	/**
	 * Requires video and loginBtn from initViewUI. When the config does not handle APK updates,
	 * the chain skips straight to the ABI step; otherwise the network must be up before
	 * AutoUpdateAPK runs.
	 */
	private void checkApkUpdate() {
		video.setVisibility(View.GONE);
		loginBtn.setVisibility(View.VISIBLE);
		RaldenorStepHelper.sendSimpleStep(RaldenorHelper.APP_UPDATE_CHECK);
		MyLogger.i("checkApkUpdate");
		if (RaldenorConfig.isHandleUpdateAPK) {
			boolean isNetOpen = isOpenNetwork(activity);
			if (isNetOpen) {
				new AutoUpdateAPK(activity, new ValueCallback<Integer>() {
					@Override
					public void onReceiveValue(Integer result) {
						// Result 1 means the update was accepted and the chain continues; any
						// other value ends the activity.
						if (result == 1) { // 1确定更新，否则取消
							RaldenorStepHelper.sendSimpleStep(RaldenorHelper.APP_UPDATED);
							sendEmptyMessage2SDK(SDK_MSG_CHECK_ABI);
						} else {
							ToastUtil.show("取消更新操作，退出应用", true);
							RaldenorStepHelper.sendSimpleStep(RaldenorHelper.APP_UPDATED, RaldenorHelper.EXTRA_CANCEL_UPDATE_APK);
							activity.finish();
						}
					}
				});
			} else {
				ToastUtil.show("网络未打开", true);
				// Opens the network-settings dialog, using AR_CHECK_UPDATE as the request code for
				// the settings screen.
				settingNetwork(activity, AR_CHECK_UPDATE);
				RaldenorStepHelper.sendSimpleStep(RaldenorHelper.APP_UPDATED, RaldenorHelper.EXTRA_CANCEL_UPDATE_APK);
			}

		} else {
			sendEmptyMessage2SDK(SDK_MSG_CHECK_ABI);
		}
	}

	/**
	 * This step only forwards the chain to creating the web view.
	 */
	private void checkCPIabi() {
		sendEmptyMessage2SDK(SDK_MSG_ADD_XWALK_VIEW);
	}

	@Override
	protected void checkCoreRes() {
		super.checkCoreRes();

		// Reports the resource-check step before the core resource setup starts.
		RaldenorStepHelper.sendSimpleStep(RaldenorHelper.GAME_RES_CHECK);

		MyResourceHelper.getInstance().initCoreResource();

	}

	/**
	 * 所有的都已经准备好
	 */
	@Override
	protected synchronized void allReady() {
		// Marks initialization complete and logs in automatically. lastClickTime is stamped so
		// that, once loginBtnReady is false, the 3-second cooldown counts from this automatic
		// login.
		super.allReady();
		this.isInited = true;
		lastClickTime = System.currentTimeMillis();
		raldeNorInterface.txLogin();
	}

	/**
	 * 让下载线程开始干活
	 */
	protected void startUpAllDownloads() {
		MyResourceHelper.startUpAllDownloads();
	}

	/**
	 * 暂停所有下载工作
	 */
	protected void pauseAllDownloads() {
		MyResourceHelper.pauseAllDownloads();
	}

	/**
	 * 判断当前是否有网络
	 */
	private boolean isOpenNetwork(Context context) {
		// No active network counts as offline; otherwise the result is whether that network is
		// connected.
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connManager.getActiveNetworkInfo() != null) {
			return connManager.getActiveNetworkInfo().isConnected();
		}

		return false;
	}

	/**
	 * Precondition: context must be an Activity, since both buttons cast it. Touching outside
	 * cannot dismiss the dialog, so the user must choose to open settings or close the activity.
	 */
	private void settingNetwork(final Context context, final int type) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("连接失败，请检查网络或与开发商联系")
				.setMessage("是否对网络进行设置?");
		builder.setPositiveButton("是", new DialogInterface.OnClickListener() {

			@SuppressWarnings("deprecation")
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					String sdkVersion = Build.VERSION.SDK;
					Intent mIntent;
					// The SDK level string is parsed as an integer; above 10 the standard
					// wireless-settings action is used, and older levels target the settings
					// component directly.
					if (Integer.valueOf(sdkVersion) > 10) {
						mIntent = new Intent(
								android.provider.Settings.ACTION_WIRELESS_SETTINGS);
					} else {
						mIntent = new Intent();
						ComponentName comp = new ComponentName(
								"com.android.settings",
								"com.android.settings.WirelessSettings");
						mIntent.setComponent(comp);
						mIntent.setAction("android.intent.action.VIEW");
					}
					((Activity) context).startActivityForResult(mIntent, type);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				((Activity) context).finish();
			}
		});
		AlertDialog errorDialog = builder.create();
		errorDialog.setCanceledOnTouchOutside(false);
		errorDialog.show();
	}

	/**
	 * 返回主页
	 */
	private void back2HomePage() {
		// Returns to the login screen and pauses web timers, which showWebView resumes.
		if (loginBtn != null) {
			loginBtn.setVisibility(View.VISIBLE);
		}
		if (bgImage != null) {
			bgImage.setVisibility(View.VISIBLE);
		}
		if (mXWalkView != null) {
			mXWalkView.pauseTimers();
		}
	}

	/**
	 * 用户登陆
	 */
	public void onLogin(int r) {
		super.onLogin();
	}

	@Override
	public void onCreate(Context context) {
		super.onCreate(context);
		// Requires activity to be set, because the checker and its strings come from it.
		permissionChecker = new PermissionChecker(activity);
		permissionChecker.setTitle(activity.getString(R.string.check_info_title));
		permissionChecker.setMessage(activity.getString(R.string.check_info_message));

		// 数据库操作
		if (isDebug) {
			// Debug and release builds use separate database files.
			mySqliteHelper = new MySqliteHelper(context, "tx_debug.db");
		} else {
			mySqliteHelper = new MySqliteHelper(context, "tx.db");
		}
		databaseManager = DatabaseManager.getInstance(mySqliteHelper);
		// 与onDestroy中的closeDatabase配对
		databaseManager.getWritableDatabase();

	}

	@Override
	public void onActivityResult(Context context, int requestCode,
			int resultCode, Intent data) {
		super.onActivityResult(context, requestCode, resultCode, data);
		// Back from the settings screen: if permissions are still missing it asks again, otherwise
		// it notifies the game and closes the checker dialog.
		switch (requestCode) {
		case PermissionChecker.SETTINGS_REQUEST_CODE:
			if (permissionChecker.isLackPermissions(PERMISSIONS)) {
				permissionChecker.requestPermissions();
			} else {
				MyLogger.i("已经获取到应用所需的所有权限55");
				raldeNorInterface.txOnGetAllPermission();
				permissionChecker.hideDialog();
			}
			break;
		}
	}

	@Override
	public void onResume(Context context) {
		super.onResume(context);
		// The view follows the activity lifecycle only once it has been created.
		if (mXWalkView != null) {
			mXWalkView.resumeTimers();
			mXWalkView.onResume();
		}

	}

	@Override
	public void onPause(Context context) {
		super.onPause(context);
		if (mXWalkView != null) {
			mXWalkView.pauseTimers();
			mXWalkView.onPause();
		}
	}

	public void destorySDK(Context applicationContext) {
		super.destroySDK(applicationContext);
	}

	@Override
	public void onNewIntent(Context context, Intent intent) {
		super.onNewIntent(context, intent);
	}

	private PermissionChecker permissionChecker;
	/**
	 * Empty until one of the permission methods stores a list, so a check made before that asks
	 * for nothing.
	 */
	private String[] PERMISSIONS = new String[0];

	/**
	 * Stores the list, then either requests the missing permissions or notifies the game straight
	 * away.
	 */
	public void applyAllPermissionAndDo(String[] permission) {
		PERMISSIONS = permission;

		if (permissionChecker.isLackPermissions(PERMISSIONS)) {
			permissionChecker.requestPermissions();
		} else {
			MyLogger.i("已经获取到应用所需的所有权限1");
			raldeNorInterface.txOnGetAllPermission();
		}
	}

	public void skipPermission() {
		MyLogger.i("跳过权限申请");
		raldeNorInterface.txOnGetAllPermission();
	}

	/**
	 * 设置应用所需的权限
	 * 
	 * @param permission
	 */
	public void setAppPermissions(String[] permission) {
		PERMISSIONS = permission;
	}

	/**
	 * Only checks and never requests; when something is missing, no notification is sent.
	 */
	public void applyAllPermissionTest(String[] permission) {
		PERMISSIONS = permission;

		if (permissionChecker.isLackPermissions(PERMISSIONS)) {
			MyLogger.i("应用还缺少权限");
		} else {
			MyLogger.i("已经获取到应用所需的所有权限2");
			raldeNorInterface.txOnGetAllPermission();
		}
	}

	/**
	 * Notifies the game whatever the grant results are.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		try {
			MyLogger.i("onRequestPermissionsResult:" + requestCode);
			raldeNorInterface.txOnGetAllPermission();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Notifies the game only when none of the stored permissions is missing.
	 */
	public void onRequestPermissionsResult2(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		try {
			if (permissionChecker.isLackPermissions(PERMISSIONS)) {
				MyLogger.i("应用还缺少权限");
			} else {
				MyLogger.i("已经获取到应用所需的所有权限3");
				raldeNorInterface.txOnGetAllPermission();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Logs whether permissions are missing, then notifies the game in every case.
	 */
	public void onRequestPermissionsResult3(int requestCode,
			String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		try {
			MyLogger.i("onRequestPermissionsResult3:" + requestCode);
			if (permissionChecker.isLackPermissions(PERMISSIONS)) {
				MyLogger.i("应用还缺少权限");
			} else {
				MyLogger.i("已经获取到应用所需的所有权限4");
			}

			MyLogger.i("忽略是否获取到权限,都执行后续操作");
			raldeNorInterface.txOnGetAllPermission();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy(Context context) {
		// Closes the database opened in onCreate, destroys the web view and clears the field so
		// addXWalkView2Stage would build a new one, then shuts down downloads and HTTP.
		super.onDestroy(context);
		if (databaseManager != null) {
			databaseManager.closeDatabase();
		}
		if (mXWalkView != null) {
			mXWalkView.destroy();
			mXWalkView = null;
		}
		// 断点退出逻辑
		MyDownloadManager.onDestory();
		MyHttpUtil.onDestroy();

	}

	/*************************
	 * 供SDK调用 END
	 *************************************************/

	/**
	 * 点击后退键时调用
	 */
	public void onBackPressed(final RaldeNorCallBackListener<Void> callback) {
		// The callback runs only on confirmation; cancelling shows a toast and leaves the game
		// running.
		super.onBackPressed();
		// 确认后执行退出游戏的回调
		DialogHelper.Confirm(activity, "温馨提示", "您确定要退出游戏吗？", "是的",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						callback.onCallback(null);
					}
				}, "取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ToastUtil.show("取消退出游戏");
					}
				});

	}

	/**********************************************************************
	 * 动作 开始 *
	 **********************************************************************/

	public void enterGame(String ext) {
		// Each action notifies the base class first, then forwards the extra data unchanged to the
		// game interface.
		super.enterGame();
		raldeNorInterface.txOnEnterGame(ext);
	}

	public void createNewRole(String ext) {
		super.createNewRole();
		raldeNorInterface.txOnCreateNewRole(ext);
	}

	public void roleLevelUp(String ext) {
		super.roleLevelUp();
		raldeNorInterface.txOnRoleLevelUp(ext);
	}

	/**
	 * 角色进入服务器
	 *
	 * @param ext
	 *            角色扩展数据
	 */
	public void roleEnterServer(String ext) {
		super.roleEnterServer();
		raldeNorInterface.txOnRoleEnterServer(ext);
	}

	/**
	 * SDK展示问卷调查
	 */
	public void showQuestionnaire() {
		// Action 1 is the code used here for the questionnaire.
		raldeNorInterface.txDoSomethingWithOutArgs(1);
	}

	/**
	 * SDK 提交礼品码
	 */
	public void submitGiftCode(String code) {
		// Action 2 carries the gift code as its data.
		raldeNorInterface.txDoSomethingWithArgs(2, code);
	}

	/**
	 * 当用户点击充值动作后执行
	 *
	 * @param data
	 *            数据
	 */
	public void startPay(String data) {
		super.startPay();
		raldeNorInterface.txStartPay(data);
	}

	/**
	 * 注销
	 */
	public void logout() {
		raldeNorInterface.logout();
	}

	/**********************************************************************
	 * 动作 结束 *
	 **********************************************************************/

	/**
	 * 做一些事情，不需要带参数,action的含义由SDK和游戏之间协商，没有固定定义
	 *
	 * @param action
	 *            协商确定的值
	 */
	public void txDoSomethingWithOutArgs(int action) {
		raldeNorInterface.txDoSomethingWithOutArgs(action);
	}

	/**
	 * 做一些事情，需要带参数,action的含义由SDK和游戏之间协商，没有固定定义
	 *
	 * @param action
	 *            协商确定的值
	 * @param data
	 *            附加数据
	 */
	public void txDoSomethingWithArgs(int action, String data) {
		raldeNorInterface.txDoSomethingWithArgs(action, data);
	}

	/**********************************************************************
	 * SET / GET METHODS 开始 *
	 **********************************************************************/

	public Context getContext() {
		return context;
	}

	public Activity getActivity() {
		return activity;
	}

	public String getApplicationId() {
		return this.applicationId;
	}

	public int getVersionCode() {
		return this.versionCode;
	}

	public String getVersionName() {
		return this.versionName;
	}

	/**
	 * Combines two identifiers as "<deviceId>_<uniqueId>".
	 */
	public final String getUniqueId() {
		return CommonUtil.getDeviceID(activity) + "_"
				+ UniqueIdUtil.getUniqueId(activity);
	}

	public final String getGameDoorUrl() {
		return RaldenorConfig.GAME_DOOR_URL;
	}

	public final String getGameDoorTestUrl() {
		return RaldenorConfig.GAME_DOOR_TEST_URL;
	}

	public final int getAgent() {
		return RaldenorConfig.AGENT;
	}

	public final String getDevOs() {
		return RaldenorConfig.DEV_OS;
	}

	public void setSession(Long session) {
		this.session = session;
	}

	public Long getSession() {
		return this.session;
	}

	/**********************************************************************
	 * SET / GET METHODS 结束 *
	 **********************************************************************/

	public void myPlayVideo(int resId) {
		// With the logo disabled nothing happens, and the chain must instead be started with
		// SDK_MSG_SDK_PLAY.
		if (RaldenorConfig.ENABLE_LOGO) {
			bgImage.setVisibility(View.GONE);
			showVideoView("" + resId);
		}
	}

	/**
	 * The database helpers do nothing until onCreate has created the manager.
	 */
	public void updateOrInsert(String table, String key, ContentValues values) {
		if (databaseManager != null) {
			databaseManager.updateOrInsert(table, key, values);
		}
	}

	public void saveResVersion(int version) {
		if (databaseManager != null) {
			databaseManager.saveResVersion(version);
		}
	}

	public void initCurResMap(Map<String, MyResourceHelper.ResStruct> map) {
		if (databaseManager != null) {
			databaseManager.initCurResMap(map);
		}
	}

	/**
	 * Queue order makes the status text and progress bar clear before allReady triggers login.
	 */
	public void initCoreResourceFinished() {
		sendEmptyMessage2SDK(SDK_MSG_SET_TXUPDATE);
		sendEmptyMessage2SDK(SDK_MSG_SET_UPDATE_PROGRESS);
		sendEmptyMessage2SDK(SDK_MSG_ALL_READY);
	}

	/**
	 * All send methods post to the SDK handler, so they may be called from any thread while the
	 * work runs on the handler's thread.
	 */
	public void sendMessage2SDK(int what) {
		mySDKHandler.sendMessage(mySDKHandler.obtainMessage(what));
	}

	public void sendMessage2SDK(int what, Object obj) {
		mySDKHandler.sendMessage(mySDKHandler.obtainMessage(what, obj));
	}

	public void sendMessageDelayed(int what, Object obj, long delayMillis) {
		mySDKHandler.sendMessageDelayed(mySDKHandler.obtainMessage(what, obj), delayMillis);
	}

	public void sendEmptyMessage2SDK(int what) {
		mySDKHandler.sendEmptyMessage(what);
	}

	public void sendEmptyMessageDelayed(int what, long delayMillis) {
		mySDKHandler.sendEmptyMessageDelayed(what, delayMillis);
	}

	/**
	 * Messages for the game side are dropped when initGameActivity has not supplied a handler.
	 */
	public void notifySDKMsg(int what, Object obj) {
		RaldeNorSDKHandler handler = RaldeNorSDK.raldeNorSDKHandler;
		if (handler != null) {
			handler.sendMessage(handler.obtainMessage(what, obj));
		}
	}

	public void notifySDKEmptyMsg(int what) {
		RaldeNorSDKHandler handler = RaldeNorSDK.raldeNorSDKHandler;
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}

	/**
	 * Toasts are skipped when there is no activity or it is finishing.
	 */
	public void showTips(String tips) {
		if (activity != null && !activity.isFinishing()) {
			ToastUtil.show(tips);
		}
	}

	public void showTipsLong(String tips) {
		if (activity != null && !activity.isFinishing()) {
			ToastUtil.show(tips, true);
		}
	}

	/**
	 * The channel id is placed between the base URL and ".xml": a base of "u" with channel "7"
	 * gives "u_7.xml".
	 */
	public final String getApkUpdateUrl() {
		String url = RaldenorConfig.apkUpdateUrl + "_"
				+ raldeNorInterface.txGetChannelIdStr() + ".xml";
		MyLogger.i("APK更新配置地址: " + url);
		return url;
	}

	/**
	 * Builds "title:T errors:E DevInfo:..." and sends it as the "err" property; if device info
	 * fails, only title and errors are sent.
	 */
	public void postError(String title, String errors) {
		JsonObject object = new JsonObject();
		String err = "title:" + title + " errors:" + errors;
		try {
			err = err + " DevInfo:" + RaldenorHelper.getDevInfo();
		} catch (Exception e) {
			// 获取设备信息失败时只上报错误内容
		}
		object.addProperty("err", err);
		RequestBody phpRequest = RaldenorHelper.getPhpReuest(object);
		RaldenorHelper.sendPhpPost(RaldenorConfig.GAME_REPORT_ERR_URL, null, phpRequest);
	}

	public void txLinkToBrowserURL(String url) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse(url);
		intent.setData(content_url);
		if (activity != null)
			activity.startActivity(intent);
	}

	public void txLinkToFaceBook(String url) {
		Uri uri = Uri.parse(url);
		Intent it = null;
		try {
			PackageManager packageManager = activity.getPackageManager();
			// Facebook应用的包就是 com.facebook.katana
			ApplicationInfo info = packageManager.getApplicationInfo(
					"com.facebook.katana", 0);
			if (info != null && info.enabled) {
				uri = Uri.parse("fb://facewebmodal/f?href=" + url);
			}
		} catch (PackageManager.NameNotFoundException e) {
			// 没有应用则使用浏览器打开
		}

		// 打开facebook的应用页面
		it = new Intent(Intent.ACTION_VIEW, uri);
		if (activity != null) {
			activity.startActivity(it);
		}

	}

	/**
	 * 截屏
	 *
	 * @param name
	 * @param base64Str
	 */
	public void txSavaGameScreen(String name, String base64Str) {
		// Saves into a SoundRecorder folder under external storage; names that resolve outside it
		// are rejected before any directory is created.
		String absoluteLocation = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/SoundRecorder/";
		String filePath = absoluteLocation + name;
		if (!isInsideFolder(absoluteLocation, filePath)) {
			return;
		}
		new File(absoluteLocation).mkdirs();
		// The toast appears only on success; failures are silent.
		boolean isSuccess = Base64BitmapUtil.base64ToFile(base64Str, filePath);
		if (isSuccess) {
			ToastUtil.show("图片已保存：" + filePath, true);
		}

	}


	/**
	 * Compares canonical paths, with the separator appended to the base so a sibling folder such
	 * as "SoundRecorder2" does not match the prefix. For example, "sub/a.png" stays inside and
	 * passes, while "../a.png" resolves outside and fails; an IOException also fails.
	 */
	private static boolean isInsideFolder(String folder, String filePath) {
		try {
			String base = new File(folder).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	public void attachBaseContext(Context context) {
	}
}
