/*
 * Serializable location record whose strings default to empty and whose isHistory flag defaults to
 * false.
 */
package com.gallano.djlm.util;

import java.io.Serializable;

public class LocationItem implements Serializable{
	private static final long serialVersionUID = 1L;
	public String  pos			= "";
	public String  lati			= "";
	public String  logi			= "";
	
	public String  district 	= "";
	
	public String  key			= ""; // 标志
	
	public boolean	isHistory	= false;
}
