/*
 * Shares text, images, videos and web pages to WeChat through the open SDK's IWXAPI, and starts
 * WeChat authorization. Buttons wired in initView open option dialogs. Some choices build a
 * SendMessageToWX.Req at once; others launch a picker, whose result comes back through
 * onActivityResult by request code and goes to a send helper. Shared state is the api instance,
 * the target scene set by the radio buttons or setTargetScene, and the login fields that
 * onNewIntent fills and persists so getOpenId can stamp requests. Thumbnails for network videos
 * and web pages load asynchronously through Picasso, and the request is sent from the load
 * callback.
 */
package com.elreto.klduanju.wxapi;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.elreto.klduanju.R;
import com.elreto.klduanju.TaskCenterActivity;
import com.elreto.klduanju.VideoActivity;
import com.elreto.klduanju.task.NotificationReceiver;
import com.elreto.klduanju.task.util.TaskUtil;
import com.elreto.klduanju.uikit.MMAlert;
import com.elreto.klduanju.uikit.VideoThumbnailGenerator;
import com.elreto.klduanju.utils.CameraUtil;
import com.elreto.klduanju.utils.DiscuzAPI;
import com.elreto.klduanju.utils.SecurePreferences;
import com.elreto.klduanju.utils.Util;
import com.elreto.klduanju.wxapi.model.WXAccessTokenBean;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXGameVideoFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoFileObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.List;

public class SendToWXActivity extends Activity {
	/**
	 * Edge length in pixels of the square thumbnails attached to messages, passed as both width
	 * and height to the scaling helpers.
	 */
	private static final int THUMB_SIZE = 150;

	/**
	 * Resolved once when the class is loaded; only the 257 result branch uses it, as the directory
	 * handed to CameraUtil.
	 */
	private static final String SDCARD_ROOT = Environment.getExternalStorageDirectory()
			.getAbsolutePath();

	/**
	 * Created in onCreate before any button can be clicked; all SDK requests in this activity go
	 * through this one instance.
	 */
	private IWXAPI api;
	// Picasso holds targets weakly, so the thumbnail's target is kept here until it has loaded.
	private Target thumbTarget;

	/**
	 * Scene for outgoing messages, session by default. It is changed by onRadioButtonClicked or
	 * setTargetScene and read when a request is built or the local video picker is routed.
	 */
	private int mTargetScene = SendMessageToWX.Req.WXSceneSession;
    
	private static final String TAG = "SendToWXActivity";
	//微信获得的用户基本信息
	private String user_openId;
	private String user_unionId;
	/**
	 * 最新创建的访问凭证
	 */
	private String accessToken;

	/**
	 * 刷新的口令令牌
	 */
	private String refreshToken;

	/**
	 * 用户授权的作用域，使用逗号（,）分隔 example : Request Scopes;
	 * "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact";
	 * Response Scopes: "snsapi_userinfo,snsapi_friend"
	 */
	private String scope;

	/**
	 * access_token 接口调用凭证超时时间
	 */
	private int expiredDuration = 7200;  //微信接口调用时间;
	/**
	 * 以下是MMAlert 选项单对应的常量
	 */
	private static final int MMAlertSelect1 = 0;
	private static final int MMAlertSelect2 = 1;
	private static final int MMAlertSelect3 = 2;
	private static final int MMAlertSelect4 = 3;
	private static final int MMAlertSelect5 = 4;
	private static final int MMAlertSelect6 = 5;

	//选择发送图片的requestCode
	private static final int REQUEST_CODE_PICK_IMAGE = 1010;
	
	/**
	 * RESULT_SHARE_VIDEO_BY_SYS is also used as a request code: shareVideoToWechatBySystem starts
	 * the chooser with it, so onActivityResult matches it like the REQUEST_ codes.
	 */
	private static final int REQUEST_CODE_SHARE_VIDEO_BY_SYS = 1020;
	private static final int RESULT_SHARE_VIDEO_BY_SYS = 1021;
    private static final int REQUEST_CODE_SHARE_FILE_VIDEO_BY_WX = 1022;
	private static final int RESULT_SHARE_FILE_VIDEO_BY_WX= 1023;

	private static final int REQUEST_CODE_SHARE_WEBPAGE = 1030;

	/**
	 * Request code for the storage read permission asked for before the image picker opens;
	 * onRequestPermissionsResult compares against it.
	 */
	private static final int REQUEST_CODE_PERMISSION = 1000;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);

		setContentView(R.layout.wechat_send_to_wx);
	    
	    // Must run after setContentView, because every findViewById in initView needs the inflated
	    // layout; before that the lookups return null and setOnClickListener throws.
	    initView();
	    
	    
	}
	
	/**
	 * 初始化界面控件
	 */
	private void initView() {
		// Opens an editable text dialog prefilled with the given line; nothing is sent until its
		// share button is pressed.
		findViewById(R.id.send_text).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				shareTextToWX(SendToWXActivity.this, "分享快乐短剧到微信", mTargetScene);
			}
		});
		
		findViewById(R.id.send_img).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// whichButton is the index of the tapped item from the resource array, matched
				// against the MMAlertSelect constants; any other index does nothing.
				MMAlert.showAlert(SendToWXActivity.this, getString(R.string.wechat_send_img), getResources().getStringArray(R.array.wechat_send_img_item),null, new MMAlert.OnAlertSelectId() { 
					@Override 
					public void onClick(int whichButton) { 
						switch (whichButton) { 
						case MMAlertSelect1: 
							// Sends a fixed file from the DCIM folder of external storage; when it
							// is absent, sendWechatImageMessage shows the not-exist toast and
							// returns.
							File file = new File(Environment.getExternalStorageDirectory(), "/DCIM/test.png");
							sendWechatImageMessage(SendToWXActivity.this, file, mTargetScene);
							break; 
						case MMAlertSelect2: 
							//申请读取外部存储的权限
							if (ContextCompat.checkSelfPermission(SendToWXActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
								// The permission is requested only when not yet granted; the
								// picker below is launched in the same click in both cases.
								ActivityCompat.requestPermissions(SendToWXActivity.this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_CODE_PERMISSION);
							}

							//调用相册选择图片
							Intent intent = new Intent();
							intent.setType("image/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							// The chosen image comes back in onActivityResult under
							// REQUEST_CODE_PICK_IMAGE and is sent with the scene current at that
							// moment.
							SendToWXActivity.this.startActivityForResult(intent, REQUEST_CODE_PICK_IMAGE);
							break; 
						} 
						} 
					}); 

			}

		});

		findViewById(R.id.send_music).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MMAlert.showAlert(SendToWXActivity.this, getString(R.string.wechat_send_music), getResources().getStringArray(R.array.wechat_send_music_item),null, new MMAlert.OnAlertSelectId() {
					@Override 
					public void onClick(int whichButton) {
						switch (whichButton) { 
						case MMAlertSelect1:
							// Opens VideoActivity; this option sends nothing to WeChat.
							Intent intent = new Intent(SendToWXActivity.this, VideoActivity.class);
							startActivity(intent);
							break;
						case MMAlertSelect2:
							// Hands scheduling to TaskUtil, naming NotificationReceiver as the
							// receiving class; nothing is sent to WeChat.
							TaskUtil.INSTANCE.setNextReminder(SendToWXActivity.this, 3000, 110, 8, 25, true, NotificationReceiver.class);
							break;
						}
						} 
					}); 

			}

		});
		
		findViewById(R.id.send_video).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MMAlert.showAlert(SendToWXActivity.this, getString(R.string.wechat_send_video), getResources().getStringArray(R.array.wechat_send_video_item),null, new MMAlert.OnAlertSelectId() {
					@Override 
					public void onClick(int whichButton) {
						switch (whichButton) { 
						case MMAlertSelect1:
							// Shares a network video by its page URL with no low-band URL; the
							// thumbnail is fetched from the image URL before the request goes out.
							sendWechatNetworkVideoMessage(SendToWXActivity.this, Uri.parse("https://www.bilibili.com/video/BV1jTzGYNEwu/?share_source=copy_web&vd_source=a6a09cd6a03a44cefd6a901c63212145"), null, Uri.parse("https://www.shortplay.example/template/nex_beauti_200202/neoconex/index/slider3.png"),"TestVideo Name", "TestVideoDescription", mTargetScene);
							break; 
						case MMAlertSelect2: 
							// Builds the request inline with only a low-band URL and no thumbnail,
							// and, unlike sendVideoMessageToWX, sets no openId.
							WXVideoObject object = new WXVideoObject();
							object.videoLowBandUrl = "https://www.bilibili.com/video/BV1jTzGYNEwu/?share_source=copy_web&vd_source=a6a09cd6a03a44cefd6a901c63212145";
							WXMediaMessage msg = new WXMediaMessage(object);
							msg.mediaTagName = "mediaTagName";
							msg.messageAction = "MESSAGE_ACTION_SNS_VIDEO#gameseq=1491995805&GameSvrEntity=87929&RelaySvrEntity=2668626528&playersnum=10";
							msg.title = "Video Title";
							msg.description = "Video Description";

							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = buildTransaction("video");
							req.message = msg;
							req.scene = mTargetScene;
							api.sendReq(req);

							break; 
						case MMAlertSelect3: 
							//选择本地视频：朋友圈通过微信文件视频分享，其它场景通过系统分享
							Intent intent = new Intent();
							intent.setType("video/*");
							intent.setAction(Intent.ACTION_GET_CONTENT);
							intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							// Timeline picks return under REQUEST_CODE_SHARE_FILE_VIDEO_BY_WX and
							// go to sendWechatFileVideoMessage. Picks for other scenes return
							// under REQUEST_CODE_SHARE_VIDEO_BY_SYS and go to
							// shareVideoToWechatBySystem.
							if ( mTargetScene == SendMessageToWX.Req.WXSceneTimeline) {
								SendToWXActivity.this.startActivityForResult(intent, REQUEST_CODE_SHARE_FILE_VIDEO_BY_WX);
							} else {
								SendToWXActivity.this.startActivityForResult(intent, REQUEST_CODE_SHARE_VIDEO_BY_SYS);
							}

							break; 
						} 
						} 
					}); 

			}

		});
		
		findViewById(R.id.send_webpage).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MMAlert.showAlert(SendToWXActivity.this, getString(R.string.wechat_send_webpage), getResources().getStringArray(R.array.wechat_send_webpage_item),null, new MMAlert.OnAlertSelectId() {
					@Override 
					public void onClick(int whichButton) { 
						switch (whichButton) { 
						case MMAlertSelect1: 
							// Shares a fixed page URL with a thumbnail loaded from the given image
							// URL.
							shareWebPageToWX(SendToWXActivity.this, Uri.parse("https://www.bilibili.com/video/BV1jTzGYNEwu/?share_source=copy_web&vd_source=a6a09cd6a03a44cefd6a901c63212145"),Uri.parse("https://www.shortplay.example/template/nex_beauti_200202/neoconex/index/slider3.png"), "TestWebPage Title", "TestWebPage Description",mTargetScene);
							break; 
						}

				}
						});

			}

		});


		findViewById(R.id.get_token).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Starts WeChat authorization with the listed scopes. The answer is not handled
				// here; the login fields are filled only when an intent with msgtype
				// get_wechat_token_info reaches this activity.
				SendAuth.Req req = new SendAuth.Req();
				req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact";
				req.state = "none";
				api.sendReq(req);
			}
		});

		findViewById(R.id.get_info).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Both openId and accessToken must be set, which happens only after a
				// get_wechat_token_info intent. unionId, refreshToken and scope are passed on even
				// when null.
				if (user_openId != null && accessToken != null) {
					Intent intent = new Intent(SendToWXActivity.this, UserInfoActivity.class);
					intent.putExtra("openId", user_openId);
					intent.putExtra("unionId", user_unionId);
					intent.putExtra("accessToken", accessToken);
					intent.putExtra("refreshToken", refreshToken);
					intent.putExtra("scope", scope);
					intent.putExtra("expires_in", expiredDuration);
					startActivity(intent);
				} else {
					// Without login data the user is told to authorize first and is taken to
					// TaskCenterActivity instead.
					showToast("请先获取code");
					//直接进入任务页面
					Intent intent = new Intent(SendToWXActivity.this, TaskCenterActivity.class);
					startActivity(intent);
				}
			}
		});

		findViewById(R.id.unregister).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Calls the SDK's unregisterApp on the shared api; the button does nothing else.
				api.unregisterApp();
			}
		});

	}

	private void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes 257, 258 and 259 are matched as bare numbers, the rest through the
		// constants above; a code with no case is ignored.
		switch (requestCode) {
			case REQUEST_CODE_PICK_IMAGE:
				// All three conditions are needed, because a cancelled picker returns no data and
				// getData() is null when the result carries no single URI.
				if ( resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
					Uri imageUri = data.getData();
					if (imageUri != null) {
						sendWechatImageMessage(SendToWXActivity.this, imageUri, mTargetScene);
					} else {
						Toast.makeText(SendToWXActivity.this, "Picked image uri is null", Toast.LENGTH_LONG).show();
					}

				} else {
					Toast.makeText(SendToWXActivity.this, "Failed to pick image", Toast.LENGTH_LONG).show();
				}
				break;
			// Sends an app-extend message whose file path CameraUtil works out from the result
			// data and the tencent folder under SDCARD_ROOT; Util.extractThumbNail cuts the
			// thumbnail from that file at 150x150.
			case 257:
				if (resultCode == Activity.RESULT_OK) {
					WXAppExtendObject appdata = new WXAppExtendObject();
					appdata.filePath = CameraUtil.getResultPhotoPath(this, data, SDCARD_ROOT +"/tencent/");
					appdata.extInfo = "this is ext info";

					WXMediaMessage msg = new WXMediaMessage();
					msg.setThumbImage(Util.extractThumbNail(appdata.filePath, THUMB_SIZE, THUMB_SIZE, true));
					msg.title = "this is title";
					msg.description = "this is description";
					msg.mediaObject = appdata;

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("appdata");
					req.message = msg;
					req.scene = mTargetScene;
					api.sendReq(req);
				}
				break;
			case 258:
				if (resultCode == Activity.RESULT_OK) {
					// Exceptions from sendWechatVideoMessage2 are only logged; its own checks
					// report a missing file by toast.
					Uri uri = data.getData();
					try {
						sendWechatVideoMessage2(SendToWXActivity.this, uri, mTargetScene);
					} catch (Exception e) {
						Log.e("SendToWxActivity", "sendWechatVideoMessage exception  = " + e.getMessage());
					}
				}
				break;
			// Sends a game video file. The path is read from column 1 of the query's first row, or
			// from the URI's path when the query returns no cursor. A null path, or a file that is
			// not on disk, ends the branch with a toast before any request is built.
			case 259:
				if (resultCode == Activity.RESULT_OK) {
					Uri videoUri = data.getData();
					Cursor cursor = getContentResolver().query(videoUri, null, null, null, null);
					String videoPath;
					if (cursor != null) {
						cursor.moveToFirst();
						videoPath = cursor.getString(1);
						cursor.getString(2);
						cursor.getString(3);
						cursor.close();
					} else {
						videoPath = videoUri.getPath();
					}
					if (videoPath == null) {
						Toast.makeText(this, "video path not existed.", Toast.LENGTH_LONG).show();
						return;
					}
					WXGameVideoFileObject gameVideo = new WXGameVideoFileObject();
					gameVideo.filePath = videoPath;
					if (!new File(gameVideo.filePath).exists()) {
						Toast.makeText(this, "video is not existed.", Toast.LENGTH_LONG).show();
						return;
					}
					gameVideo.videoUrl = "http://shzjwxsns.video.qq.com/102/20202/snsvideodownload?filekey=30270201010420301e02016604025348041073ff7a3ff67948755d57c9c409db2a8602032cbed00400&hy=SH&storeid=32303137303431373039343430323030306138383362613562303238613436663561333230613030303030303636&bizid=1023";
					gameVideo.thumbUrl = "http://vweixinthumb.tc.qq.com/150/20250/snsvideodownload?filekey=30270201010420301e02020096040253480410d97d9ca5a4001348336662c5b432e50b020261820400&hy=SH&storeid=32303137303431373039343430323030306130393635613562303238613436663561333230613030303030303936&bizid=1023";
					WXMediaMessage msg = new WXMediaMessage(gameVideo);
					msg.mediaTagName = "mediaTagName";
					msg.messageAction = "MESSAGE_ACTION_SNS_VIDEO#gameseq=1491995805&GameSvrEntity=87929&RelaySvrEntity=2668626528&playersnum=10";
					msg.title = "Video Title";
					msg.description = "Video Description";

					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("video");
					req.message = msg;
					// The scene here is the literal 3 rather than mTargetScene, so the radio
					// buttons do not affect this branch.
					req.scene = 3;
					api.sendReq(req);
				}
				break;
			// Same guard as the image branch; the URI is then checked and converted inside
			// shareVideoToWechatBySystem.
			case REQUEST_CODE_SHARE_VIDEO_BY_SYS:
				if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
					Uri currUri = data.getData();
					if( currUri != null) {
						shareVideoToWechatBySystem(SendToWXActivity.this, currUri, mTargetScene);
					} else {
						Toast.makeText(SendToWXActivity.this, "shareVideoToWechatBySystem: Shared Video Uri is null", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(SendToWXActivity.this, "shareVideoToWechatBySystem: Failed to share video", Toast.LENGTH_LONG).show();
				}
				break;
			// Reached when the chooser started by shareVideoToWechatBySystem returns; the toast is
			// shown whatever resultCode is.
			case RESULT_SHARE_VIDEO_BY_SYS:
				Toast.makeText(SendToWXActivity.this, "成功分享视频到微信", Toast.LENGTH_LONG).show();
				break;
			// Timeline video picks land here; sendWechatFileVideoMessage converts the URI and
			// sends it as a video file object.
			case REQUEST_CODE_SHARE_FILE_VIDEO_BY_WX:
				if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
					Uri currUri2 = data.getData();
					if( currUri2 != null) {
						sendWechatFileVideoMessage(SendToWXActivity.this, currUri2, mTargetScene);
					} else {
						Toast.makeText(SendToWXActivity.this, "sendWechatFileVideoMessage: Shared Video Uri is null", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(SendToWXActivity.this, "sendWechatFileVideoMessage: Failed to share video", Toast.LENGTH_LONG).show();
				}
				break;
			case RESULT_SHARE_FILE_VIDEO_BY_WX:
				Toast.makeText(SendToWXActivity.this, "成功分享本地视频到微信", Toast.LENGTH_LONG).show();
				break;
		}
	}

	/**
	 * 每次启动时统一只采用新的intent
	 * @param intent
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent rather than the one that first
		// started the activity.
		setIntent(intent);
		Util.showToast(this, "SendToWXActivity onNewIntent is called");
		if (intent != null) {
			String msgType = intent.getStringExtra("msgtype");
			// An intent with a missing or empty msgtype extra only produces the debug toast above.
			if (msgType == null || msgType.isEmpty()) {
				return;
			}
			Util.showToast(this, "SendToWXActivity onNewIntent with msgType = " + msgType);
			switch (msgType) {
				// All six fields are overwritten from the extras on every such intent, so an
				// absent extra resets its field to null; expires_in falls back to 7200.
				case "get_wechat_token_info":
					//显示授权获取到的用户信息
					user_openId = intent.getStringExtra("openId");
					user_unionId = intent.getStringExtra("unionId");
					accessToken = intent.getStringExtra("accessToken");
					refreshToken = intent.getStringExtra("refreshToken");
					scope = intent.getStringExtra("scope");
					expiredDuration = intent.getIntExtra("expires_in", 7200);
					// Values are persisted only when openId is non-empty, so an intent without it
					// neither writes nor clears the stored values; getOpenId later reads openid
					// back.
					if ((user_openId != null) && !user_openId.isEmpty()) {
						//存储到本地
						SecurePreferences.saveToken("openid", user_openId);
						SecurePreferences.saveToken("unionid", user_unionId);
						SecurePreferences.saveToken("wechat_access_token", accessToken);
						SecurePreferences.saveToken("wechat_refresh_token", refreshToken);
						SecurePreferences.saveToken("wechat_expiration_in", Integer.toString(expiredDuration));
					}
					Util.showToast(this , "user_openId = " + user_openId);
					break;
				case "share_webpage_to_wx":
					String webpageUrl = intent.getStringExtra("wechat_share_url");
					String thumbnailUri = intent.getStringExtra("wechat_share_thumbnail_uri");
					String title = intent.getStringExtra("wechat_share_title");
					String description = intent.getStringExtra("wechat_share_description");
					// The scene comes straight from the extra, 0 when absent. It bypasses
					// setTargetScene's check and leaves mTargetScene unchanged.
					int targetScene = intent.getIntExtra("wechat_share_target_scene", 0);
					Util.showToast(this , "ShareWebPageToWx with  webpageUrl = " + webpageUrl);
					// A missing or empty URL sends nothing, with no error beyond the toast above;
					// a missing thumbnail extra becomes a null Uri.
					if (webpageUrl != null && !webpageUrl.isEmpty()) {
						try{
							// 缩略图可选，未提供时传 null
							shareWebPageToWX(SendToWXActivity.this, Uri.parse(webpageUrl), thumbnailUri != null ? Uri.parse(thumbnailUri) : null,title,description,targetScene);
						} catch (Exception e) {
							Log.d(TAG, e.getMessage());
							Util.showToast(this, "ShareWebPageToWx with  exception = " + e.getMessage());
						}

					}
			}
		}
	}

	private void getExtraInfo() {
		Intent intent = getIntent();
		if (null == intent) {
			return;
		}

		String msgType = intent.getStringExtra("msgtype");
		if (msgType == null || msgType.isEmpty()) {
			return;
		}
		Util.showToast(this, "SendToWXActivity getExtraInfo with msgType = " + msgType);

		switch (msgType) {
			case "get_wechat_token_info":
				//显示授权获取到的用户信息
				user_openId = intent.getStringExtra("openId");
				user_unionId = intent.getStringExtra("unionId");
				accessToken = intent.getStringExtra("accessToken");
				refreshToken = intent.getStringExtra("refreshToken");
				scope = intent.getStringExtra("scope");
				expiredDuration = intent.getIntExtra("expires_in", 7200);
				if ((user_openId != null) && !user_openId.isEmpty()) {
					//存储到本地
					SecurePreferences.saveToken("openid", user_openId);
					SecurePreferences.saveToken("unionid", user_unionId);
					SecurePreferences.saveToken("wechat_access_token", accessToken);
					SecurePreferences.saveToken("wechat_refresh_token", refreshToken);
					SecurePreferences.saveToken("wechat_expiration_in", Integer.toString(expiredDuration));
				}
				Util.showToast(this , "user_openId = " + user_openId);
				break;
			case "share_webpage_to_wx":
				String webpageUrl = intent.getStringExtra("wechat_share_url");
				String thumbnailUri = intent.getStringExtra("wechat_share_thumbnail_uri");
				String title = intent.getStringExtra("wechat_share_title");
				String description = intent.getStringExtra("wechat_share_description");
				int targetScene = intent.getIntExtra("wechat_share_target_scene", 0);
				if (webpageUrl != null && !webpageUrl.isEmpty()) {
					try{
						// 缩略图可选，未提供时传 null
						shareWebPageToWX(SendToWXActivity.this, Uri.parse(webpageUrl), thumbnailUri != null ? Uri.parse(thumbnailUri) : null,title,description,targetScene);
					} catch (Exception e) {
						Log.d(TAG, e.getMessage());
						Util.showToast(this, "ShareWebPageToWx with  exception = " + e.getMessage());
					}

				}
		}

	}

	/**
	 * Builds the transaction tag by appending the current time in milliseconds to the type, e.g.
	 * "img" at 12345 ms gives "img12345" and a null type gives "12345". Two calls in the same
	 * millisecond give equal tags.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * Takes the clicks from the scene radio buttons. Views that are not RadioButtons are ignored,
	 * an unchecked event leaves the scene as it is, and ids other than the three scene buttons
	 * change nothing.
	 */
	public void onRadioButtonClicked(View view) {
		if (!(view instanceof RadioButton)) {
			return;
		}

		boolean checked = ((RadioButton) view).isChecked();
		
		switch(view.getId()) {
		case R.id.target_scene_session:
			if (checked)
				mTargetScene = SendMessageToWX.Req.WXSceneSession;
	        break;
	    case R.id.target_scene_timeline:
	    	if (checked)
	    		mTargetScene = SendMessageToWX.Req.WXSceneTimeline;
	        break;
	    case R.id.target_scene_favorite:
	    	if (checked)
	    		mTargetScene = SendMessageToWX.Req.WXSceneFavorite;
	        break;
	    }
	}
	
	/**
	 * Accepts only the session, timeline and favorite scenes; any other value is dropped and the
	 * current scene is kept.
	 */
	public void setTargetScene(int scene) {
		if (scene == SendMessageToWX.Req.WXSceneSession ||
			scene == SendMessageToWX.Req.WXSceneTimeline ||
			scene == SendMessageToWX.Req.WXSceneFavorite) {
			mTargetScene = scene;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CODE_PERMISSION) {

			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

			} else {

			}
		}
	}


	/** 读取本地图片文件并作为图片消息发送到微信
	 * Send Image  to wechat
	 * @param context current context
	 * @param file the image file
	 * @param targetScene scene wechat share to
	 */
	public void sendWechatImageMessage(Context context, File file, int targetScene) {
		// A null or missing file is rejected with a toast before decoding. If the file exists but
		// cannot be decoded, decodeFile yields null and the Bitmap overload reports it as a
		// missing file.
		if (file == null || file.getAbsolutePath() == null || !file.exists()) {
			String errorMsg = context.getString(R.string.wechat_send_img_file_not_exist);
			Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
			Log.e(TAG, errorMsg);
			return;
		}
		try {
			String imagePath = file.getAbsolutePath();
			sendWechatImageMessage(context, BitmapFactory.decodeFile(imagePath), targetScene);
		} catch (Exception e) {
			Toast.makeText(context, "Exception occurred while sending WeChat image message: " + e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e(TAG, "Exception occurred while sending WeChat image message: " + e.getMessage());
		} finally {

		}
	}

		/**
		 * Send Image with wechat
		 * @param context
		 * @param imgUri
		 * @param targetScene
		 */
	public void sendWechatImageMessage(Context context, Uri imgUri, int targetScene) {
		// Existence is judged by isFileExistsByUri, so the provider must return at least one row
		// for the URI; a null URI is rejected first.
		if (imgUri == null || !isFileExistsByUri(imgUri)) {
			String errorMsg = context.getString(R.string.wechat_send_img_file_not_exist) + " with imgUri = " + imgUri;
			Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
			Log.e(TAG, errorMsg);
			return;
		}
		try {
			// Decoding uses this activity's content resolver even when another context is passed;
			// an IOException from the provider is caught and shown.
			sendWechatImageMessage(context, MediaStore.Images.Media.getBitmap(this.getContentResolver(), imgUri), targetScene);
		} catch (Exception e) {
			Toast.makeText(context, "Exception occurred while sending WeChat image message: " + e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e(TAG, "Exception occurred while sending WeChat image message: " + e.getMessage());
		} finally {

		}
	}


	/**
	 * Final step for both image overloads: wraps the bitmap in a WXImageObject, attaches a 150x150
	 * thumbnail and sends it with the given scene. A null bitmap, which the other overloads pass
	 * on when decoding fails, ends with the not-exist toast.
	 */
	public void sendWechatImageMessage(Context context, Bitmap bmp, int targetScene) {
		// 若 Bitmap 对象无效返回
		if (bmp == null) {
			String errorMsg = context.getString(R.string.wechat_send_img_file_not_exist);
			Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
			Log.e(TAG, errorMsg);
			return;
		}

		try {
			WXMediaMessage msg = new WXMediaMessage();
			WXImageObject imgObj = new WXImageObject(bmp);
			msg.mediaObject = imgObj;

			String desc = "WXImageObject:分享图片描述";
			msg.description = desc;

			// 设置缩略图
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);

			// 原图已是缩略图尺寸时 createScaledBitmap 返回同一对象，不能回收
			if (thumbBmp != bmp) {
				bmp.recycle();
			}
			// The thumbnail is scaled to exactly 150x150 whatever the source proportions, so a
			// 1200x600 image is squeezed, not cropped, before Util.bmpToByteArray fills thumbData
			// from it.
			msg.thumbData = Util.bmpToByteArray(thumbBmp, true); // 设置缩略图

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("img"); // transaction字段用于唯一标识一个请求
			req.message = msg;
			req.scene = targetScene;

			api.sendReq(req); // 向微信发送请求
		} catch (Exception e) {
			Toast.makeText(context, "Exception occurred while sending WeChat image message: " + e.getMessage(), Toast.LENGTH_LONG).show();
			Log.e(TAG, "Exception occurred while sending WeChat image message: " + e.getMessage());
		} finally {
		}
	}

	/**
	 * Send Video From System Dir With Share UI
	 * @param context
	 * @param videoUri
	 * @param targetScene
	 */
	private void shareVideoToWechatBySystem(Context context, Uri videoUri, int targetScene) {
		// Hands a picked video to WeChat through the system share intent rather than the SDK. The
		// URI must first resolve to a provider row; the chooser's result returns under
		// RESULT_SHARE_VIDEO_BY_SYS.
		if (videoUri == null || !isFileExistsByUri(videoUri)) {
			String errorMsg = "video file is not existed" + " with videoUri = " + videoUri;
			Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
			Log.e(TAG, errorMsg);
			return;
		}
		// Document URIs from the externalstorage authority become FileProvider URIs under this
		// package's .fileprovider authority; any other URI passes through unchanged.
		Uri providerVideoUri = getProviderUriFromSysUri(context, videoUri);
		if (providerVideoUri == null) {
			String errorMsg = "video file uri is null" + " with pre video uri =" + videoUri;
			Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
			Log.e(TAG, "video file uri is null" );
			return;
		}
		try {
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("video/*");
			sendIntent.putExtra(Intent.EXTRA_STREAM, providerVideoUri);
			// 授予接收活动的临时读取权限
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

			// 只通过系统的分享引擎分享到微信
			sendIntent.setPackage("com.tencent.mm");
			//调用分享功能
			startActivityForResult(Intent.createChooser(sendIntent, "分享视频到"), RESULT_SHARE_VIDEO_BY_SYS);
		} catch ( Exception e) {
			Log.e(TAG, "sendWechatVideoMessage with exception = " + e.getMessage());
		}
	}


	/**
	 * Sends a video by URL: videoUri becomes the full-quality URL and builtInVideoUri the low-band
	 * URL. The request goes out only once a thumbnail is settled, which happens after this method
	 * returns when thumbUri is given.
	 */
	public void sendWechatNetworkVideoMessage(Context currContext, Uri videoUri, Uri builtInVideoUri,  Uri thumbUri, String title, String description, int currTargetScene) {
		// Passes when at least one of the two URLs is non-null and non-empty, e.g. a null videoUri
		// with a low-band URL still goes on.
		if ((videoUri == null || videoUri.toString().isEmpty()) && (builtInVideoUri == null || builtInVideoUri.toString().isEmpty())) {
			String errorMsg = "sendWechatNetworkVideoMessage: video uri is null";
			Toast.makeText(currContext, errorMsg, Toast.LENGTH_LONG).show();
			Log.e(TAG, errorMsg);
			return;
		}
		try {
			WXVideoObject object = new WXVideoObject();
//					object.videoUrl 原画视频Url地址
//					object.videoLowBandUrl 设置视频的低压缩格式Url地址。
			if (videoUri != null) {
				object.videoUrl = videoUri.toString();
			}
			if (builtInVideoUri != null) {
				object.videoLowBandUrl = builtInVideoUri.toString();
			}

			showToast("sendWechatNetworkVideoMessage: video uri  = " + videoUri + "; lowBandVideoUri = " + builtInVideoUri);

			// Final because the Picasso callbacks fill its thumbData later and then send it
			// themselves.
			final WXMediaMessage msg = new WXMediaMessage(object);
			msg.title = title;
			msg.description = description;

			// With a thumbnail URL, exactly one callback sends the request: on load with the image
			// squared to 150, or on failure with a thumbnail generated from videoUri.
			if (thumbUri != null && !thumbUri.toString().isEmpty()) {
				Picasso.get().load(thumbUri).into(thumbTarget = new Target() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
						// 调整缩略图大小
							Bitmap thumbBitmap;
						try {
							// If squaring the loaded image throws, the catch below substitutes the
							// default thumbnail, so the message is still sent.
							if (bitmap != null) {
								thumbBitmap = VideoThumbnailGenerator.createSquareThumbnail(bitmap, THUMB_SIZE);
								msg.thumbData = Util.bmpToByteArray(thumbBitmap, true);
							} else {
								//生成视频的缩略图
								msg.thumbData = VideoThumbnailGenerator.createThumbnailByteArray(currContext, videoUri, THUMB_SIZE);
							}
							} catch (Exception e) {
								Log.e(TAG, "Error creating thumbnail: " + e.getMessage());
								msg.thumbData = VideoThumbnailGenerator.createDefaultThumbnailByteArray(currContext, THUMB_SIZE);
							}
						sendVideoMessageToWX(msg,"video", currTargetScene);
						}

					@Override
					public void onBitmapFailed(Exception e, Drawable errorDrawable) {
						Log.e(TAG, "sendWechatNetworkVideoMessage with exception =" + e.getMessage());
						// On load failure the thumbnail is generated from videoUri instead, and
						// the message is still sent.
						msg.thumbData = VideoThumbnailGenerator.createThumbnailByteArray(currContext, videoUri, THUMB_SIZE);
						sendVideoMessageToWX(msg,"video", currTargetScene);
					}

					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {
					}
				});
			} else {
				// Without a thumbnail URL the thumbnail comes from videoUri, and the request goes
				// out before this method returns.
				msg.thumbData = VideoThumbnailGenerator.createThumbnailByteArray(currContext, videoUri, THUMB_SIZE);
				sendVideoMessageToWX(msg,"video", currTargetScene);
			}
		} catch ( Exception e) {
			// Covers only the synchronous part; exceptions inside the Picasso callbacks happen
			// later and are not caught here.
			Log.e(TAG, "sendWechatNetworkVideoMessage with exception = " + e.getMessage());
		}
	}

	/**
	 * Wraps a prepared message in a request with a time-stamped transaction. The openId from
	 * getOpenId is attached only when non-empty.
	 */
	private void sendVideoMessageToWX(WXMediaMessage msg, String transactionName, int targetScene) {
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction(transactionName);
		req.message = msg;
		req.scene = targetScene;
		String openId = getOpenId();
		if (openId != null && !openId.isEmpty()) {
			req.openId = openId;
		}
		api.sendReq(req);

	}
	/**
	 * Builds the request the same way as sendVideoMessageToWX, for the web page share; the message
	 * must already carry its thumbnail.
	 */
	private void sendWebPageMessageToWX(WXMediaMessage msg, String transactionName, int targetScene) {
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = buildTransaction(transactionName);
		req.message = msg;
		req.scene = targetScene;
		String openId = getOpenId();
		if (openId != null && !openId.isEmpty()) {
			req.openId = openId;
		}
		api.sendReq(req);

	}

	/**
	 * Send Video by uri
	 * @param context
	 */
	private void sendWechatVideoMessage2(Context context, Uri videoUri, int targetScene) {
		// Sends a picked local video as a WXVideoObject. The content URI must resolve to a row.
		// getFileProtocolUri then rewrites it to a file URI, or returns it unchanged when it
		// cannot, so the video URL may remain a content URI.
		if (videoUri == null || !isFileExistsByUri(videoUri)) {
			String errorMsg = "video file is not existed" + " with videoUri = " + videoUri;
			Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
			Log.e(TAG, errorMsg);
			return;
		}
		Uri newVideoUri = getFileProtocolUri(context, videoUri);
		if (newVideoUri == null) {
			String errorMsg = "video file uri is null" + " with pre video uri =" + videoUri;
			Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
			Log.e(TAG, "video file uri is null" );
			return;
		}
		Toast.makeText(context, "newVideoUri = " + newVideoUri, Toast.LENGTH_LONG).show();
		try {
			String videoPath = newVideoUri.toString();
			String videoName = getNameFromUri(context, videoUri);
			WXVideoObject video = new WXVideoObject();
			video.videoUrl = videoPath;
			WXMediaMessage msg = new WXMediaMessage(video);
			msg.title = videoName;
			msg.description = "分享视频";
			// The thumbnail comes from the converted URI; when no frame is produced, the bundled
			// default_thumb drawable is scaled to 150x150 instead.
			Bitmap bitmap = VideoThumbnailGenerator.generateThumbnail(context, newVideoUri);
			if ( bitmap != null ) {
				Bitmap bm = VideoThumbnailGenerator.createSquareThumbnail(bitmap, THUMB_SIZE);
				bitmap.recycle();
				msg.thumbData = Util.bmpToByteArray(bm, true);
			} else {
				Bitmap bm1 = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumb);
				Bitmap bm2 = Bitmap.createScaledBitmap(bm1, THUMB_SIZE, THUMB_SIZE, true);
				bm1.recycle();
				msg.thumbData = Util.bmpToByteArray(bm2, true);
			}

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("video");
			req.message = msg;
			req.scene = targetScene;
			// Unlike the helpers for network video and web pages, this assigns openId even when
			// getOpenId returns null.
			req.openId = getOpenId();
			showToast("req = " + req.toString() + ";videoPath = " + videoPath);
			api.sendReq(req);
		} catch ( Exception e) {
			Log.e(TAG, "sendWechatVideoMessage with exception = " + e.getMessage());
		}
	}
	/**
	 * Send Video From System Dir With Wechat Sending
	 * @param context
	 */
	private void sendWechatFileVideoMessage(Context context, Uri videoUri, int targetScene) {
		// Sends a picked video as a WXVideoFileObject for timeline sharing. The URI is checked,
		// converted to a FileProvider URI by getProviderUriFromSysUri, and that URI's string
		// becomes the file path.
		if (videoUri == null || !isFileExistsByUri(videoUri)) {
			String errorMsg = "video file is not existed" + " with videoUri = " + videoUri;
			Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
			Log.e(TAG, errorMsg);
			return;
		}
		Uri newVideoUri = getProviderUriFromSysUri(context, videoUri);
		if (newVideoUri == null) {
			String errorMsg = "video file uri is null" + " with pre video uri =" + videoUri;
			Toast.makeText(context, errorMsg, Toast.LENGTH_LONG).show();
			Log.e(TAG, "video file uri is null" );
			return;
		}
		Toast.makeText(context, "newVideoUri = " + newVideoUri, Toast.LENGTH_LONG).show();
		try {
			String videoPath = newVideoUri.toString();
			String videoName = getNameFromUri(context, videoUri);
			WXVideoFileObject video = new WXVideoFileObject();
			video.filePath = videoPath;
			// An explicit grant is needed because the URI travels inside the SDK message, not in
			// an intent carrying FLAG_GRANT_READ_URI_PERMISSION; without it the WeChat package
			// cannot open a FileProvider URI.
			context.grantUriPermission("com.tencent.mm", newVideoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			WXMediaMessage msg = new WXMediaMessage(video);
			msg.title = videoName;
			msg.description = "分享视频";
			Bitmap bitmap = VideoThumbnailGenerator.generateThumbnail(context, newVideoUri);
			if ( bitmap != null ) {
				Bitmap bm = VideoThumbnailGenerator.createSquareThumbnail(bitmap, THUMB_SIZE);
				bitmap.recycle();
				msg.thumbData = Util.bmpToByteArray(bm, true);
			} else {
				Bitmap bm1 = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumb);
				Bitmap bm2 = Bitmap.createScaledBitmap(bm1, THUMB_SIZE, THUMB_SIZE, true);
				bm1.recycle();
				msg.thumbData = Util.bmpToByteArray(bm2, true);
			}

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("video");
			req.message = msg;
			req.scene = targetScene;
			req.openId = getOpenId();
			showToast("req = " + req.toString() + ";videoPath = " + videoPath);
			api.sendReq(req);
		} catch ( Exception e) {
			Log.e(TAG, "sendWechatVideoMessage with exception = " + e.getMessage());
		}
	}

	/**
	 * Share Webpage by webpageUri
	 * @param currContext current context
	 * @param currTargetScene Wechat Application Sending Scene
	 * 缩略图通过 Picasso 加载
	 */
	public void shareWebPageToWX(Context currContext, Uri webpageUri, Uri thumbNailUri, String title, String description, int currTargetScene) {
		// Requires a non-empty page URL, while title and description are copied as given, null
		// included. The default thumbnail is used when no thumbnail URI is given or loading fails.
		if (webpageUri == null || webpageUri.toString().isEmpty()) {
			String errorMsg = "shareWebPageToWX: webpageUrl is null";
			Toast.makeText(currContext, errorMsg, Toast.LENGTH_LONG).show();
			Log.e(TAG, errorMsg);
			return;
		}
		try {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = webpageUri.toString();
			showToast("shareWebPageToWX: webpageUrl  = " + webpageUri + "; thumbNailUri = " + thumbNailUri);
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = title;
			msg.description = description;

			// Exactly one of the two callbacks sends the request after setting the thumbnail;
			// until then thumbTarget holds the listener.
			if (thumbNailUri != null && !thumbNailUri.toString().isEmpty()) {
				Picasso.get().load(thumbNailUri).into(thumbTarget = new Target() {
					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
						// 调整缩略图大小
						Bitmap thumbBitmap;
						try {
							if (bitmap != null) {
								thumbBitmap = VideoThumbnailGenerator.createSquareThumbnail(bitmap, THUMB_SIZE);
								msg.thumbData = Util.bmpToByteArray(thumbBitmap, true);
							} else {
								//使用默认缩略图
								msg.thumbData = VideoThumbnailGenerator.createDefaultThumbnailByteArray(currContext, THUMB_SIZE);
							}
						} catch (Exception e) {
							Log.e(TAG, "Error creating thumbnail: " + e.getMessage());
							msg.thumbData = VideoThumbnailGenerator.createDefaultThumbnailByteArray(currContext, THUMB_SIZE);
						}
						// Sent from the callback, so it runs after shareWebPageToWX has returned
						// and the outer catch no longer applies.
						sendWebPageMessageToWX(msg, "webpage", currTargetScene);
					}

					@Override
					public void onBitmapFailed(Exception e, Drawable errorDrawable) {
						Log.e(TAG, "Failed to load bitmap: " + e.getMessage());
						msg.thumbData = VideoThumbnailGenerator.createDefaultThumbnailByteArray(currContext, THUMB_SIZE);
						sendWebPageMessageToWX(msg, "webpage", currTargetScene);
					}

					@Override
					public void onPrepareLoad(Drawable placeHolderDrawable) {
					}
				});
			} else {
				msg.thumbData = VideoThumbnailGenerator.createDefaultThumbnailByteArray(currContext, THUMB_SIZE);
				sendWebPageMessageToWX(msg, "webpage", currTargetScene);
			}
		} catch ( Exception e) {
			Log.e(TAG, "shareWebPageToWX with exception = " + e.getMessage());
		}
	}
	/**
	 * Shows the text in an editable MMAlert dialog and sends it as a WXTextObject when the share
	 * button is pressed; the cancel button has no listener. If the editor is empty at that point,
	 * nothing is sent.
	 */
	public void shareTextToWX(Context context, String shareContent, int targetScene){
		EditText editor = new EditText(context);
		// -1 and -2 are the MATCH_PARENT and WRAP_CONTENT layout constants: full width, with the
		// height fitting the text.
		editor.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
		if (shareContent != null && !shareContent.isEmpty()) {
			editor.setText(shareContent);
		} else {
			editor.setText(R.string.wechat_send_text_default);
		}
		MMAlert.showAlert(context,
				getResources().getString(R.string.wechat_send_text),
				editor,
				getString(R.string.wechat_app_share),
				getString(R.string.wechat_app_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String content = editor.getText().toString();
						// toString never returns null, so only the empty check matters; clearing
						// the field and confirming sends nothing.
						if (content != null && !content.isEmpty()) {
							WXTextObject textObj = new WXTextObject();
							textObj.text = content;

							WXMediaMessage msg = new WXMediaMessage();
							msg.mediaObject = textObj;
							msg.description = content;
							msg.mediaTagName = "快乐短剧";
							SendMessageToWX.Req req = new SendMessageToWX.Req();
							req.transaction = buildTransaction("text");
							req.message = msg;
							req.scene = mTargetScene;
							api.sendReq(req);
						}
					}
				}, null
		);
	}

	/**
	 * Looks up the openId in order: the field set by onNewIntent, then the openid stored in
	 * SecurePreferences, then DiscuzAPI.getWechatTokenInfo(). Empty values are skipped, and the
	 * result is null when all three give nothing.
	 */
	public String getOpenId() {
		String openId = null;
		if (user_openId != null && !user_openId.isEmpty()) {
			openId = user_openId;
		} else {
			String token = SecurePreferences.getToken("openid");
			//本地获取token信息,如果本地无数据，则访问接口
			if (token != null && !token.isEmpty()) {
				openId = token;
			} else {
				WXAccessTokenBean tokenBean = DiscuzAPI.getWechatTokenInfo();
				if (tokenBean != null) {
					openId = tokenBean.getOpenid();
				}
			}
		}
		return  openId;
	}

	/**
	 * Reads the DISPLAY_NAME column of the first row. It returns "SharedVideo" for a null URI, no
	 * rows, a missing column or any query error, and null if the column holds null.
	 */
	public static String getNameFromUri(Context context, Uri uri) {
		// 尝试从 URI 获取文件名
		String fileName = "SharedVideo"; // 默认名称
		if (uri != null) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, null, null, null, null);
				if (cursor != null && cursor.moveToFirst()) {
					int nameIndex = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
					fileName = cursor.getString(nameIndex);
				}
			} catch (Exception e) {
				Log.e(TAG, "getNameFromUri with exception = " + e.getMessage());
			} finally {
					if (cursor != null) {
					cursor.close();
				}
			}
		}
		return fileName;
	}

	/**
	 * Returns the path part of a document id, e.g. "primary:Movies/a.mp4" gives "Movies/a.mp4" and
	 * "ABCD-1234:DCIM/v.mp4" gives "DCIM/v.mp4"; a non-document URI gives null.
	 */
	public static String getProviderPathFromSysUri(Context context, Uri uri) {
		if (DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			if (docId.startsWith("primary:")) {
				return docId.substring("primary:".length());
			} else
			{
				return getSubstringAfterFirstColon(docId);
			}
		}
		return null;
	}

	/**
	 * Treats a URI as existing when a query on it returns at least one row. The file on disk is
	 * not checked, and any provider exception counts as absent.
	 */
	private boolean isFileExistsByUri(Uri videoUri) {
		ContentResolver resolver = this.getContentResolver();
		try (Cursor cursor = resolver.query(videoUri, null, null, null, null)) {
			boolean exists = cursor != null && cursor.moveToFirst();
			if (cursor != null) {
				cursor.close();
			}
			return exists;
		} catch (Exception e) {
			Log.e(TAG, "Exception occurred while isFileExistsByUri()," + "details =  " + e.getMessage());
			return false;
		}
	}

	/**
	 * Returns the text after the first colon, e.g. "a:b:c" gives "b:c". Null, empty or colon-free
	 * input comes back unchanged, and so does input whose first colon is its last character, like
	 * "abc:".
	 */
	public static String getSubstringAfterFirstColon(String originalString) {
		if (originalString == null || originalString.isEmpty()) {
			return originalString;
		}

		int firstColonIndex = originalString.indexOf(':');

		// 如果冒号存在且不是字符串的最后一个字符
		if (firstColonIndex != -1 && firstColonIndex + 1 < originalString.length()) {
			return originalString.substring(firstColonIndex + 1);
		} else {
			return originalString; // 返回原字符串如果没有冒号或冒号是最后一个字符
		}
	}
	private void initShareVideoIntent(String mixFlag, Uri fileUri) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("video/*"); // 先设置Intent为发送视频

		// 获取设备上能够处理分享Intent的应用列表
		List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, PackageManager.MATCH_DEFAULT_ONLY);
		boolean matchedFlag = false;
		if (!resInfo.isEmpty()) {
			for (ResolveInfo info : resInfo) {
				if (info.activityInfo.name.contains(mixFlag)) {
					// 指定Intent的目标
					share.putExtra(Intent.EXTRA_SUBJECT, "subject");
					share.putExtra(Intent.EXTRA_TEXT, "description");
					share.putExtra(Intent.EXTRA_STREAM, fileUri);

					// 设置具体的分享对象
					share.setPackage(info.activityInfo.packageName);
					share.setClassName(info.activityInfo.packageName, info.activityInfo.name);
					matchedFlag = true;
					// 一旦找到匹配的应用，退出循环
					break;
				}
			}
			// 如果找到了匹配的应用，启动分享活动
			if (matchedFlag) {
				startActivityForResult(Intent.createChooser(share, "分享视频到"), RESULT_SHARE_VIDEO_BY_SYS
				);
			}
		}
	}

	/**
	 * Turns an externalstorage document URI into a FileProvider URI. The last segment, e.g.
	 * "primary:Movies/clip.mp4", loses everything up to the first colon, and "Movies/clip.mp4" is
	 * resolved under the primary external storage directory. getUriForFile throws
	 * IllegalArgumentException when the file lies outside the paths configured for the authority.
	 * Other schemes, other authorities and ids without a colon return the input unchanged.
	 */
	public static Uri getProviderUriFromSysUri(Context context, Uri contentUri) {
		if ("content".equals(contentUri.getScheme())) {
			// 检查 URI 的 authority
			if ("com.android.externalstorage.documents".equals(contentUri.getAuthority())) {
				// 获取路径的最后一部分
				String documentId = contentUri.getLastPathSegment();
				Toast.makeText(context, "document id =" + documentId, Toast.LENGTH_LONG).show();
				if (documentId != null && documentId.contains(":")) {
					// 解析文件存储位置
					String selectedFile = documentId.substring(documentId.indexOf(':') + 1);

					Toast.makeText(context, "selectedFile =" + selectedFile, Toast.LENGTH_LONG).show();

					// 构建文件路径
					File file = new File(Environment.getExternalStorageDirectory(), selectedFile);

					// 通过 FileProvider 生成可共享的 Uri
					return FileProvider.getUriForFile(context, context.getPackageName()  + ".fileprovider", file);
				}
			}
		}
		return contentUri; // 如果不是期望的 URI，则返回原始 URI
	}

	public static Uri getFileProtocolUri2(Context context, Uri contentUri) {
		if ("content".equals(contentUri.getScheme())) {
			// 检查 URI 的 authority
			if ("com.android.externalstorage.documents".equals(contentUri.getAuthority())) {
				// 获取路径的最后一部分
				String documentId = contentUri.getLastPathSegment();
				Toast.makeText(context, "document id =" + documentId, Toast.LENGTH_LONG).show();
				if (documentId != null && documentId.contains(":")) {
					// 解析文件存储位置
					String selectedFile = documentId.substring(documentId.indexOf(':') + 1);

					Toast.makeText(context, "selectedFile =" + selectedFile, Toast.LENGTH_LONG).show();

					// 构建文件路径
					return Uri.parse("file://" + new File(Environment.getExternalStorageDirectory(), selectedFile).getAbsolutePath());
				}
			}
		}
		return contentUri; // 如果不是期望的 URI，则返回原始 URI

	}

	/**
	 * 从 Uri 获取文件协议的 Uri
	 * @param context
	 * @param uri 需要转换的 Uri
	 * @return 文件协议的 Uri，如果无法转换则返回原始 Uri
	 */
	public static Uri getFileProtocolUri(Context context, Uri uri) {
		// Reads the document id from the provider's COLUMN_DOCUMENT_ID rather than from the URI
		// text. A provider without that column makes getColumnIndexOrThrow throw; the error is
		// logged and the original URI returned.
		if (uri != null && "content".equals(uri.getScheme())) {
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(uri, null, null, null, null);
				String documentId = null;
				if (cursor != null && cursor.moveToFirst()) {
					int nameIndex = cursor.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DOCUMENT_ID);
					documentId = cursor.getString(nameIndex);
				}
				// Everything up to the first colon is dropped and the rest resolved under the
				// primary external storage directory, e.g. "primary:DCIM/v.mp4" gives a file URI
				// ending in "/DCIM/v.mp4".
				if (documentId != null && documentId.contains(":")) {
					// 解析文件存储位置
					String selectedFile = documentId.substring(documentId.indexOf(':') + 1);

					// 构建文件路径
					return Uri.parse("file://" + new File(Environment.getExternalStorageDirectory(), selectedFile).getAbsolutePath());

				}
			} catch (Exception e) {
				Log.e(TAG, "getFileProtocolUri with exception = " + e.getMessage());
			} finally {
					if (cursor != null) {
					cursor.close(); // 确保关闭 Cursor
				}
			}
		}
		// Reached for non-content URIs, ids without a colon, and after a logged error; a null
		// input returns null.
		return uri; // 返回原始 Uri，如果无法获取文件路径
	}
        
}
