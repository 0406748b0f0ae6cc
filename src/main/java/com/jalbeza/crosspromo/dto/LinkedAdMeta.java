/*
 * Lombok data holder for a single last-modification date.
 */
package com.jalbeza.crosspromo.dto;

import java.util.Date;

import lombok.Data;

@Data
public class LinkedAdMeta {

    private Date lastModificationDate;

}
