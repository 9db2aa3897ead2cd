/*
 * Holds the Weibo OAuth settings handed to the SDK's WeiboAuth: the app key, the redirect page and
 * the permission scope.
 */
package com.talnovik.panobike;

public class WeiboConstants {

    public static final String DEBUG_APP_KEY     = "YOUR_WEIBO_APP_KEY"; // 应用的APP_KEY
    public static final String REDIRECT_URL     = "https://api.weibo.com/oauth2/default.html";
    /**
     * Comma-separated permission list, joined into one string with no spaces between entries.
     */
    public static final String SCOPE =
            "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog," + "invitation_write";
	
    public static final String RELEASE_APP_KEY = "YOUR_WEIBO_APP_KEY";
	
    public static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
}
