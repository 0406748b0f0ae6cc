/*
 * Lombok bean wrapping a single image URL string.
 */
package com.jalbeza.crosspromo.legacy;

import lombok.Data;

@Data public class ImageWrapper {

	private String url;

}
