/*
 * Carries a subset of CrossPromoDto's descriptive fields, without ids or app entries.
 */
package com.jalbeza.crosspromo.query;

import java.util.Date;

import lombok.Data;

@Data
public class CrossPromoMetaDataDto {
		
	private String legacyKey;
	
	private Date lastModificationDate;
	
	private String packageName;
	
	private Date createDate;	
	
	/**
	 * Wrapper type, so it may be null.
	 */
	private Boolean defaultCrossPromo;
	
	private String keyString;
	
	private String typeCode;
	
}
