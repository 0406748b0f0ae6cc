/*
 * Carries the outcome of an ad-reward unlock as a success flag plus a wallpaper name;
 * PaymentFragment posts it on the event bus and its own subscriber reads both fields.
 */
package com.jalbeza.lw.parallax_wallpaper.events;

public class EventPictureRewardResult {

	public EventPictureRewardResult(){}
	
	private boolean isSuccess;
	private String pictureName;

	public String getPictureName() {
		return pictureName;
	}

	public boolean isSuccess() {
		return isSuccess;
	}

	public void setPictureName(String pictureName) {
		this.pictureName = pictureName;
	}

	public void setResultSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
	}

	public EventPictureRewardResult(boolean isSuccess, String pictureName) {
		this.isSuccess = isSuccess;
		this.pictureName = pictureName;
	}

}
