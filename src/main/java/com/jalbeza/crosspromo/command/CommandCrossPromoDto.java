/*
 * Mutable Lombok bean for a cross promo that holds its app cross promos as nested objects rather
 * than strings.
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
public class CommandCrossPromoDto {

    private Long id;
    private String legacyKey;
    private List<CommandAppCrossPromoDto> appCrossPromos = new ArrayList<>();
    private Date lastModificationDate;
    /**
     * The generated setter throws NullPointerException on null, but the default constructor still
     * leaves this field null.
     */
    @NonNull
    private String packageName;
    private Date createDate;
    private Boolean defaultCrossPromo;
    private String keyString;
    private String typeCode;
}
