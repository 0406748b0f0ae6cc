/*
 * Serializable Lombok bean carrying only a cross-promotion type code.
 */
package com.jalbeza.crosspromo.legacy;

import java.io.Serializable;

import lombok.Data;

@Data
public class CrossPromoType  implements Serializable {
	private String code;

}
