/*
 * Lombok data holder for a single string in its base64 field.
 */
package com.jalbeza.crosspromo.legacy;

import lombok.Data;

@Data
public class Base64Wrapper {

    private String base64;
}
