package com.ralmenix.android.Util;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class AsyncHttpClients {
	/**
	 * http get请求
	 * 
	 * @param context
	 * @param content
	 *            发送消息内容
	 * @param URL
	 *            服务器地址
	 * @param responseHandler
	 *            回调方法
	 */
	@SuppressWarnings("deprecation")
	public static void getHttp(Context context, Object content, String URL, final ResponseHandler responseHandler) {
		AsyncHttpClient client = new AsyncHttpClient();
		StringEntity entity = null;
		try {
			entity = new StringEntity(GsonUtil.toJson(content), "utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		Log.d("AsyncHttpClients", "URL：" + URL);
		Log.d("AsyncHttpClients", "发送的消息体：" + GsonUtil.toJson(content));

		client.get(context, URL, entity, "application/json;charset=utf-8", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					Log.d("AsyncHttpClients", response.toString());
					responseHandler.onSuccess(statusCode, response);				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					responseHandler.onFailure(statusCode, responseString);
			}

			// An error answer with a JSON object body, or none at all, comes here and not to the
			// String overload above.
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
					responseHandler.onFailure(statusCode, errorResponse == null ? null : errorResponse.toString());
			}
		});
	}

	public interface ResponseHandler {

		/**
		 * 处理成功信息
		 * 
		 * @param stateCode
		 *            HTTP 状态码
		 * @param response
		 *            服务器返回数据
		 */
		public void onSuccess(int stateCode, JSONObject response);

		/**
		 * 处理失败信息
		 * 
		 * @param stateCode
		 *            HTTP 状态码
		 * @param responseString
		 *            服务器返回数据
		 */
		public void onFailure(int stateCode, String responseString);
	}

}
