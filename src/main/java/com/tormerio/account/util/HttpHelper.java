/*
 * Fetches a URL and returns the whole body as a string, reading the error stream when the status
 * is 400 or higher so error bodies are returned too. Returns null if the connection cannot be
 * opened or if any exception occurs while connecting or reading.
 */
package com.tormerio.account.util;

import com.tormerio.commons.utils.HSLog;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpHelper {
	private final static String TAG = HttpHelper.class.getSimpleName();

	public static String connect(String address) {
		HSLog.d(TAG, "HttpHelper - connect:" + address);
		
		//1、实例化HTTPUrlConnection conn,并配置
		//1、Instantiate HTTPUrlConnection conn, And configuration
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(address).openConnection();
		} catch (Exception e1) {
			e1.printStackTrace();
			return null;
		}
		// The 30-second connect and read limits stop a stalled server from blocking the caller
		// forever.
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		conn.setDoInput(true);

		try {

			//2、开始连接
			//2、Start the connection
			conn.connect();
			int statusCode = conn.getResponseCode();

			InputStream dataStream;
			// getInputStream throws for error statuses, so bodies for 4xx and 5xx responses are
			// read from the error stream instead.
			if (statusCode >= 400) {
				dataStream = new BufferedInputStream(conn.getErrorStream());
			} else {
				dataStream = new BufferedInputStream(conn.getInputStream());
			}
			
			//3、获取返回数据
			//3、Get back to the data
			byte[] buf = new byte[1024];
			int len = -1;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			while ((len = dataStream.read(buf)) != -1) {
				bytes.write(buf, 0, len);
			}
			// toString decodes the collected bytes with the platform default charset.
			return bytes.toString();

		} catch (Exception e) {
			e.printStackTrace();
			log("fetch(), IOException happens");
			return null;
		} finally {
			conn.disconnect();
		}
	}

	private static void log(String log) {
		HSLog.i(TAG, log);
	}

}
