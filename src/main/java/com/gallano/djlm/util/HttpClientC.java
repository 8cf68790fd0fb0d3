package com.gallano.djlm.util;

import android.graphics.Bitmap;
import android.util.Log;

import com.gartetia.taxi.core.CoreData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Image uploads (type "upload_avatar"), which the form commands cannot carry.
 */
public class HttpClientC {

	private static final String TAG = "HttpClientC";

	/**
	 * Returned instead of a reply when the upload fails.
	 */
	public static final String HTTP_CLIENT_FAIL = "http_client_fail";

	/**
	 * The same client fields the commands send.
	 */
	public static void addDefaultData(HashMap<String, String> params, CoreData coreData) {
		params.put("client_agent", coreData.mClientAgent);
		params.put("market", coreData.mMarket);
		params.put("client_app", coreData.mClientApp);
		params.put("device_uuid", coreData.mDevice_uuid);
		params.put("device_ua", coreData.mDevice_ua);
		params.put("app_version", coreData.mAppVersion);
		params.put("app_vercode", "" + coreData.mAppVerCode);
	}

	/**
	 * Posts params and each bitmap as a JPEG file part named filenameL[i] ("imgs0", file
	 * "imgs0.jpg") in one multipart form, sent chunked. Returns the reply text, or
	 * HTTP_CLIENT_FAIL.
	 */
	public static String postBmpAsJpg(String url, HashMap<String, String> params,
			ArrayList<String> filenameL, ArrayList<Bitmap> bitmapL) {
		try {
			Charset utf8 = Charset.forName("UTF-8");
			MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, utf8);
			for (String name : params.keySet()) {
				String val = params.get(name);
				if (val != null) {
					entity.addPart(name, new StringBody(val, utf8));
				}
			}
			for (int i = 0; i < bitmapL.size(); i++) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				bitmapL.get(i).compress(Bitmap.CompressFormat.JPEG, 90, out);
				entity.addPart(filenameL.get(i), new InputStreamBody(
						new ByteArrayInputStream(out.toByteArray()), "image/jpeg", filenameL.get(i) + ".jpg"));
			}

			HttpPost httpRequest = new HttpPost(url);
			httpRequest.setEntity(entity);

			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter("http.connection.timeout", 10000);
			httpclient.getParams().setParameter("http.socket.timeout", 20000);

			HttpResponse httpResponse = httpclient.execute(httpRequest);
			if (httpResponse.getStatusLine().getStatusCode() == 200) {
				String result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				Log.d(TAG, "result: " + result);
				return result;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return HTTP_CLIENT_FAIL;
	}

}
