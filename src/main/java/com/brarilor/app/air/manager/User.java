/*
 * Holder for the logged-in user's id and name, kept in the "user" preferences under "mUserid" and
 * "user_name". The getters fall back to preferences when the cached field is empty, setUser writes
 * both values, and logout nulls the fields and removes both keys.
 */
package com.brarilor.app.air.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

public class User {
  private static User  sInstance;
  private        String mUserid;
  private String mUname;

  private int    sex;

  public static User getInstance(Context ctx) {
    if (sInstance == null) {
      sInstance = new User(ctx);
    }
    return sInstance;
  }

  private Context mContext;

  /**
   * Public, so instances can exist beside the one from getInstance; all of them share the same
   * preferences.
   */
  public User(Context context) {
    mContext = context;
  }

  public void setUserMsg(String uid, String uname, Drawable icon) {
    setUser(uid, uname);
  }

  public String getUserName() {
    // An empty name is treated like null and re-read from preferences on each call.
    if (TextUtils.isEmpty(mUname)) {
      mUname = mContext.getSharedPreferences("user", Context.MODE_PRIVATE).getString("user_name", null);
    }
    return mUname;
  }

  public String getUserId() {
    if (TextUtils.isEmpty(mUserid)) {
      mUserid = mContext.getSharedPreferences("user", Context.MODE_PRIVATE).getString("mUserid", null);
    }
    return mUserid;
  }

  public void setUser(String uid, String uname) {
    mUname = uname;
    mUserid = uid;
    SharedPreferences sp = mContext.getSharedPreferences("user", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    // SharedPreferences treats a null value passed to putString like a removal of that key.
    editor.putString("user_name", mUname).putString("mUserid", mUserid).apply();
  }

  /**
   * Reads the stored id when the field is empty, so a login survives a restart.
   */
  public boolean isLoggedIn() {
    return ! TextUtils.isEmpty(getUserId());
  }

  public void logout() {
    mUname = mUserid = null;
    SharedPreferences sp = mContext.getSharedPreferences("user", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.remove("user_name").remove("mUserid").apply();
  }
}
