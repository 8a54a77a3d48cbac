/*
 * Builds one ACTION_SEND intent from a WeiboMessage: the text first, then the image, written to an
 * app file and offered through a FileProvider content URI. init must run before send, because it
 * records whether the Weibo package is installed. send uses that flag both to refuse client-only
 * sends and to choose between targeting Weibo directly and showing a chooser.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shares a post to Weibo through the system's share sheet: to the Weibo app when it is installed,
 * otherwise (unless only the app will do) to whichever app the user picks.
 */
public class WeiboShareManager {
    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    private final Activity activity;
    /**
     * False until init finds the package, so a send made before init behaves as if Weibo were
     * absent.
     */
    private boolean clientInstalled;

    public WeiboShareManager(Activity activity) {
        this.activity = activity;
    }

    /** Looks for the Weibo app. */
    public void init() {
        try {
            activity.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
            clientInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            clientInstalled = false;
        }
    }

    /**
     * Sends the message's text (title, then link) and image. With onlyClient and no Weibo app,
     * nothing is sent.
     */
    public void send(WeiboMessage message, boolean onlyClient) {
        if (onlyClient && !clientInstalled) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        if (message.textObject != null) {
            intent.putExtra(Intent.EXTRA_TEXT, (message.textObject.title + " " + message.textObject.text).trim());
        }
        if (message.imageObject != null && message.imageObject.imageData != null) {
            try {
                // One fixed file name, so each new image overwrites the last.
                File file = new File(activity.getExternalFilesDir(null), "weibo_share");
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(message.imageObject.imageData);
                }
                Uri uri = FileProvider.getUriForFile(activity, "com.brarilor.app.air.fileprovider", file);
                // The type switches to an image only once the file is written; if writing fails,
                // the intent stays text/plain and keeps its text.
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                // Lets the receiving app read the content URI, which it could not open otherwise.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (clientInstalled) {
            intent.setPackage(WEIBO_PACKAGE);
            activity.startActivity(intent);
        } else {
            activity.startActivity(Intent.createChooser(intent, null));
        }
    }
}
