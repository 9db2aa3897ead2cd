/*
 * Abstract list row that reports whether it is a section header, and which one.
 */
package com.talnovik.panobike.data;

public abstract class UserItem {
	public abstract boolean isFavoriteSection();
	public abstract boolean isOtherUserSection();
}
