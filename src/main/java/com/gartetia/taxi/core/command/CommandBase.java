/*
 * Sends one API request as a UTF-8 URL-encoded form POST and turns the reply into a CoreMsg. A
 * subclass's excute passes its type name and event number to post. post builds the form in
 * m_params, runs the request, hands the body to the subclass's parse and then calls the delegate.
 * parse fills m_cmsg through parseHead and stores any result in mEventObject. m_params only grows,
 * so one command object should run only one post.
 */
package com.gartetia.taxi.core.command;

import android.util.Log;

import com.gartetia.taxi.core.CoreData;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgListener;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of every command: one form POST to the API, one reply parsed by the command, one CoreMsg
 * to the delegate. A command object serves a single call.
 */
public abstract class CommandBase 
{
	/**
	 * 接口地址
	 */
	protected static final String API_URL = "https://m.api-host.example/api/data.php";

	protected CoreMsgListener m_delegate = null;
	/**
	 * Created anew in every post and filled by parse or the error paths.
	 */
	protected CoreMsg m_cmsg = null;
	/**
	 * Form fields in the order they are sent: the client fields, then "type", then the caller's
	 * fields.
	 */
	protected List<NameValuePair> m_params = new ArrayList<NameValuePair>();

	/**
	 * Puts the client fields first in the form, before "type" and the caller's fields.
	 */
	protected void addDefaultData(CoreData a_coredata)
	{
		m_params.add(new BasicNameValuePair("client_agent", a_coredata.mClientAgent));
		m_params.add(new BasicNameValuePair("market", a_coredata.mMarket));
		m_params.add(new BasicNameValuePair("client_app", a_coredata.mClientApp));
		m_params.add(new BasicNameValuePair("device_uuid", a_coredata.mDevice_uuid));
		m_params.add(new BasicNameValuePair("device_ua", a_coredata.mDevice_ua));
		m_params.add(new BasicNameValuePair("app_version", a_coredata.mAppVersion));
		m_params.add(new BasicNameValuePair("app_vercode", "" + a_coredata.mAppVerCode));
	}

	/**
	 * 解析服务器返回
	 */
	public abstract void parse(String jsonString) throws JSONException, MalformedURLException, ParseException;

	/**
	 * The request the given commands write out in full: posts a_type with the default data and the
	 * non-empty caller fields, lets parse read the reply and always reports once to the delegate,
	 * on this thread. 7001: HTTP status not 200, 7002: no connection, 7003: reply not understood.
	 */
	protected void post(String a_type, int a_evt_type, CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params)
	{
		m_delegate = a_delegate;

		m_cmsg = new CoreMsg();
		// 8001 reaches the delegate only if parse returns without setting a code.
		m_cmsg.mEventCode = 8001;
		m_cmsg.mEventType = a_evt_type;

		try 
		{
			// 创建http请求
			HttpPost httpRequest = new HttpPost(API_URL);

			addDefaultData(a_coredata);

			// 添加请求参数
			m_params.add(new BasicNameValuePair("type", a_type));

			// HashMap order is unspecified, so the caller's fields follow "type" in no fixed
			// order. Null or empty values are skipped, so a field can never be sent blank.
			if (a_params != null) {
				for (String name : a_params.keySet()) {
					String val = a_params.get(name);
					if (val != null && val.length() > 0) {
						m_params.add(new BasicNameValuePair(name, val));
					}
				}
			}

			httpRequest.setEntity(new UrlEncodedFormEntity(m_params, "UTF-8"));

			// 取得HTTP response
			HttpClient httpclient = new DefaultHttpClient();
			// Both limits are 5000 ms, one for connecting and one for waiting on data. Exceeding
			// either throws into the 7002 branch.
			httpclient.getParams().setParameter("http.connection.timeout", 5000);
			httpclient.getParams().setParameter("http.socket.timeout", 5000);

			HttpResponse httpResponse = httpclient.execute(httpRequest);

			// 若状态码为200 ok
			if (httpResponse.getStatusLine().getStatusCode() == 200) 
			{
				// 取出回应字串
				String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");

				Log.d(getClass().getSimpleName(), "result: " + result);

				// Any exception from parse becomes 7003 and overwrites any code parseHead already
				// set. For example, an HTML body fails in the JSONObject constructor.
				try {
					parse(result);
				} catch (Exception e) {
					m_cmsg.mEventMsg = "服务器异常,错误码:7003";
					m_cmsg.mEventCode = 7003;
				}
			} 
			else 
			{
				m_cmsg.mEventMsg = "连接失败,请重试,错误码:7001";
				m_cmsg.mEventCode = 7001;
			}
			// 用完关掉连接，非 200 的回应也不再占着 socket
			httpclient.getConnectionManager().shutdown();
		} 
		catch (Exception e) 
		{
			// Any exception outside parse ends here, including timeouts and unknown hosts, and
			// replaces whatever code was set before.
			m_cmsg.mEventMsg = "网络连接失败";
			m_cmsg.mEventCode = 7002;
		}
		finally
		{
			// Runs on every path, so a non-null delegate hears exactly once per post.
			if (m_delegate != null)
				m_delegate.onCoreMsg(m_cmsg);
		}
	}

	/**
	 * Reads "error", "code" and "time" into m_cmsg, as the given commands do. True for code 200,
	 * after which the command reads its own keys.
	 */
	protected boolean parseHead(JSONObject jsonObj) throws JSONException
	{
		// getString and getInt throw when "error" or "code" is missing, and post turns that into
		// 7003. "time" is optional and defaults to 0.
		m_cmsg.mEventMsg = jsonObj.getString("error");
		m_cmsg.mEventCode = jsonObj.getInt("code");
		m_cmsg.time = jsonObj.optLong("time");
		return m_cmsg.mEventCode == 200;
	}
}
