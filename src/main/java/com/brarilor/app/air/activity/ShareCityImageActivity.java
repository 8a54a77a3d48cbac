/*
 * Fills a layout with one city, goose or snow reading, captures it as a bitmap and offers it
 * through a share panel for saving to the gallery or sending to Weibo, WeChat, Facebook, Twitter,
 * email or a generic chooser. onCreate sets up the platform SDKs and looks up the views. It then
 * picks a layout from the intent's "type" extra and fills it through bindCityData, bindGooseData
 * or bindSnowData before showing the panel. Half a second later a posted task captures the scroll
 * view into shareBitmap, which the save and image share buttons read. Dismissing or cancelling the
 * panel finishes the activity, and onDestroy recycles the captured bitmap.
 */
package com.brarilor.app.air.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brarilor.app.air.R;
import com.brarilor.app.air.device.City;
import com.brarilor.app.air.device.Goose;
import com.brarilor.app.air.device.Snow;
import com.brarilor.app.air.manager.DeviceManager;
import com.brarilor.app.air.manager.PhoneManager;
import com.brarilor.app.air.view.AdviceView;
import com.brarilor.app.air.view.AqiValueView;
import com.brarilor.app.air.view.DetailValueView;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.tweetcomposer.TweetComposer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import unnamed.ActivityHelper;
import unnamed.AppInfo;
import unnamed.ChartUtils;
import unnamed.KitBuilder;
import unnamed.ShareKitModule;
import unnamed.SharePanelDialog;
import unnamed.ToastHelper;
import unnamed.TwitterHelper;
import unnamed.WeiboMessage;
import unnamed.WeiboShareManager;

/**
 * Expects a "type" extra plus the matching city_id, goose_id or snow_id extra; the activity stays
 * open only while its share panel is open.
 */
public class ShareCityImageActivity extends BaseActivity {
    
    /**
     * Created in onCreate and used only by shareToWeChat to send the request.
     */
    private IWXAPI wxApi;
    /**
     * Created in onCreate only when still null and initialised there, after the Weibo SDK install,
     * before any Weibo share can be tapped.
     */
    private WeiboShareManager weiboShareManager;
    /**
     * The Facebook share dialog registers its result callback with this manager.
     */
    CallbackManager callbackManager;
    ShareDialog facebookShareDialog;
    
    /**
     * Bottom panel whose buttons drive every share path; it previews shareBitmap, and its
     * dismissal finishes the activity.
     */
    SharePanelDialog sharePanelDialog;
    /**
     * Root of the content that AppInfo.captureView turns into shareBitmap, so only what is drawn
     * inside it appears in the shared image.
     */
    ScrollView contentScrollView;
    
    /**
     * Air-quality rows of the city layout, filled by bindCityData with unit, name, number, level
     * text and progress.
     */
    DetailValueView pm25Detail;
    DetailValueView pm10Detail;
    DetailValueView coDetail;
    DetailValueView o3Detail;
    DetailValueView no2Detail;
    DetailValueView so2Detail;
    
    /**
     * Temperature and humidity rows of the goose layout, filled by bindGooseData.
     */
    DetailValueView gooseTempDetail;
    DetailValueView gooseHumiDetail;
    
    /**
     * Rows of the snow layout, filled by bindSnowData from snowDevice.data.
     */
    DetailValueView snowPm25Detail;
    DetailValueView snowTvocDetail;
    DetailValueView snowCo2Detail;
    DetailValueView snowTempDetail;
    DetailValueView snowHumiDetail;
    
    /**
     * For each of the three known types, onCreate makes one of these containers visible and hides
     * the other two, so the capture shows a single device.
     */
    LinearLayout cityLayout;
    LinearLayout gooseLayout;
    LinearLayout snowLayout;
    
    TextView cityName;
    AqiValueView aqiView;
    TextView aqiLevel;
    TextView cityTime;
    TextView tempNum;
    TextView ultravioletNum;
    TextView pollenNum;
    TextView humidityNum;
    TextView windLevel;
    TextView windDirection;
    TextView rainNum;
    TextView carLevel;

    TextView gooseNameText;
    TextView gooseTimeText;
    
    TextView snowNameText;
    TextView snowTimeText;
    
    ImageView weatherIcon;
    /**
     * Switched to a goose- or snow-specific drawable in onCreate; for a city it keeps the drawable
     * the layout assigns.
     */
    ImageView qrCodeImage;
    View ultravioletIcon;
    View pollenLayout;
    View pollenIcon;
    
    /**
     * Advice block and divider for the city layout, made visible only when ChartUtils returns a
     * non-null advice list.
     */
    AdviceView cityAdvice;
    View cityAdviceLine;
    
    AdviceView gooseAdvice;
    View gooseAdviceLine;

    /**
     * Starts empty and is overwritten by the list ChartUtils returns in bindCityData or
     * bindGooseData, which may be null.
     */
    ArrayList<String> adviceTexts = new ArrayList<>();
    /**
     * Null until the delayed capture in onCreate runs, and recycled in onDestroy, so it is valid
     * only between those two points.
     */
    Bitmap shareBitmap;
    
    /**
     * Private "standard" preferences; the country code falls back to "cn" when none is stored.
     */
    SharedPreferences standardPrefs;
    String countryCode;
    City cityDevice;
    Goose gooseDevice;
    Snow snowDevice;
    
    /**
     * The save button writes to the gallery only when both of these are granted.
     */
    String[] storagePermissions = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    
    /**
     * Rebuilt on every save tap from storagePermissions, so it holds just the permissions still
     * missing at that moment.
     */
    List<String> missingPermissions = new ArrayList<>();

    /**
     * Order matters here: SDKs and views are set up first, then the type branch, which can finish
     * early when the device id resolves to nothing. Only after that branch come the panel, its
     * listeners and the delayed capture.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.city_share_img);
    
        contentScrollView = findViewById(R.id.share_city_scrollview);
        Intent intent = getIntent();
        // Compared below against "city" and "goose" exactly and "snow" ignoring case; any other
        // value leaves the three layouts at their XML visibility.
        String type = intent.getStringExtra("type");
    
        standardPrefs = getSharedPreferences("standard", Context.MODE_PRIVATE);
        countryCode = standardPrefs.getString("country", "cn");

        // The Weibo SDK is installed with this auth info before WeiboShareManager is created and
        // initialised below.
        AuthInfo authInfo = new AuthInfo(this, "YOUR_WEIBO_APP_KEY", "http://www.sina.com",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        WbSdk.install(this,authInfo);
        if (weiboShareManager == null) {
            weiboShareManager = new WeiboShareManager(this);
        }
        weiboShareManager.init();
    
        // The third argument is WXAPIFactory's signature-check flag, here turned off.
        wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
    
        TwitterAuthConfig authConfig =  new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
        TwitterHelper.init(this, new TwitterCore(authConfig));
    
        TwitterHelper.init(this, new TwitterCore(authConfig), new TweetComposer(), new ShareKitModule(), new KitBuilder.Builder().build());
    
        // The Facebook SDK receives its application id and is initialised before the
        // CallbackManager and ShareDialog below are created.
        FacebookSdk.publishInstallAsync(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");
        FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        facebookShareDialog = new ShareDialog(this);
        // Results are only logged; success, cancel and error all leave the panel and activity as
        // they are.
        facebookShareDialog.registerCallback(callbackManager, new FacebookCallback() {
            @Override
            public void onSuccess(Object o) {
                logShareResult((Sharer.Result) o);
            }
    
            void logShareResult(Sharer.Result result) {
                Log.e("Facebook", "Success : " + result);
            }
            @Override
            public void onCancel() {
                Log.e("Facebook", "Cancel");
            }
        
            @Override
            public void onError(FacebookException error) {
                Log.e("Facebook", "Error : " + error);
            }
        });
        
        // Every view is looked up before branching on type, so each bind method finds its fields
        // already set.
        pm25Detail = findViewById(R.id.pm25_detail_layout);
        pm10Detail = findViewById(R.id.pm10_detail_layout);
        coDetail = findViewById(R.id.co_detail_layout);
        o3Detail = findViewById(R.id.o3_detail_layout);
        no2Detail = findViewById(R.id.no2_detail_layout);
        so2Detail = findViewById(R.id.so2_detail_layout);
        cityName= findViewById(R.id.share_city_name);
        cityAdvice = findViewById(R.id.share_city_advice_layout);
        gooseAdvice = findViewById(R.id.share_goose_advice_layout);
        cityAdviceLine = findViewById(R.id.share_city_advice_line);
        gooseAdviceLine = findViewById(R.id.share_goose_advice_line);
        weatherIcon = findViewById(R.id.share_city_weather_icon);
        ultravioletIcon = findViewById(R.id.city_weather_ultraviolet_icon);
        pollenIcon = findViewById(R.id.city_weather_pollen_icon);
        aqiView = findViewById(R.id.share_city_aqiview);
        aqiLevel = findViewById(R.id.share_city_aqi_level);
        cityTime = findViewById(R.id.share_city_time);
        tempNum = findViewById(R.id.share_city_temp_num);
        ultravioletNum = findViewById(R.id.city_weather_ultraviolet_num);
        pollenNum = findViewById(R.id.city_weather_pollen_num);
        humidityNum = findViewById(R.id.city_weather_humidity_num);
        windLevel = findViewById(R.id.city_weather_wind_level);
        windDirection = findViewById(R.id.city_weather_wind_direction);
        rainNum = findViewById(R.id.city_weather_rain_num);
        carLevel = findViewById(R.id.city_weather_car_level);
        cityLayout = findViewById(R.id.share_city_layout);
        gooseLayout = findViewById(R.id.share_goose_layout);
        gooseNameText = findViewById(R.id.share_goose_name);
        gooseTimeText = findViewById(R.id.share_goose_time);
        gooseTempDetail = findViewById(R.id.share_goose_temp_layout);
        gooseHumiDetail = findViewById(R.id.share_goose_humi_layout);
        qrCodeImage = findViewById(R.id.qr_code_img);
    
        snowNameText = findViewById(R.id.share_snow_name);
        snowTimeText = findViewById(R.id.share_snow_time);
        snowLayout = findViewById(R.id.share_snow_layout);
    
        snowPm25Detail = findViewById(R.id.share_snow_pm25_layout);
        snowTvocDetail = findViewById(R.id.share_snow_tvoc_layout);
        snowCo2Detail = findViewById(R.id.share_snow_co2_layout);
        snowTempDetail = findViewById(R.id.share_snow_temp_layout);
        snowHumiDetail = findViewById(R.id.share_snow_humi_layout);
        
        pollenLayout = findViewById(R.id.city_weather_pollen_layout);
    
        // Each branch loads its device by the matching id extra and finishes without creating the
        // panel when DeviceManager returns null.
        if (type.equals("city")) {
            String cityId = intent.getStringExtra("city_id");
            cityDevice = DeviceManager.getInstance().getCityById(cityId, true);
            
            if (cityDevice == null) {
                finish();
                return;
            }
            
            bindCityData();
            gooseLayout.setVisibility(View.GONE);
            cityLayout.setVisibility(View.VISIBLE);
            snowLayout.setVisibility(View.GONE);
        } else if (type.equals("goose")) {
            String gooseId = intent.getStringExtra("goose_id");
            gooseDevice = DeviceManager.getInstance().getGooseById(gooseId);

            if (gooseDevice == null) {
                finish();
                return;
            }

            cityLayout.setVisibility(View.GONE);
            snowLayout.setVisibility(View.GONE);

            qrCodeImage.setImageDrawable(getDrawable(R.drawable.qr_code_goose));
            gooseLayout.setVisibility(View.VISIBLE);
            // bindGooseData reads gooseDevice.data throughout, so it runs only when data is
            // present; otherwise the goose layout is shared with its default contents.
            if (gooseDevice.data != null) { bindGooseData(); }

        }   else if (type.equalsIgnoreCase("snow")) {
            String snowId = intent.getStringExtra("snow_id");
            snowDevice = DeviceManager.getInstance().getSnowById(snowId);
        
            if (snowDevice == null) {
                finish();
                return;
            }
        
            cityLayout.setVisibility(View.GONE);
            gooseLayout.setVisibility(View.GONE);
            snowLayout.setVisibility(View.VISIBLE);
    
            qrCodeImage.setImageDrawable(getDrawable(R.drawable.qr_code_snow));
            // As for the goose: bindSnowData reads snowDevice.data, so a snow with no data is
            // shown with the layout's defaults.
            if (snowDevice.data != null) {
                bindSnowData();
            }
        }
    
        // Shown before its buttons are wired; the listeners below are attached before any tap can
        // arrive, since taps are dispatched on the main thread after onCreate returns.
        sharePanelDialog = new SharePanelDialog(ShareCityImageActivity.this, R.style.Dialog);
        sharePanelDialog.show();
        sharePanelDialog.setCanceledOnTouchOutside(true);
        // Every way the panel closes ends the activity, including the dismiss after a successful
        // save and the dismiss in the cancel listener.
        sharePanelDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
    
        sharePanelDialog.saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared first so permissions granted since an earlier tap are not requested
                // again.
                missingPermissions.clear();
                for (int i = 0; i < storagePermissions.length; i++) {
                    if (ContextCompat.checkSelfPermission(ShareCityImageActivity.this, storagePermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                        missingPermissions.add(storagePermissions[i]);
                    }
                }
    
                if (missingPermissions.isEmpty()) {
                    // The image is stored with R.string.brarilor as its title and an empty
                    // description.
                    MediaStore.Images.Media.insertImage(getContentResolver(
                    ), shareBitmap, getString(R.string.brarilor), "");
    
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE));
    
                    new ToastHelper(ShareCityImageActivity.this, getString(R.string.save_success)).show();
                    // Dismissing the panel here also finishes the activity through the dismiss
                    // listener.
                    sharePanelDialog.dismiss();
                } else {
                    // This path asks for the missing permissions with request code 1 and saves
                    // nothing on this tap.
                    String[] permissions = missingPermissions.toArray(new String[missingPermissions.size()]);
                    ActivityCompat.requestPermissions(ShareCityImageActivity.this, permissions, 1);
                }
            }
        });
    
        sharePanelDialog.weiboButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text arguments are passed empty, so the captured image is the only content
                // of the Weibo post.
                shareToWeibo("", "", "", shareBitmap);
            }
        });
    
        sharePanelDialog.weChatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text fields again: the WeChat message carries shareBitmap and its
                // thumbnail only.
                shareToWeChat("", "", "", shareBitmap);
            }
        });
    
        sharePanelDialog.facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the bitmap reaches Facebook; shareToFacebook turns it into a single-photo
                // post.
                shareToFacebook("", "", shareBitmap);
            }
        });
    
        sharePanelDialog.twitterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Twitter takes a file rather than shareBitmap, so the capture is written to the
                // app's external files first.
                String shareImagePath = getExternalFilesDir(null).getPath() + "/share.jpg";
                // Compressed as JPEG at quality 90 into share.jpg, overwritten on each tap. On
                // IOException the trace is printed and shareToTwitter still runs with whatever
                // file is at that path.
                try (FileOutputStream out = new FileOutputStream(shareImagePath)) {
                    shareBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                shareToTwitter("",  shareImagePath);
            }
        });
    
        sharePanelDialog.emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AssetManager assetManager = getAssets();
                // The email body comes from the share_email.html asset, read in 4096-byte chunks,
                // each decoded with the platform default charset and appended.
                try (InputStream in = assetManager.open("share_email.html")) {
    
                    StringBuffer sb = new StringBuffer();
                    byte buf[] = new byte[4096];
                    int len = 0;
                    while ((len = in.read(buf)) != -1) {
                        sb.append(new String(buf, 0, len));
                    }
    
                    String template = sb.toString();
                    // The template's format specifiers take, in order, the share title, a device
                    // name and the share message. The name comes from the first non-null device,
                    // checked city, then snow, then goose, which is the one loaded for the current
                    // type.
                    String content = String.format(template, getString(R.string.share_title),
                            (cityDevice != null ? cityDevice : snowDevice != null ? snowDevice : gooseDevice).name, getString(R.string.share_msg));
    
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/html");
                    intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
    
                    // The HTML is converted to styled text for EXTRA_TEXT; the second conversion
                    // below only feeds the debug log.
                    intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
                    startActivity(Intent.createChooser(intent, "Send email"));
    
                    Log.d("Html", Html.fromHtml(content).toString());
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    
        sharePanelDialog.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shares text only, with no image: the share title as subject and share_msg as
                // body, through a chooser titled R.string.share.
                Intent basicIntent = new Intent();
                basicIntent.setAction(Intent.ACTION_SEND);
                basicIntent.setType("text/plain");
                basicIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
                basicIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_msg));

                Intent intent = Intent.createChooser(basicIntent, getString(R.string.share));
                startActivity(intent);
            }
        });

        // Cancel comes from back or an outside tap (enabled above); dismissing then finishes the
        // activity via the dismiss listener.
        sharePanelDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                sharePanelDialog.dismiss();
            }
        });

        // The 500 ms delay lets the filled layout be measured and drawn before captureView copies
        // it. Until this runs shareBitmap is still null, and the preview is empty.
        new Handler().postDelayed(new Runnable(){
            public void run() {
                shareBitmap = AppInfo.captureView(contentScrollView);
                // The preview and every image share use this same bitmap object.
                sharePanelDialog.imageView.setImageBitmap(shareBitmap);
    
                // Scrolls only after capturing, so the shared image reflects the unscrolled
                // content.
                contentScrollView.smoothScrollTo(0, 20);
            }
        }, 500);
    }
    
    /**
     * Wraps url as the text body and title in a TextObject, and bitmap in an ImageObject. It then
     * passes both in one WeiboMessage to WeiboShareManager.send with false.
     */
    private void shareToWeibo(final String url, final String title,final String description, Bitmap bitmap){
        WeiboMessage weiboMessage = new WeiboMessage();
        TextObject textObject = new TextObject();
        textObject.text = url;
        textObject.title = title;
        weiboMessage.textObject = textObject;
        ImageObject imageObject = new ImageObject();
        imageObject.setImageObject(bitmap);
        weiboMessage.imageObject = imageObject;
        weiboShareManager.send(weiboMessage, false);
    }
    
    /**
     * Sends bitmap to WeChat as an image message in a chat session (WXSceneSession), with url in
     * messageExt and title as the message title.
     */
    private void shareToWeChat(final String url, final String title,final String description, Bitmap bitmap){
        WXImageObject imageObject = new WXImageObject(bitmap);
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imageObject;
    
        //设置缩略图
        Bitmap thumb = Bitmap.createScaledBitmap(bitmap, 32, 32, true);
        // The 32x32 scaled copy is compressed into thumbData, the small preview attached to the
        // WeChat message.
        msg.thumbData = AppInfo.compressBitmap(thumb, true);
        msg.messageExt = url;
        msg.title = title;
    
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "";
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);
    }
    
    /**
     * Only a single photo built from bitmap is shared; url and title do not reach the dialog. When
     * ShareDialog cannot show photo content, a facebook_not_install toast is shown instead.
     */
    private void shareToFacebook(final String url, final String title,  Bitmap bitmap){
        if (ShareDialog.canShow(SharePhotoContent.class)) {
            SharePhoto photo = new SharePhoto.Builder()
                    .setBitmap(bitmap)
                    .build();
            SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder()
                    .addPhoto(photo)
                    .build();
    
            facebookShareDialog.show(sharePhotoContent);
        } else {
            new ToastHelper(getApplicationContext(), getString(R.string.facebook_not_install)).show();
        }
    }
    
    /**
     * Turns imagePath into a content Uri through the FileProvider authority, which must match a
     * provider declared for this package. url becomes the tweet text and the Uri its image.
     */
    private void shareToTwitter(final String url, final String imagePath){
        Uri shareUri = FileProvider.getUriForFile(this, "com.brarilor.app.air.fileprovider", new File(imagePath));
        TweetComposer.Builder builder = new TweetComposer.Builder(ShareCityImageActivity.this).text(url).image(shareUri);
        builder.show();
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
    
    /**
     * Fills every city view from cityDevice.weather. Level texts, colours and progress come from
     * ChartUtils, keyed by a pollutant or measure name.
     */
    private void bindCityData() {
        Log.e("mCity", cityDevice.getCityName(this));
        cityName.setText(cityDevice.getCityName(this));
        aqiLevel.setText(ChartUtils.levelText(cityDevice.weather.aqi()));
        aqiView.numText.setText(cityDevice.weather.aqiString());
        aqiView.setAqiColor(ChartUtils.valueFor(cityDevice.weather.aqi(), "aqi"));
        tempNum.setText(cityDevice.weather.tempDegree());
        weatherIcon.setImageResource(ChartUtils.skyconIcon(cityDevice.weather.skycon));
    
        cityTime.setText(ChartUtils.formatTime(cityDevice.weather.pub_time));
        ultravioletNum.setText(String.valueOf(cityDevice.weather.ultraviolet));
        
        humidityNum.setText(cityDevice.weather.humiPercent());
        // x_wind_level is a format string that takes the wind level as its argument.
        windLevel.setText(getString(R.string.x_wind_level, cityDevice.weather.wind.windLevel));
        windDirection.setText(cityDevice.weather.wind.windDir);

        rainNum.setText(cityDevice.weather.rainProbability());

      
        // Each detail row sets unit, name, number, level text and progress, with labels in
        // black_50 and the number in text_black; the five pollutant rows below repeat this
        // pattern.
        pm25Detail.unitText.setText(ActivityHelper.UNIT_UGM3);
        pm25Detail.unitText.setTextColor(getResources().getColor(R.color.black_50));
        pm25Detail.nameText.setText("PM2.5");
        pm25Detail.nameText.setTextColor(getResources().getColor(R.color.black_50));
        pm25Detail.numText.setText(String.valueOf(cityDevice.weather.pm25));
        pm25Detail.numText.setTextColor(getResources().getColor(R.color.text_black));
        pm25Detail.valueText.setText(ChartUtils.levelDescription(cityDevice.weather.pm25, "pm25"));
        pm25Detail.valueText.setTextColor(getResources().getColor(R.color.black_50));
        pm25Detail.setProgress(ChartUtils.progressFor(cityDevice.weather.pm25, "pm25"));

        pm10Detail.unitText.setText(ActivityHelper.UNIT_UGM3);
        pm10Detail.unitText.setTextColor(getResources().getColor(R.color.black_50));
        pm10Detail.nameText.setText("PM10");
        pm10Detail.nameText.setTextColor(getResources().getColor(R.color.black_50));
        pm10Detail.numText.setText(String.valueOf(cityDevice.weather.pm10));
        pm10Detail.numText.setTextColor(getResources().getColor(R.color.text_black));
        pm10Detail.valueText.setText(ChartUtils.levelDescription(cityDevice.weather.pm10, "pm10"));
        pm10Detail.valueText.setTextColor(getResources().getColor(R.color.black_50));
        pm10Detail.setProgress(ChartUtils.valueFor(cityDevice.weather.pm10, "pm10"));

        o3Detail.unitText.setText(ActivityHelper.UNIT_UGM3);
        o3Detail.unitText.setTextColor(getResources().getColor(R.color.black_50));
        o3Detail.nameText.setText("O3");
        o3Detail.nameText.setTextColor(getResources().getColor(R.color.black_50));
        o3Detail.numText.setText(String.valueOf(cityDevice.weather.o3));
        o3Detail.numText.setTextColor(getResources().getColor(R.color.text_black));
        o3Detail.valueText.setText(ChartUtils.levelDescription(cityDevice.weather.o3, "o3"));
        o3Detail.valueText.setTextColor(getResources().getColor(R.color.black_50));
        o3Detail.setProgress(ChartUtils.valueFor(cityDevice.weather.o3, "o3"));

        coDetail.unitText.setText(ActivityHelper.UNIT_MGM3);
        coDetail.unitText.setTextColor(getResources().getColor(R.color.black_50));
        coDetail.nameText.setText("CO");
        coDetail.nameText.setTextColor(getResources().getColor(R.color.black_50));
        coDetail.numText.setText(String.valueOf(cityDevice.weather.co));
        coDetail.numText.setTextColor(getResources().getColor(R.color.text_black));
        coDetail.valueText.setText(ChartUtils.levelDescription(cityDevice.weather.co, "co"));
        coDetail.valueText.setTextColor(getResources().getColor(R.color.black_50));
        // co is truncated to int for valueFor only, so for example 0.8 gives 0 there while numText
        // and levelDescription keep 0.8.
        coDetail.setProgress(ChartUtils.valueFor((int) cityDevice.weather.co, "co"));

        no2Detail.unitText.setText(ActivityHelper.UNIT_UGM3);
        no2Detail.unitText.setTextColor(getResources().getColor(R.color.black_50));
        no2Detail.nameText.setText("NO2");
        no2Detail.nameText.setTextColor(getResources().getColor(R.color.black_50));
        no2Detail.numText.setText(String.valueOf(cityDevice.weather.no2));
        no2Detail.numText.setTextColor(getResources().getColor(R.color.text_black));
        no2Detail.valueText.setText(ChartUtils.levelDescription(cityDevice.weather.no2, "no2"));
        no2Detail.valueText.setTextColor(getResources().getColor(R.color.black_50));
        no2Detail.setProgress(ChartUtils.valueFor(cityDevice.weather.no2, "no2"));

        so2Detail.unitText.setText(ActivityHelper.UNIT_UGM3);
        so2Detail.unitText.setTextColor(getResources().getColor(R.color.black_50));
        so2Detail.nameText.setText("SO2");
        so2Detail.nameText.setTextColor(getResources().getColor(R.color.black_50));
        so2Detail.numText.setText(String.valueOf(cityDevice.weather.so2));
        so2Detail.numText.setTextColor(getResources().getColor(R.color.text_black));
        so2Detail.valueText.setText(ChartUtils.levelDescription(cityDevice.weather.so2, "so2"));
        so2Detail.valueText.setTextColor(getResources().getColor(R.color.black_50));
        so2Detail.setProgress(ChartUtils.valueFor(cityDevice.weather.so2, "so2"));
    
        carLevel.setText(cityDevice.weather.getVehicleLimit(this));

    
        // A null list leaves the advice block and divider at their layout visibility.
        adviceTexts = ChartUtils.cityAdviceList(cityDevice.weather);
    
        if (adviceTexts != null) {
            cityAdviceLine.setVisibility(View.VISIBLE);
            cityAdvice.setVisibility(View.VISIBLE);
            cityAdvice.setAdvice(adviceTexts, "white");
        }
    
        ((GradientDrawable) ultravioletIcon.getBackground()).setColor(ChartUtils.valueFor(cityDevice.weather.ultraviolet, "ultraviolet"));

        // The pollen row is hidden when the weather reports no pollen. Otherwise its icon
        // background, which must be a GradientDrawable like the ultraviolet one, is tinted from
        // the pollen value.
        if (!cityDevice.weather.hasPollen()) {
            pollenLayout.setVisibility(View.GONE);
        } else {
            pollenLayout.setVisibility(View.VISIBLE);
            ((GradientDrawable) pollenIcon.getBackground()).setColor(ChartUtils.valueFor(cityDevice.weather.pollen, "pollen"));
            pollenNum.setText(String.valueOf(cityDevice.weather.pollen));
        }
    }
    
    /**
     * Binds the goose's name, readings and advice; callers run it only when gooseDevice.data is
     * non-null.
     */
    private void bindGooseData() {
        gooseNameText.setText(gooseDevice.name);
        // The time shown is the moment of binding, not a time taken from the device's data.
        gooseTimeText.setText(ChartUtils.formatTime(AppInfo.nowTime()));

        gooseTempDetail.unitText.setText(PhoneManager.getInstance(this).getTempUnit());
        gooseTempDetail.unitText.setTextColor(getResources().getColor(R.color.black_50));
        gooseTempDetail.nameText.setText(getString(R.string.temp));
        gooseTempDetail.nameText.setTextColor(getResources().getColor(R.color.black_50));
        // temp() supplies the displayed text, while the raw temp field feeds the rating and
        // progress below.
        gooseTempDetail.numText.setText(gooseDevice.data.temp());
        gooseTempDetail.numText.setTextColor(getResources().getColor(R.color.text_black));
        // Goose temperature is kept in tenths: times 10 gives the hundredths levelDescription
        // rates, and divided by 10 the degrees progressFor takes.
        gooseTempDetail.valueText.setText(ChartUtils.levelDescription(gooseDevice.data.temp * 10, "temperature"));

        gooseTempDetail.valueText.setTextColor(getResources().getColor(R.color.black_50));
        gooseTempDetail.setProgress(ChartUtils.progressFor(gooseDevice.data.temp / 10.0F, "temp"));

        gooseHumiDetail.unitText.setText("%");
        gooseHumiDetail.unitText.setTextColor(getResources().getColor(R.color.black_50));
        gooseHumiDetail.nameText.setText(getString(R.string.humi));
        gooseHumiDetail.nameText.setTextColor(getResources().getColor(R.color.black_50));
        gooseHumiDetail.numText.setText(String.valueOf(gooseDevice.data.humi()));
        gooseHumiDetail.numText.setTextColor(getResources().getColor(R.color.text_black));
        // Same scaling as temperature.
        gooseHumiDetail.valueText.setText(ChartUtils.levelDescription(gooseDevice.data.humi * 10, "humidity"));

        gooseHumiDetail.valueText.setTextColor(getResources().getColor(R.color.black_50));
        gooseHumiDetail.setProgress(ChartUtils.progressFor(gooseDevice.data.humi / 10.0F, "humi"));

        // Advice is computed from the raw stored temp and humi, not from the scaled values used
        // for the rows.
        adviceTexts = ChartUtils.gooseAdviceList(gooseDevice.data.temp, gooseDevice.data.humi);
        
        if (adviceTexts != null) {
            gooseAdviceLine.setVisibility(View.VISIBLE);
            gooseAdvice.setVisibility(View.VISIBLE);
            gooseAdvice.setAdvice(adviceTexts, "white");
        }
    }

    /**
     * Binds the snow's name, the current time and five rows. pm25Value() feeds the rating and
     * progress while pm25() supplies the displayed text.
     */
    private void bindSnowData() {
        snowNameText.setText(snowDevice.name);
        snowTimeText.setText(ChartUtils.formatTime(AppInfo.nowTime()));
    
        snowPm25Detail.nameText.setText(getString(R.string.about_pm25));
        snowPm25Detail.nameText.setTextColor(getResources().getColor(R.color.black_50));
        snowPm25Detail.unitText.setText(ActivityHelper.UNIT_UGM3);
        snowPm25Detail.unitText.setTextColor(getResources().getColor(R.color.black_50));
        snowPm25Detail.valueText.setText(ChartUtils.levelDescription(snowDevice.data.pm25Value(), "pm25"));
        snowPm25Detail.valueText.setTextColor(getResources().getColor(R.color.black_50));
        snowPm25Detail.numText.setText(snowDevice.data.pm25());
        snowPm25Detail.numText.setTextColor(getResources().getColor(R.color.text_black));
        snowPm25Detail.setProgress(ChartUtils.progressFor(snowDevice.data.pm25Value(), "pm25"));
    
        snowTvocDetail.nameText.setText(getString(R.string.about_tvoc));
        snowTvocDetail.nameText.setTextColor(getResources().getColor(R.color.black_50));
        snowTvocDetail.unitText.setText(PhoneManager.getInstance(this).getTvocUnit());
        snowTvocDetail.unitText.setTextColor(getResources().getColor(R.color.black_50));
        snowTvocDetail.valueText.setText(ChartUtils.levelDescription(snowDevice.data.tvoc, "tvoc"));
        snowTvocDetail.valueText.setTextColor(getResources().getColor(R.color.black_50));
        snowTvocDetail.numText.setText(snowDevice.data.tvoc());
        snowTvocDetail.numText.setTextColor(getResources().getColor(R.color.text_black));
        // tvoc is passed raw to both the rating and the progress; its unit comes from
        // PhoneManager, like the temperature unit.
        snowTvocDetail.setProgress(ChartUtils.progressFor(snowDevice.data.tvoc, "tvoc"));
    
        snowCo2Detail.nameText.setText(getString(R.string.co2));
        snowCo2Detail.nameText.setTextColor(getResources().getColor(R.color.black_50));
        snowCo2Detail.unitText.setText(ActivityHelper.UNIT_PPM);
        snowCo2Detail.unitText.setTextColor(getResources().getColor(R.color.black_50));
        snowCo2Detail.valueText.setText(ChartUtils.levelDescription(snowDevice.data.co2, "co2"));
        snowCo2Detail.valueText.setTextColor(getResources().getColor(R.color.black_50));
        snowCo2Detail.numText.setText(String.valueOf(snowDevice.data.co2));
        snowCo2Detail.numText.setTextColor(getResources().getColor(R.color.text_black));
        snowCo2Detail.setProgress(ChartUtils.progressFor(snowDevice.data.co2, "co2"));
    
        snowTempDetail.unitText.setText(PhoneManager.getInstance(this).getTempUnit());
        snowTempDetail.unitText.setTextColor(getResources().getColor(R.color.black_50));
        snowTempDetail.nameText.setText(getString(R.string.temp));
        snowTempDetail.nameText.setTextColor(getResources().getColor(R.color.black_50));
        snowTempDetail.numText.setText(snowDevice.data.temp());
        snowTempDetail.numText.setTextColor(getResources().getColor(R.color.text_black));
        // Temperature and humidity go to levelDescription unscaled but are divided by 100 for
        // progressFor. Under the scaling noted for the goose they are stored in hundredths: a raw
        // 2350 is rated as is and gives 23.5 to progressFor.
        snowTempDetail.valueText.setText(ChartUtils.levelDescription(snowDevice.data.temp, "temperature"));
        
        snowTempDetail.valueText.setTextColor(getResources().getColor(R.color.black_50));
        snowTempDetail.setProgress(ChartUtils.progressFor(snowDevice.data.temp / 100.0F, "temp"));
    
        snowHumiDetail.unitText.setText("%");
        snowHumiDetail.unitText.setTextColor(getResources().getColor(R.color.black_50));
        snowHumiDetail.nameText.setText(getString(R.string.humi));
        snowHumiDetail.nameText.setTextColor(getResources().getColor(R.color.black_50));
        snowHumiDetail.numText.setText(snowDevice.data.humi());
        snowHumiDetail.numText.setTextColor(getResources().getColor(R.color.text_black));
        snowHumiDetail.valueText.setText(ChartUtils.levelDescription(snowDevice.data.humi, "humidity"));
        snowHumiDetail.valueText.setTextColor(getResources().getColor(R.color.black_50));
        snowHumiDetail.setProgress(ChartUtils.progressFor(snowDevice.data.humi / 100.0F, "humi"));
    }
    
    /**
     * Recycling frees the capture's pixel memory once the activity is gone; shareBitmap is still
     * null when the activity finished before the delayed capture ran.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (shareBitmap != null) {
            shareBitmap.recycle();
            System.gc();
        }
    }
}
