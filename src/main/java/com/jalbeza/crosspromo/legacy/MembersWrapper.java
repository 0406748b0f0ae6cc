/*
 * Lombok bean holding a list of promoapps strings.
 */
package com.jalbeza.crosspromo.legacy;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class MembersWrapper {

	/**
	 * Starts as an empty list, not null.
	 */
	private  List<String> promoapps=new ArrayList<String>();

}
