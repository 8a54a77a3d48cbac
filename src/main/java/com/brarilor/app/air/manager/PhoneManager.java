/*
 * Lazily created holder of per-phone settings. The phone id, city id, release flag and location
 * and env switches live in the "user" preferences and are loaded once in the constructor, while
 * the temperature and TVOC units and the standard are read lazily from "settings" and cached. Each
 * setter updates its field and writes through with apply. isShowLocalWeather and
 * shouldShowHopeGetYourLocationItem combine the stored flags with
 * LocationHelper.isLocationEnabled.
 */
package com.brarilor.app.air.manager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.jpush.android.api.JPushInterface;

import com.tencent.mm.opensdk.openapi.IWXAPI;

import unnamed.ActivityHelper;
import unnamed.LocationHelper;

/*
 * Stored in sp:
 * 1. PhoneID
 * 2. ShowLocatioCity setting
 * 3. ShowEnv switch
 */
public class PhoneManager {
  @SuppressLint("StaticFieldLeak")
  private static PhoneManager sInstance;
  private final  Context      mContext;
  private String mPhoneId;
  private String mCityId;
  private boolean mShowLocal         = false;
  private boolean mShowEnvSwitch     = false;
  /**
   * Stored under "location_denied" and set to true by userAnsweredLocation; nothing in this class
   * resets it to false.
   */
  private boolean mLocationRequested = false;
  private String mUnitTvoc;
  private String mUnitTemp;
  private String mStandard;
  private IWXAPI mWxApi;
  private boolean isRelease = true;

  private PhoneManager(Context context) {
    mContext = context;
    // The two literals are equal, so this is true and "is_release" defaults to true.
    boolean defaultValue = "release".equals("release");
    SharedPreferences sp = context.getSharedPreferences("user", Context.MODE_PRIVATE);
    mPhoneId = sp.getString("phoneid", null);
    mShowLocal = sp.getBoolean("show_local", false);
    mCityId = sp.getString("city_id", null);
    mLocationRequested = sp.getBoolean("location_denied", false);
    mShowEnvSwitch = sp.getBoolean("show_env", false);
    isRelease = sp.getBoolean("is_release", defaultValue);
  }

  /**
   * Only the context given on the first call is kept; later arguments are ignored.
   */
  public static PhoneManager getInstance(Context context) {
    if (sInstance == null) {
      sInstance = new PhoneManager(context);
    }
    return sInstance;
  }

  public void setIsReleaseEnv(boolean release) {
    mContext.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putBoolean("is_release", release).apply();
    isRelease = release;
  }

  public boolean getIsReleaseEnv() {
    return isRelease;
  }

  public void setPhoneId(String phoneId) {
    SharedPreferences.Editor edit = mContext.getSharedPreferences("user", Context.MODE_PRIVATE).edit();
    edit.putString("phoneid", phoneId).apply();
    mPhoneId = phoneId;
  }

  public void setCityId(String id) {
    mContext.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("city_id", id).apply();
    mCityId = id;
  }

  public void setWxApi(IWXAPI api) {
    mWxApi = api;
  }

  public String getPhoneId() {
    return mPhoneId;
  }

  public String getJPushId() {
    return JPushInterface.getRegistrationID(mContext);
  }

  public IWXAPI getWxApi() {
    return mWxApi;
  }

  public void setShowEnv(boolean showEnv) {
    mShowEnvSwitch = showEnv;
    SharedPreferences sp = mContext.getSharedPreferences("user", Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = sp.edit();
    edit.putBoolean("show_env", mShowEnvSwitch).apply();
  }

  public boolean isShowEnv() {
    return mShowEnvSwitch;
  }

  public boolean hasPhoneId() {
    return ! TextUtils.isEmpty(getPhoneId());
  }

  public boolean isShowLocalWeather() {
    // Requires both the user's switch and system location to be enabled.
    return mShowLocal && LocationHelper.isLocationEnabled(mContext);
  }

  /**
   * Turning the switch on also marks location as answered, which suppresses the prompt item;
   * turning it off leaves that mark in place.
   */
  public void setShowLocalWeather(boolean showLocal) {
    mShowLocal = showLocal;
    if (mShowLocal) {
      userAnsweredLocation();
    }

    SharedPreferences sp = mContext.getSharedPreferences("user", Context.MODE_PRIVATE);
    SharedPreferences.Editor edit = sp.edit();
    edit.putBoolean("show_local", mShowLocal).apply();
  }

  public void userAnsweredLocation() {
    mLocationRequested = true;//我们不需要知道你同意还是不同意 我们只知道 你点击了
    SharedPreferences.Editor edit = mContext.getSharedPreferences("user", Context.MODE_PRIVATE).edit();
    edit.putBoolean("location_denied", mLocationRequested).apply();
  }

  public boolean hasRequestedLocation() {
    return mLocationRequested;
  }

  public boolean shouldShowHopeGetYourLocationItem() {
    // True only when all three hold: for example, with the switch off, location disabled and no
    // answer yet, the prompt is due, and once either the switch or an answer is recorded it no
    // longer is.
    return ! mShowLocal && ! LocationHelper.isLocationEnabled(mContext) && ! mLocationRequested;
  }

  public String getTvocUnit() {
    // Read once and then cached; the default comes from ActivityHelper.
    if (mUnitTvoc == null) {
      mUnitTvoc = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("unit_tvoc", ActivityHelper.DEFAULT_TVOC_UNIT);
    }
    return mUnitTvoc;
  }

  public String getTempUnit() {
    if (mUnitTemp == null) {
      mUnitTemp = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("unit_temp", ActivityHelper.DEFAULT_TEMP_UNIT);
    }
    return mUnitTemp;
  }

  public void setUnit(String unitTemp, String unitTvoc) {
    this.mUnitTemp = unitTemp;
    this.mUnitTvoc = unitTvoc;
    mContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        .putString("unit_temp", unitTemp)
        .putString("unit_tvoc", unitTvoc)
        .apply();
  }

  public String getStandard() {
    if (mStandard == null) {
      // Defaults to "cn" when nothing is stored.
      mStandard = mContext.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("standard_country", "cn");
    }
    return mStandard;
  }

  public void setStandard(String standard) {
    mStandard = standard;
    mContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("standard_country", standard).apply();
  }

  /**
   * Only "settings" is cleared here. "user" keys such as phoneid, show_local and location_denied
   * remain, and User.logout removes just the name and id.
   */
  public void logout() {
    //清空了 SP 就得清变量..
    mContext.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().clear().apply();
    // After this, the getters re-read preferences and fall back to defaults, so getStandard
    // returns "cn".
    mUnitTemp = mUnitTvoc = mStandard = null;
    //And as User Logout, Do clear something..
    User.getInstance(mContext).logout();
  }
}
