/*
 * A dialog with the given theme that inflates the share layout and exposes its six buttons as
 * public fields, so the screen showing it attaches every click listener and handles cancel itself.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.brarilor.app.air.R;

/** The ways to share a device link; the screen that shows it sets what each button does. */
public class ShareDialog2 extends Dialog {
    public View wechatButton, smsButton, emailButton, facebookButton, copyButton, cancelButton;

    public ShareDialog2(Context context, int theme) {
        super(context, theme);
        // The layout must be set before the lookups, which search only the dialog's content.
        setContentView(R.layout.dialog_share2);
        wechatButton = findViewById(R.id.share2_wechat);
        smsButton = findViewById(R.id.share2_sms);
        emailButton = findViewById(R.id.share2_email);
        facebookButton = findViewById(R.id.share2_facebook);
        copyButton = findViewById(R.id.share2_copy);
        cancelButton = findViewById(R.id.share2_cancel);
    }
}
