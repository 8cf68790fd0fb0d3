/*
 * Requests a partner record with command type "zd_partner" as event type 490 and delivers it to a
 * CoreMsgListener. excute posts the default fields, the type and the caller's non-empty parameters
 * to the data endpoint with 5-second timeouts. It maps a non-200 HTTP status to 7001 and any
 * thrown exception to 7002. On a 200 body, parse fills a CEDJRenZhengPartner from the "partner"
 * object when the JSON "code" is 200 and stores it with "time" in m_cmsg. The finally block passes
 * m_cmsg to the listener in every case.
 */
package com.gartetia.taxi.core.command;

import android.util.Log;

import com.gartetia.taxi.core.CoreData;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgListener;
import com.gartetia.taxi.core.entity.CEDJRenZhengPartner;

import java.net.MalformedURLException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Command:核心管理器查询命令
 */
public class CommandSearch extends CommandBase 
{
	private final String TAG = this.getClass().getSimpleName();
	
	/**
	 * 
	 * 指令类型
	 */
	private final String COMMAND_TYPE = "zd_partner";

	/**
	 * 指令事件类型
	 */
	private final int COMMAND_EVT_TYPE = 490;
	
	
	public CommandSearch()
	{
	}
	
	public void excute(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) 
	{
		m_delegate = a_delegate;
		
		m_cmsg = new CoreMsg();
		// 8001 is overwritten on every handled path below.
		m_cmsg.mEventCode = 8001;
		m_cmsg.mEventType = COMMAND_EVT_TYPE;

		try 
		{
			// 创建http请求
			HttpPost httpRequest = new HttpPost("https://m.api-host.example/api/data.php");

			// Defaults precede "type" and the caller's fields in the request body.
			addDefaultData(a_coredata);

			// 添加请求参数
			m_params.add(new BasicNameValuePair("type", COMMAND_TYPE));

			// Entries with null or empty values are omitted, so {"phone":"","uid":"9"} sends only
			// uid=9. A caller "type" key is sent as an extra type field.
			if (a_params != null) {
				Iterator iter = a_params.keySet().iterator();
				while (iter.hasNext()) {
					Object key = iter.next();
					Object val = a_params.get(key);

					String name = key.toString();
					if (val != null) {
						String temp_val = val.toString();
						if (temp_val != null && temp_val.length() > 0) {
							m_params.add(new BasicNameValuePair(name, temp_val));
						}
					}
				}
			}

			httpRequest.setEntity(new UrlEncodedFormEntity(m_params, "UTF-8"));

			// 取得HTTP response
			HttpClient httpclient = new DefaultHttpClient();

			// Timeouts are in milliseconds; exceeding either throws inside execute and the result
			// becomes 7002.
			httpclient.getParams().setParameter(
					"http.connection.timeout", 5000);
			httpclient.getParams().setParameter(
					"http.socket.timeout", 5000);

			HttpResponse httpResponse = httpclient.execute(httpRequest);

			// 若状态码为200 ok
			if (httpResponse.getStatusLine().getStatusCode() == 200) 
			{
				// 取出回应字串
				String result = EntityUtils.toString(httpResponse.getEntity());

				Log.e(TAG, "result: " + result);
				
				// Any parse exception, such as a "partner" value that is not an object, is
				// reported as 7003.
				try {
					parse(result);
				} catch (Exception e) {
					m_cmsg.mEventMsg = "服务器异常,错误码:7003";
					m_cmsg.mEventCode = 7003;
				}
			} 
			else 
			{
				// 错误处理
				m_cmsg.mEventMsg = "连接失败,请重试,错误码:7001";
				m_cmsg.mEventCode = 7001;
			}
			// 用完关掉连接，非 200 的回应也不再占着 socket
			httpclient.getConnectionManager().shutdown();
		} 
		catch (Exception e) 
		{
			m_cmsg.mEventMsg = "网络连接失败";
			m_cmsg.mEventCode = 7002;
		}
		finally
		{
			// Listeners get failures too and must check mEventCode before casting mEventObject.
			if (m_delegate != null)
				m_delegate.onCoreMsg(m_cmsg);
		}
	}
	
	
	public void parse(String jsonString) throws JSONException, MalformedURLException, ParseException 
	{
		JSONObject jsonObj = new JSONObject(jsonString);
		
		int code = 0;
		if( null != jsonObj )
		{
			// getString throws on a missing "error", so such replies become 7003 even when "code"
			// is 200.
			m_cmsg.mEventMsg = jsonObj.getString("error");
			code = jsonObj.getInt("code");
			
			if( code == 200 ) 
			{
				m_cmsg.mEventCode = 200;
				
				// The object is created before the key check, so a success reply without "partner"
				// still yields a non-null, unfilled CEDJRenZhengPartner.
				CEDJRenZhengPartner renZhengPartner = new CEDJRenZhengPartner();
				
				if (jsonObj.has("partner"))
					renZhengPartner.initWithJson(jsonObj.getJSONObject("partner"));
				
				m_cmsg.mEventObject = renZhengPartner;
				// optLong returns 0 if "time" is absent.
				m_cmsg.time = jsonObj.optLong("time");
				
			} 
			else 
			{
				m_cmsg.mEventCode = code;
				m_cmsg.mEventMsg = jsonObj.getString("error");
			}
		}
		
		
		// Non-200 JSON codes reach the listener unchanged, for example 404 rather than 7001.
		if( code != 200 )
			m_cmsg.mEventCode = code;
	}
}
