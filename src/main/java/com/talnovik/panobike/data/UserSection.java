/*
 * Section header row whose one flag picks the favorite header when true and the other-user header
 * when false, so exactly one query answers true.
 */
package com.talnovik.panobike.data;

public class UserSection extends UserItem {
	private boolean isFavoriteSection;
    
	public UserSection(boolean isFavoriteSection) { 
		this.isFavoriteSection = isFavoriteSection;
    }
	
	@Override
	public boolean isFavoriteSection() {
		return isFavoriteSection;
	}

	
	@Override
	public boolean isOtherUserSection() {
		return !isFavoriteSection;
	}

}
