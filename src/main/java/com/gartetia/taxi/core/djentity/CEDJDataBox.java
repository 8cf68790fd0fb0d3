/*
 * Plain result holder whose public fields are grouped by the commands that fill them. Unlike the
 * CEDJBase entities it carries, it is not Serializable.
 */
package com.gartetia.taxi.core.djentity;

import com.gartetia.taxi.core.entity.LMClerkAndYJ;

import java.util.ArrayList;
import java.util.List;

/**
 * Result holder that most commands put in CoreMsg.mEventObject; each command fills only its
 * own fields.
 */
public class CEDJDataBox {

	// 用户 (user_login, replace_phone, user_edit, keep_template)
	public CEDJUser mUser = null;

	// 计费模板 (default_template, template_view, price_template, keep_template)
	public ArrayList<CEDJPrice> priceArr = new ArrayList<CEDJPrice>();
	/**
	 * Collections start empty rather than null, modeType as a zero-length array, so a reader can
	 * iterate or measure a field its command did not fill. mUser, lmClerkAndYJ and mPartnerConfig
	 * start as null instead.
	 */
	public String[] modeType = new String[0];
	public String default_modetype = "";
	public String djx = "";
	public String template_id = "";
	public String url = "";

	// 列表 (order_list, edit_customer)
	public long mPage = 0;
	public long mPageTotal = 0;
	public List<CEDJOrderInfo> mUserOrderList = new ArrayList<CEDJOrderInfo>();
	public ArrayList<CEDJCustomer> customers = new ArrayList<CEDJCustomer>();

	// get_web
	public LMClerkAndYJ lmClerkAndYJ = null;

	// update_version
	public CEDJPartnerConfig mPartnerConfig = null;

}
