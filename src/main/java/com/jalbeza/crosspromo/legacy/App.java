/*
 * Serializable Lombok data holder for one app: two Key values, its name and texts, preview and
 * download URLs, platform, creation and modification dates, and alternative images.
 */
package com.jalbeza.crosspromo.legacy;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import lombok.Data;

@Data
public class App implements Serializable {
	
	private Key key;
	
	private String name;
	
	private String title;
	private String description;

	private String previewImageURL;
	private String appDownloadURL;
	
	private Key crossPromoKey;
	private Date createDate;
	
	private String platform;
	private Date lastModificationDate;
	
	private List<String> alternativeImages;

}
