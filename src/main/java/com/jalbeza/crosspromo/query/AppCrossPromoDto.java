/*
 * Pairs an AppCrossDto with a sequence number, alternative image and timestamps.
 */
package com.jalbeza.crosspromo.query;

import java.util.Date;

import lombok.Data;

@Data
public class AppCrossPromoDto {
	private Long id;
	private String alternativeImage;
	/**
	 * Defaults to 0 when unset.
	 */
	private Integer sequenceNo = 0;
	private AppCrossDto app;
	private Date createDate;
	private Date lastModificationDate;
	
}
