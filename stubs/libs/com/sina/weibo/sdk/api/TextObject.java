// Stand-in for the Weibo SDK's TextObject (com.sina.weibo.sdk.api), with the field names the
// project's code uses: g holds the text, d the title.
package com.sina.weibo.sdk.api;

public class TextObject {
    /** The text of the post. */
    public String g;
    /** The title. */
    public String d;
}
