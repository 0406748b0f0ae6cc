/*
 * Serializable identifier of app id, kind and numeric id.
 */
package com.jalbeza.crosspromo.legacy;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class Key implements Serializable{

	/**
	 * Kept unless the three-argument constructor overrides it.
	 */
	String appId="s~your-app-id";
	String kind;
	Long id;

	public Key(String appId, String kind, Long id) {
		this.appId = appId;
		this.kind = kind;
		this.id = id;
	}

}
