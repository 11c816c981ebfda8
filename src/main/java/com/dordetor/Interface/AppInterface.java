/*
 * Asks the update server about the app with a GET request whose query string is built from every
 * entry of a Data map. checkupdate does the network work on a new thread, then posts exactly one
 * callback to the activity's main thread. A 200 status goes to onSuccess with the body; anything
 * else goes to onFailure with the status and body, or with -1 and the exception text when no
 * answer came. The server address is read once, in the constructor, from the manifest.
 */
package com.dordetor.Interface;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.dordetor.data.Data;
import com.dordetor.utils.FileUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 与更新服务器的接口。请求在后台线程发出，结果交回主线程。
 */
public class AppInterface
{
	private final Activity activity;
	private String updateUrl;	// 清单中 meta-data "update_url"

	public AppInterface(Activity activity)
	{
		this.activity = activity;
		try
		{
			// Without GET_META_DATA the returned ApplicationInfo carries no metaData bundle.
			updateUrl = activity.getPackageManager().getApplicationInfo(activity.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString("update_url");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			updateUrl = null;
		}
	}

	/***
	 * 检测版本：params 的每一项作为请求参数
	 */
	public void checkupdate(final Data params, final HttpListener listener)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				int code;
				String body;
				try
				{
					StringBuilder query = new StringBuilder();
					// Entries are URL-encoded as UTF-8 in iteration order, with ? before the first
					// and & before the rest, so a=1 and b="x y" give ?a=1&b=x+y; an empty map adds
					// nothing and the bare address is requested.
					for (Map.Entry<String, Object> entry : params.entrySet())
					{
						query.append(query.length() == 0 ? "?" : "&")
								.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
					}
					// The query is appended straight to updateUrl, so the manifest value must not
					// already hold a query string.
					HttpURLConnection conn = (HttpURLConnection)new URL(updateUrl + query).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(10000);
					code = conn.getResponseCode();
					// A non-200 reply carries its body on the error stream, which may be null,
					// hence the empty-string fallback.
					InputStream in = code == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
					body = in == null ? "" : FileUtil.readInputStream(in);
					conn.disconnect();
				}
				catch (Exception e)
				{
					// Any failure, including a missing address or a timeout, becomes code -1 so
					// the listener can tell it from a real status.
					code = -1;
					body = String.valueOf(e);
				}
				// The inner Runnable can only capture final locals, so the results are copied
				// here.
				final int status = code;
				final String msg = body;
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						if (status == HttpURLConnection.HTTP_OK)
						{
							listener.onSuccess(msg);
						}
						else
						{
							listener.onFailure(status, msg);
						}
					}
				});
			}
		}).start();
	}
}
