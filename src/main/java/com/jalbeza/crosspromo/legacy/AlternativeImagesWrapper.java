/*
 * Lombok data holder that wraps a list of alternative image strings.
 */
package com.jalbeza.crosspromo.legacy;

import java.util.List;

import lombok.Data;

@Data
public class AlternativeImagesWrapper {

    private List<String> alternativeImages;

}
