/*
 * Decides whether a server-offered version is newer and, if so, downloads and installs it. The
 * caller builds an UpdateUtil from the server's Data, asks checkVersion, and calls startUpdate,
 * which streams versionUrl into dir on a worker thread and reports each stage to OnListener on the
 * main thread. When the listener gets a file, openAPK hands it to the system installer.
 */
package com.dordetor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dordetor.app.AppRec;
import com.dordetor.data.Data;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：比较版本号，下载安装包并交给安装程序。
 * data 中：version（getNumVer 的版本数值）、versionUrl（安装包地址）、fileName（保存的文件名）。
 */
public class UpdateUtil
{
	/**
	 * Callbacks always arrive on the main thread in the order startDownload, any number of
	 * updateProgress, then endDownload; a failure before the body is read skips straight to
	 * endDownload(null).
	 */
	public interface OnListener
	{
		/**
		 * size is the Content-Length in bytes, or -1 when the server does not send one.
		 */
		void startDownload(int size);

		/**
		 * progress is the total bytes written so far, not a percentage.
		 */
		void updateProgress(int progress);

		/** 下载完成时为文件，失败时为 null */
		void endDownload(File file);
	}

	private final Activity activity;
	private final Data data;
	private final File dir;
	private final OnListener listener;

	public UpdateUtil(Activity activity, Data data, File dir, OnListener listener)
	{
		this.activity = activity;
		this.data = data;
		this.dir = dir;
		this.listener = listener;
	}

	/***
	 * 版本号转数值：每段占三位，最多四段，如 1.10.0 为 1010000000，2.0 为 2000000000
	 * @param ver
	 * @return 空或无法解析时为 0
	 */
	public static long getNumVer(String ver)
	{
		// Null or empty text counts as version 0, which any served version beats.
		if (ver == null || "".equals(ver)) return 0;
		String[] parts = ver.trim().split("\\.");
		long num = 0;
		try
		{
			// Always four segments: missing ones count as 0 and segments past the fourth are
			// ignored, so 1.0.1 gives 1000000001 and 1.0.0 gives 1000000000.
			for (int i = 0; i < 4; i++)
			{
				num = num * 1000 + (i < parts.length ? Integer.parseInt(parts[i]) : 0);
			}
		}
		catch (NumberFormatException e)
		{
			// One non-numeric segment, as in 1.0-beta, makes the whole version 0.
			return 0;
		}
		return num;
	}

	/** 服务器版本是否比已安装的新 */
	public boolean checkVersion()
	{
		// The installed version comes from AppRec.me, so AppRec.init must have run; if it has not,
		// the installed side is 0.
		return data.getLong("version") > getNumVer(AppRec.me.version);
	}

	/** 在后台线程下载 versionUrl 到 dir/fileName，在主线程上通知 listener */
	public void startUpdate()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				File file = new File(dir, data.getStr("fileName"));
				try
				{
					HttpURLConnection conn = (HttpURLConnection)new URL(data.getStr("versionUrl")).openConnection();
					conn.setConnectTimeout(5000);
					conn.setReadTimeout(10000);
					// A non-200 status is thrown so it ends in the same catch as a network error
					// and yields endDownload(null).
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
					{
						throw new IOException("HTTP " + conn.getResponseCode());
					}
					final int size = conn.getContentLength();
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							listener.startDownload(size);
						}
					});
					// try-with-resources closes both streams even when a read or write throws
					// midway.
					try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file))
					{
						byte[] buf = new byte[8192];
						int done = 0;
						for (int len; (len = in.read(buf)) != -1;)
						{
							out.write(buf, 0, len);
							done += len;
							// A final copy is needed because done keeps changing after this
							// callback is posted.
							final int progress = done;
							activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run()
								{
									listener.updateProgress(progress);
								}
							});
						}
					}
					conn.disconnect();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Any exception, including a bad URL or missing fileName, reports null to the
					// listener.
					file = null;
				}
				final File result = file;
				activity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						listener.endDownload(result);
					}
				});
			}
		}).start();
	}

	/** 安装 apk */
	public static void openAPK(Context context, File file)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		// NEW_TASK lets a non-Activity context start the installer.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@Override
	public String toString()
	{
		return data.toJson();
	}
}
