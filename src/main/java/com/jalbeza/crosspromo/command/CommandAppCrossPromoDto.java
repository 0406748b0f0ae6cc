/*
 * Lombok data holder that pairs an app with an image and an ordering number.
 */
package com.jalbeza.crosspromo.command;

import lombok.Data;

@Data
public class CommandAppCrossPromoDto {

	private Long id;
	private String alternativeImage;
	private Integer sequenceNo = 0;
	private CommandAppCrossDto app;

}
