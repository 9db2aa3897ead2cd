/*
 * A user row in a list rather than a header: both section checks inherited from UserItem return
 * false.
 */
package com.talnovik.panobike.data;

public class PanobikeUserItem extends UserItem {

	public long remoteId;

	public String userName;
	public String imageUrl;
    public boolean isFavorite;

    @Override
    public boolean isFavoriteSection() {
        return false;
    }

    @Override
    public boolean isOtherUserSection() {
        return false;
    }

}
