/*
 * A themed dialog that inflates the share panel layout and hands its image view and seven buttons
 * to the caller through public fields. It sets no image and no listeners itself, so the screen
 * must fill the preview and wire each action after construction.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.brarilor.app.air.R;

/** A preview of the card image with the places to save or share it; the screen sets the actions. */
public class SharePanelDialog extends Dialog {
    public View saveButton, weiboButton, weChatButton, facebookButton, twitterButton, emailButton, moreButton;
    public ImageView imageView;

    public SharePanelDialog(Context context, int theme) {
        super(context, theme);
        // Set first so that the lookups below find the panel's views.
        setContentView(R.layout.dialog_share_panel);
        imageView = findViewById(R.id.share_panel_image);
        saveButton = findViewById(R.id.share_panel_save);
        weiboButton = findViewById(R.id.share_panel_weibo);
        weChatButton = findViewById(R.id.share_panel_wechat);
        facebookButton = findViewById(R.id.share_panel_facebook);
        twitterButton = findViewById(R.id.share_panel_twitter);
        emailButton = findViewById(R.id.share_panel_email);
        moreButton = findViewById(R.id.share_panel_more);
    }
}
