/*
 * Mutable holder for user edit fields, each a public string that starts empty.
 */
package com.gallano.djlm.entity;

public class UserEditBean {
	public String id_card ="";//身份证
	public String company ="";//供应商
	public String company_id = "";
	public String name = "";
	public String fanli_type = "";
	
}
