/*
 * Lombok bean holding two app ids and a type code, which can be built empty or from all three
 * fields in declaration order.
 */
package com.jalbeza.crosspromo.command;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Clase con la información necesaria para modificar cross promos
 */
@ToString
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class CrossPromoRemoveDto {
    @Getter
    @Setter
    private Long appId;
    /**
     * Neither id is null-checked, so either may be null.
     */
    @Getter @Setter
    private Long appToRemoveId;
    @Getter @Setter
    private String typeCode;
}
