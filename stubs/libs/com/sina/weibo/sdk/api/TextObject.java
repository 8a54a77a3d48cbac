// Stand-in for the Weibo SDK's TextObject (com.sina.weibo.sdk.api): the text of a post and its
// title.
package com.sina.weibo.sdk.api;

public class TextObject {
    /** The text of the post. */
    public String text;
    /** The title. */
    public String title;
}
