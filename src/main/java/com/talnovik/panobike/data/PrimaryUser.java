/*
 * One shared MemberData for the current user; getInstance creates it on the first call and returns
 * the same object afterwards.
 */
package com.talnovik.panobike.data;

public class PrimaryUser extends MemberData {
	
	private static PrimaryUser mUser = null;	
	
	private PrimaryUser(){
		super();
	}
	
	public static PrimaryUser getInstance(){
		if(mUser == null){
			mUser = new PrimaryUser();
		}
		return mUser;
	}
}
