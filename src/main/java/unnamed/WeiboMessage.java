/*
 * A plain holder filled by the caller and read by WeiboShareManager.send, which skips either field
 * left null.
 */
package unnamed;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;

/** What one Weibo post carries: a text (title and link) and an image. */
public class WeiboMessage {
    public TextObject textObject;
    public ImageObject imageObject;
}
