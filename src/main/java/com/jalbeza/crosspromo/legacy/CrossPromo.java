/*
 * Lombok-generated serializable bean for one cross-promotion record: its key, promoted apps, type
 * code, owning app and timestamps.
 */
package com.jalbeza.crosspromo.legacy;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class CrossPromo  implements Serializable {

	private Key key;
	private List<AppPromotion> appPromotions;
	/**
	 * Starts false rather than null, so unset records read as non-default.
	 */
	private Boolean defaultCrossPromo=false;
	private String typeCode;
	private Date createDate;
	private String appName;
	private String keyString;
	private Date lastModificationDate;

}
