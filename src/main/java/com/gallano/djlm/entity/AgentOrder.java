/*
 * Plain holder for an order's one_origin and push_type strings, both empty by default.
 */
package com.gallano.djlm.entity;

public class AgentOrder {
	
	public String one_origin ="";	
	public String push_type ="";
	
}
