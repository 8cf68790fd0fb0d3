/*
 * Gives one method per API command; each method creates a fresh Command object and calls excute
 * with the listener, the client data and the form fields. The singleton holds no state of its own,
 * and every call builds a new command, so concurrent calls share no request state. Fields in
 * a_params whose values are null or empty are left out of the form, and a null map sends only the
 * client fields and "type".
 */
package com.gartetia.taxi.core;

import com.gartetia.taxi.core.command.CommandAgentOrder;
import com.gartetia.taxi.core.command.CommandCheckYongJin;
import com.gartetia.taxi.core.command.CommandDJGetCode;
import com.gartetia.taxi.core.command.CommandDJUpdateVersion;
import com.gartetia.taxi.core.command.CommandDJUserCancelOrder;
import com.gartetia.taxi.core.command.CommandDJUserLogin;
import com.gartetia.taxi.core.command.CommandDefaultTemplate;
import com.gartetia.taxi.core.command.CommandGetWeb;
import com.gartetia.taxi.core.command.CommandKeepTemplate;
import com.gartetia.taxi.core.command.CommandLMEditCustomer;
import com.gartetia.taxi.core.command.CommandLMORDERLIST;
import com.gartetia.taxi.core.command.CommandPriceTemplate;
import com.gartetia.taxi.core.command.CommandPushOrder;
import com.gartetia.taxi.core.command.CommandReplePhone;
import com.gartetia.taxi.core.command.CommandShangjiaTypes;
import com.gartetia.taxi.core.command.CommandTemplateView;
import com.gartetia.taxi.core.command.CommandUpdateTemplate;
import com.gartetia.taxi.core.command.CommandUserEdit;

import java.util.HashMap;

/**
 * Entry to the API. Every call runs its command on the caller's thread, blocks on the network
 * and answers a_delegate once, on that same thread, before it returns. Callers therefore call it
 * off the main thread (MainApp.executorService).
 */
public class CoreLayer {

	/**
	 * Created lazily by getInstance.
	 */
	private static CoreLayer mInstance = null;

	private CoreLayer() {
	}

	/**
	 * Synchronized so that concurrent first calls build only one instance.
	 */
	public static synchronized CoreLayer getInstance() {
		if (mInstance == null) {
			mInstance = new CoreLayer();
		}
		return mInstance;
	}

	// 获取验证码
	public void doDJGetCode(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) {
		// A new command object per call, because each one keeps its form fields and result in its
		// own fields; answers with event type 410.
		new CommandDJGetCode().excute(a_delegate, a_coredata, a_params);
	}

	// 验证码登录
	public void doDJUserLogin(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) {
		// Answers with event type 413; on success the result holds the user.
		new CommandDJUserLogin().excute(a_delegate, a_coredata, a_params);
	}

	// 更换手机号
	public void doReplePhone(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) {
		// The result's event type is set by CommandReplePhone.
		new CommandReplePhone().excute(a_delegate, a_coredata, a_params);
	}

	// 修改用户信息
	public void doUserEdit(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) {
		// The result's event type is set by CommandUserEdit.
		new CommandUserEdit().excute(a_delegate, a_coredata, a_params);
	}

	// 商家类型列表
	public void doShangjiaTypes(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) {
		// The result's event type is set by CommandShangjiaTypes.
		new CommandShangjiaTypes().excute(a_delegate, a_coredata, a_params);
	}

	// 保存当前计费模板
	public void doKeepTemplate(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) {
		// Answers with event type 462, along with the template id and url.
		new CommandKeepTemplate().excute(a_delegate, a_coredata, a_params);
	}

	// 新增或修改计费模板
	public void doPriceTemplate(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) {
		// Answers with event type 453, along with the saved template id.
		new CommandPriceTemplate().excute(a_delegate, a_coredata, a_params);
	}

	// 默认计费模板
	public void doDefaultTemplate(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) {
		// The result's event type is set by CommandDefaultTemplate.
		new CommandDefaultTemplate().excute(a_delegate, a_coredata, a_params);
	}

	// 计费模板列表
	public void doTemplateView(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) {
		// The result's event type is set by CommandTemplateView.
		new CommandTemplateView().excute(a_delegate, a_coredata, a_params);
	}

	// 检查或删除计费模板
	public void doUpdateTemplate(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) {
		// The result's event type is set by CommandUpdateTemplate.
		new CommandUpdateTemplate().excute(a_delegate, a_coredata, a_params);
	}

	// 代客下单
	public void doAgentOrder(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) {
		// Answers with event type 456 and no result object.
		new CommandAgentOrder().excute(a_delegate, a_coredata, a_params);
	}

	// 订单列表
	public void doLMORDERLIST(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) {
		// Answers with event type 428 and one page of orders.
		new CommandLMORDERLIST().excute(a_delegate, a_coredata, a_params);
	}

	// 取消订单
	public void doDJUserCancelOrder(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) {
		// Answers with event type 438 and no result object.
		new CommandDJUserCancelOrder().excute(a_delegate, a_coredata, a_params);
	}

	// 推送全部司机
	public void doPushOrder(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) {
		// The result's event type is set by CommandPushOrder.
		new CommandPushOrder().excute(a_delegate, a_coredata, a_params);
	}

	// 常用客户
	public void doLMEditCustomer(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) {
		// Answers with event type 468 and one page of customers.
		new CommandLMEditCustomer().excute(a_delegate, a_coredata, a_params);
	}

	// 佣金查询
	public void doCheckYongJin(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) {
		// Answers with event type 466, along with an LMCheckYongJIn.
		new CommandCheckYongJin().excute(a_delegate, a_coredata, a_params);
	}

	// 账户页面地址
	public void doGetWeb(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) {
		// Answers with event type 473, along with the page urls.
		new CommandGetWeb().excute(a_delegate, a_coredata, a_params);
	}

	// 版本检查
	public void doDJUpdateVersion(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) {
		// Answers with event type 474, along with the partner config.
		new CommandDJUpdateVersion().excute(a_delegate, a_coredata, a_params);
	}

}
