/*
 * Query-side app data: package, title, description, image URLs, download URL and timestamps, with
 * Lombok accessors.
 */
package com.jalbeza.crosspromo.query;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.NonNull;

@Data
@NoArgsConstructor
public class AppCrossDto {

	private Long id;
	@NonNull
	private String packageName;

	@NonNull
	private String title;

	private String description;

	@NonNull
	private String previewImageURL;

	@NonNull
	private String appDownloadURL;

	private Date createDate;

	private Date lastModificationDate;

	private List<String> alternativeImages;

}
