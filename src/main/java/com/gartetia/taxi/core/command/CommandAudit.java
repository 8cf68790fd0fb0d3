/*
 * Posts a "zd_partner" request to the data endpoint as event type 489 and reports the outcome to a
 * CoreMsgListener. excute builds the form from addDefaultData, the command type and the caller's
 * non-empty parameters, then sends it with 5-second timeouts and hands a 200 body to parse. parse
 * copies the server's "error" text and "code" into the shared m_cmsg, adding "time" on success.
 * The finally block delivers m_cmsg to the listener whatever happened.
 */
package com.gartetia.taxi.core.command;

import android.util.Log;

import com.gartetia.taxi.core.CoreData;
import com.gartetia.taxi.core.CoreMsg;
import com.gartetia.taxi.core.CoreMsgListener;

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
public class CommandAudit extends CommandBase 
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
	private final int COMMAND_EVT_TYPE = 489;
	
	
	public CommandAudit()
	{
	}
	
	public void excute(CoreMsgListener a_delegate, CoreData a_coredata, HashMap<String, String> a_params) 
	{
		m_delegate = a_delegate;
		
		m_cmsg = new CoreMsg();
		// 8001 is a starting value; each handled path below overwrites it with 7001, 7002, 7003 or
		// the server's own code.
		m_cmsg.mEventCode = 8001;
		m_cmsg.mEventType = COMMAND_EVT_TYPE;

		try 
		{
			// 创建http请求
			HttpPost httpRequest = new HttpPost("https://m.api-host.example/api/data.php");

			// Default fields go into m_params first, so "type" and the caller's entries are
			// appended after them in the form body.
			addDefaultData(a_coredata);

			// 添加请求参数
			m_params.add(new BasicNameValuePair("type", COMMAND_TYPE));

			// Entries with a null or empty value are dropped, so {"id":"5","note":""} sends only
			// id=5. HashMap order is unspecified, so field order can vary between calls. A caller
			// key named "type" is sent as a second type field.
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

			// Both values are in milliseconds, so the blocking execute gives up after about 5 s
			// without a connection or data and lands in the 7002 branch.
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
				
				// A malformed body, or one missing "error" or "code", makes parse throw; that is
				// reported as 7003 rather than as the 7002 network failure.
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
			// The listener receives every outcome, including failures, synchronously on the thread
			// that called excute.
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
			// The error text is copied even on success, and getString throws when the key is
			// absent, so a reply without it counts as a parse failure.
			m_cmsg.mEventMsg = jsonObj.getString("error");
			code = jsonObj.getInt("code");
			
			if( code == 200 ) 
			{
				m_cmsg.mEventCode = 200;
				// optLong yields 0 when "time" is missing.
				m_cmsg.time = jsonObj.optLong("time");
			} 
			else 
			{
				m_cmsg.mEventCode = code;
				m_cmsg.mEventMsg = jsonObj.getString("error");
			}
		}
		
		
		// The JSON "code" is separate from the HTTP status: an HTTP 200 carrying {"code":401,...}
		// reaches the listener with event code 401.
		if( code != 200 )
			m_cmsg.mEventCode = code;
	}
}
