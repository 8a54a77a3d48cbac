/*
 * Static helpers shared by the app's screens: reading the package version, checking connectivity,
 * controlling the soft keyboard, converting units and the clock, and building avatars, captures
 * and thumbnails as bitmaps. Methods that take no Context reach one through ContextHolder, so that
 * holder must be set before they run. loadAvatar is the only method that starts a thread, and it
 * hands its result back through a main-looper Handler. The bitmap methods create, scale and
 * recycle Bitmaps, so callers must respect which bitmaps each method recycles or returns shared.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import com.brarilor.app.air.activity.setting.LoginActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Locale;

/** App, device and bitmap helpers. Calls without a Context use ContextHolder's. */
public class AppInfo {
    /**
     * 32 * 1024 = 32768 bytes; compressBitmap accepts the first JPEG whose encoded size is at or
     * below this.
     */
    private static final int THUMB_MAX_BYTES = 32 * 1024;

    /**
     * Looks up this app's own package with flags 0; callers cannot act on a missing own package,
     * so the checked exception becomes an unchecked IllegalStateException.
     */
    private static PackageInfo packageInfo() {
        Context context = ContextHolder.getContext();
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getVersionName() {
        return packageInfo().versionName;
    }

    /** The version code as text, e.g. "10"; the update check sends it as the version. */
    @SuppressWarnings("deprecation")
    public static String getVersionCode() {
        return String.valueOf(packageInfo().versionCode);
    }

    @SuppressWarnings("deprecation")
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when no network is active, which counts as unavailable;
        // a network that is still connecting also gives false.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static int dpToPx(Context context, int dp) {
        // Scales by the display density and rounds to the nearest pixel: 10 dp at density 2.75 is
        // 27.5, returned as 28.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Now, in milliseconds. */
    public static long currentTime() {
        return System.currentTimeMillis();
    }

    public static long nowTime() {
        return currentTime();
    }

    /** The key of the city names in cities.json: "zh_CN" for Chinese, else "en". */
    @SuppressWarnings("deprecation")
    public static String getLanguage(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Only the language part is compared, so every Chinese locale, whatever its region, maps
        // to "zh_CN"; all other languages fall back to "en".
        return "zh".equals(locale.getLanguage()) ? "zh_CN" : "en";
    }

    public static int getStatusBarHeight() {
        Context context = ContextHolder.getContext();
        // getIdentifier returns 0 when the platform defines no such dimension, and the height is
        // then reported as 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    public static void hideKeyboard(View view) {
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(View view) {
        // Focus comes first so that the input method has this view as its target when
        // showSoftInput is called.
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The avatar at url. It returns at once with a grey placeholder and never does network I/O on
     * the calling thread: a background thread fetches the picture and, back on the main thread,
     * the returned drawable switches to it (level 1). A failed fetch keeps the placeholder.
     */
    public static Drawable loadAvatar(final String url) {
        final LevelListDrawable avatar = new LevelListDrawable();
        // Level 0 is both the placeholder's range and the drawable's starting level, so the grey
        // colour shows until level 1 is added.
        avatar.addLevel(0, 0, new ColorDrawable(Color.LTGRAY));
        // Drawable changes must happen on the main thread, so the worker posts them through this
        // Handler rather than touching avatar itself.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new URL(url).openStream()) {
                    final Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // decodeStream gives null for data it cannot decode; returning here leaves the
                    // placeholder in place.
                    if (bitmap == null) return;
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // The bitmap's level is added before it is selected, so the drawable
                            // never switches to a level it lacks.
                            avatar.addLevel(1, 1, new BitmapDrawable(ContextHolder.getContext().getResources(), bitmap));
                            avatar.setLevel(1);
                        }
                    });
                } catch (Exception e) {
                    Log.w("AppInfo", "avatar not loaded: " + url, e);
                }
            }
        }, "avatar").start();
        return avatar;
    }

    /**
     * JPEG bytes of at most 32 KB (WeChat's thumbnail limit): the quality drops step by step, and
     * the picture is halved while even the lowest quality is too big. Recycles bitmap when asked.
     */
    public static byte[] compressBitmap(Bitmap bitmap, boolean recycle) {
        Bitmap current = bitmap;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            // Tries qualities 100, 90, and so on down to 10 at the current size, and stops at the
            // first that fits; out is reset on each pass, so it holds only the last attempt.
            for (int quality = 100; quality >= 10; quality -= 10) {
                out.reset();
                current.compress(Bitmap.CompressFormat.JPEG, quality, out);
                if (out.size() <= THUMB_MAX_BYTES) break;
            }
            // Stops when the bytes fit or the picture can no longer be halved, in which case the
            // result can exceed 32 KB. Example: a 1000x800 bitmap still over the limit at quality
            // 10 becomes 500x400, and the qualities are tried again from 100.
            if (out.size() <= THUMB_MAX_BYTES || current.getWidth() < 2 || current.getHeight() < 2) break;
            Bitmap smaller = Bitmap.createScaledBitmap(current, current.getWidth() / 2, current.getHeight() / 2, true);
            // Intermediate copies are recycled as soon as a smaller one exists; the caller's
            // bitmap is kept until the end.
            if (current != bitmap) current.recycle();
            current = smaller;
        }
        if (current != bitmap) current.recycle();
        // The caller's bitmap is recycled only on request, after all encoding is done.
        if (recycle) bitmap.recycle();
        return out.toByteArray();
    }

    /** A picture of the view; of a ScrollView, its whole content, scrolled out parts included. */
    public static Bitmap captureView(View view) {
        // A ScrollView's first child has the full scrollable height, so that child is measured and
        // drawn instead of the visible window; any other view, or an empty ScrollView, is drawn as
        // it is.
        View content = view instanceof ScrollView && ((ScrollView) view).getChildCount() > 0
                ? ((ScrollView) view).getChildAt(0) : view;
        // The view must already be laid out, because a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Drawable background = view.getBackground();
        if (background != null) {
            // The outer view's background is stretched over the whole content size; without a
            // background, the picture is filled white rather than left transparent.
            background.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            background.draw(canvas);
        } else {
            canvas.drawColor(Color.WHITE);
        }
        content.draw(canvas);
        return bitmap;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A BitmapDrawable's own bitmap is returned, not a copy, so recycling the result also
        // affects the drawable.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size report -1 (a ColorDrawable, for example), and they are
        // drawn at 1x1 pixel at least.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /** Opens the login screen. */
    public static void openLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        // Starting an activity from a non-Activity context, such as the application, requires
        // FLAG_ACTIVITY_NEW_TASK; an Activity context keeps the screen in its own task.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startLogin(Context context) {
        openLogin(context);
    }
}
