/*
 * Holds the app's identity for update checks in one shared instance, filled from the package
 * manifest. init must run before version or appkey is read; until then, or if the package lookup
 * fails, both stay null.
 */
package com.dordetor.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * 应用信息：更新服务器认得的应用密钥，和已安装的版本号。
 */
public class AppRec
{
	public static final AppRec me = new AppRec();

	public String appkey;	// 清单中 meta-data "appkey"
	public String version;	// 清单中的 versionName

	public void init(Context context)
	{
		try
		{
			PackageManager pm = context.getPackageManager();
			version = pm.getPackageInfo(context.getPackageName(), 0).versionName;
			// GET_META_DATA is needed for metaData to be filled in.
			appkey = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("appkey");
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e("AppRec", "package not found", e);
		}
	}
}
