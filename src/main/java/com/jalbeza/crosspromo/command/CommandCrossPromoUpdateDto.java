/*
 * Mutable Lombok bean for updating a cross promo that refers to its app cross promos by string,
 * not by nested objects.
 */
package com.jalbeza.crosspromo.command;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
public class CommandCrossPromoUpdateDto {
    /**
     * Setters for id and packageName throw NullPointerException on null.
     */
    @NonNull
    private Long id;
    private List<String> appCrossPromos = new ArrayList<>();
    private Date lastModificationDate;
    @NonNull
    private String packageName;
    private String typeCode;
}
