/*
 * Holds a cross-promotion record plus its app entries; Lombok generates accessors, equality and
 * toString.
 */
package com.jalbeza.crosspromo.query;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.ToString;

@Data
public class CrossPromoDto{
	
	private Long id;
	
	private Long appId;
	
	private String legacyKey;
	
	/**
	 * Omitted from toString yet kept in equals and hashCode; starts as an empty list.
	 */
	@ToString.Exclude
	private List<AppCrossPromoDto> appCrossPromos = new ArrayList<AppCrossPromoDto>();
	
	private Date lastModificationDate;
	
	private String packageName;
	
	private Date createDate;	
	
	private Boolean defaultCrossPromo;
	
	private String keyString;
	
	private String typeCode;
}
