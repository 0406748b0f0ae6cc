/*
 * Serializable Lombok holder linking an App to an image and to ad event ids.
 */
package com.jalbeza.crosspromo.legacy;

import java.io.Serializable;

import lombok.Data;

@Data
public class AppPromotion implements Serializable {
	private Key key;	

	private App app;
	
	private String alternativeImage;
	
	/**
	 * Starts at 0, so getSequenceNo returns a number unless it is set to null.
	 */
	private Integer sequenceNo = 0;
	
	
	private String adViewEventId;
	private String adClickEventId;
}
