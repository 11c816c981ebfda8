/*
 * Runs at launch: asks the server whether a newer app version exists, then either opens
 * MainActivity or takes the user through downloading, checking and installing an APK. onCreate
 * prepares AppRec, the AppInterface client and a progress dialog, registers with the default
 * EventBus and calls init. The check result is turned into an UpdateUtil. The prompt,
 * download-failure and finish decisions are posted as JSON strings and handled in onEvent on the
 * main thread. Storage permission (request 1), install permission (request 2) and the return from
 * the install settings screen (request 16) all come back to onRequestPermissionsResult, sharing
 * the updateUtil and installationPackage fields.
 */
package com.dordetor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;

import com.dordetor.Interface.AppInterface;
import com.dordetor.Interface.HttpListener;
import com.dordetor.app.AppRec;
import com.dordetor.data.Data;
import com.dordetor.utils.FileUtil;
import com.dordetor.utils.UpdateUtil;

import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoadActivity extends Activity {
    /**
     * Null until the version check succeeds; each path that calls startUpdate checks for null
     * first. A retry from the failure dialog replaces it.
     */
    UpdateUtil updateUtil;
    AppInterface appInterface;
    static boolean wait = true;
    static int nowPageIndex;
    /**
     * Horizontal percent dialog: startDownload shows it, updateProgress moves it from 0 to 100 and
     * endDownload dismisses it.
     */
    ProgressDialog pdialog;
    /**
     * Keeps the verified APK while the user is in the install-unknown-apps settings, so request
     * case 2 can still open it after returning.
     */
    File installationPackage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AppRec.me is set up first because init later reads AppRec.me.appkey and
        // AppRec.me.version for the check request.
        AppRec.me.init(this);
        appInterface = new AppInterface(this);
        // Cannot be cancelled by back or outside touch, so it stays up for the whole download; max
        // 100 matches the percentage computed in updateProgress.
        pdialog = new ProgressDialog(this);
        pdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pdialog.setCancelable(false);
        pdialog.setCanceledOnTouchOutside(false);
        pdialog.setTitle("下载中");
        pdialog.setMax(100);

        // Installs a VM policy built from a builder with no detections enabled at that point.
        android.os.StrictMode.VmPolicy.Builder builder = new android.os.StrictMode.VmPolicy.Builder();
        android.os.StrictMode.setVmPolicy(builder.build());
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
            builder.detectFileUriExposure();
        }

        // Registered before init so that events posted from the check callbacks reach onEvent;
        // onDestroy undoes this.
        EventBus.getDefault().register(this);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 1 is the storage permission asked for by the update prompt; 2 is the install permission,
        // which only reaches here through onActivityResult.
        switch (requestCode) {
            case 1:
                // Grant starts the download, which UpdateUtil reports through the listener built
                // in init.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (updateUtil != null) {
                        updateUtil.startUpdate();
                    }
                } else {
                    // On denial the dialog cannot be dismissed: confirm asks again with code 1 and
                    // lands back here, cancel posts FINISH_ALL_ACTIVITY, which onEvent answers by
                    // finishing this activity.
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle("错误")
                            .setMessage("权限申请失败，无法加载资源文件。\n是否重新授权？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(LoadActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EventBus.getDefault().post(Data.create("event,msg", "FINISH_ALL_ACTIVITY", "").toJson());
                                }
                            })
                            .create();
                    dialog.setCancelable(false);
                    dialog.show();
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the APK saved by endDownload before it sent the user to settings, then
                    // finishes like the direct install path.
                    UpdateUtil.openAPK(this, installationPackage);
                    EventBus.getDefault().post(Data.create("event,msg", "FINISH_ALL_ACTIVITY", "").toJson());
                } else {
                    // Confirm reopens the settings screen and so loops through onActivityResult.
                    // Cancel posts DOWNLOAD_FAILED with the update utility's string form as msg,
                    // and onEvent reads its force field to choose between entering the app and
                    // finishing.
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle("提示")
                            .setMessage("安装未知应用权限申请失败，无法安装。\n是否前往应用权限页手动开启？")
                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    openInstallSettings();
                                }
                            })
                            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EventBus.getDefault().post(Data.create("event,msg", "DOWNLOAD_FAILED", LoadActivity.this.updateUtil.toString()).toJson());
                                }
                            })
                            .create();
                    dialog.setCancelable(false);
                    dialog.show();
                }
        }
    }

    /*打开应用权限页，允许安装未知应用*/
    private void openInstallSettings() {
        // The package: URI opens the settings page for this app alone; code 16 is the one
        // onActivityResult waits for.
        Uri packageURI = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        startActivityForResult(intent, 16);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 16) {//从应用权限页返回
            // The settings screen returns no permission result, so the current
            // canRequestPackageInstalls state is packed into a one-entry grant array and sent
            // through case 2, reusing its install-or-ask logic.
            onRequestPermissionsResult(2, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, new int[]{getPackageManager().canRequestPackageInstalls() ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        }
    }

    /**
     * Scales the bitmap so it covers the whole screen, crops the overflow evenly from both sides,
     * and sets the result as the window background. Example: screen 1080x1920 and bitmap 1000x1000
     * give scaleWidth 1.08 and scaleHeight 1.92.
     */
    private void setDrawable(Bitmap bitmap) {

        // 获取屏幕尺寸
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        Log.v("bgfit-width", "width = " + width);
        Log.v("bgfit-height", "height = " + height);

        // 获取图片尺寸
        int widthDrawable = bitmap.getWidth();
        int heightDrawable = bitmap.getHeight();
        Log.v("bgfit-widthDrawable", "widthDrawable = " + widthDrawable);
        Log.v("bgfit-heightDrawable", "heightDrawable = " + heightDrawable);

        // 计算缩放比例
        float scaleWidth = (float) width / widthDrawable;
        float scaleHeight = (float) height / heightDrawable;

        Log.v("bgfit", "scaleWidth = " + String.valueOf(scaleWidth));
        Log.v("bgfit", "scaleHeight = " + String.valueOf(scaleHeight));

        Matrix matrix = new Matrix();
        Bitmap dstbmp;

        // The larger factor is used so both sides reach the screen size. In the example 1.92 wins,
        // and the extra width is cut off before scaling.
        if (scaleWidth < scaleHeight) {
            //填充策略-撑满再裁剪
            matrix.postScale(scaleHeight, scaleHeight); // 长和宽放大缩小的比例
            // Source width that fills the screen width at this scale: 1080 / 1.92 = 562.5. xStart
            // = (int)(1000 - 562.5) / 2 = 437 / 2 = 218, so columns 218 to 780 are kept and scaled
            // to about 1079x1920.
            float realScaleWidth = width / scaleHeight;
            int xStart = (int) (widthDrawable - realScaleWidth) / 2;
            Log.v("bgfit-xStart", "xStart = " + xStart);
            dstbmp = Bitmap.createBitmap(bitmap, xStart, 0,
                    (int) realScaleWidth, heightDrawable, matrix, true);
        } else {
            //填充策略-撑满再裁剪
            matrix.postScale(scaleWidth, scaleWidth); // 长和宽放大缩小的比例
            // Mirror case, cropping rows. Equal ratios also land here; then realScaleHeight equals
            // heightDrawable and yStart is 0, so nothing is cropped.
            float realScaleHeight = height / scaleWidth;
            int yStart = (int) (heightDrawable - realScaleHeight) / 2;
            Log.v("bgfit-yStart", "yStart = " + yStart);
            dstbmp = Bitmap.createBitmap(bitmap, 0, yStart,
                    widthDrawable, (int) realScaleHeight, matrix, true);
        }
        BitmapDrawable mBitmapDrawable = new BitmapDrawable(
                LoadActivity.this.getResources(), dstbmp);
        // 把图片设为窗口背景
        mBitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        // With REPEAT tiling the drawable fills the whole decor view, repeating the bitmap where
        // the view is larger, for example by the pixel lost when the int casts truncate the crop
        // size.
        getWindow().getDecorView().setBackground(mBitmapDrawable);
    }

    private void init() {
        //执行检测版本
        appInterface.checkupdate(Data.create("key, ver", AppRec.me.appkey, AppRec.me.version), new HttpListener() {
            @Override
            public void onSuccess(String str) {
                Data msg = Data.create(str);
                // UpdateUtil gets the numeric form of the server version, the download URL, the
                // fixed file name "xinlong.apk" and the app's external files directory as the
                // target.
                LoadActivity.this.updateUtil = new UpdateUtil(
                        LoadActivity.this,
                        Data.create("version,versionUrl,fileName", UpdateUtil.getNumVer(msg.getStr("ver")), msg.getStr("url"), "xinlong.apk"),
                        getExternalFilesDir(null),
                        new UpdateUtil.OnListener() {
                            // Total size from startDownload; it stays 0 if no size arrives, and
                            // updateProgress covers that case.
                            int totalSize = 0;

                            @Override
                            public void startDownload(int size) {
                                totalSize = size;
                                pdialog.show();
                            }

                            @Override
                            public void updateProgress(int progress) {
                                if (totalSize != 0) {
                                    // Double arithmetic avoids int overflow on large byte counts
                                    // and dividing by zero is guarded above. Example: 512 of 2048
                                    // gives 25.
                                    pdialog.setProgress((int) (progress * 100.0 / totalSize));
                                } else {
                                    pdialog.setProgress(0);
                                }
                            }

                            @Override
                            public void endDownload(File file) {
                                pdialog.dismiss();
                                // A download counts only if a file came back and its MD5 equals
                                // the md5 field from the server; anything else shows the error
                                // dialog.
                                if (file != null && msg.getStr("md5").equals(FileUtil.getFileMD5(file))) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        // From Android 8 installing needs the per-app
                                        // unknown-sources permission. Without it the file is kept
                                        // and the settings page is opened, and the flow continues
                                        // in onActivityResult with code 16.
                                        if (!getPackageManager().canRequestPackageInstalls()) {//权限失效
                                            LoadActivity.this.installationPackage = file;
                                            openInstallSettings();
                                        } else {
                                            UpdateUtil.openAPK(LoadActivity.this, file);
                                            // After the APK is handed to the installer,
                                            // FINISH_ALL_ACTIVITY closes this screen.
                                            EventBus.getDefault().post(Data.create("event,msg", "FINISH_ALL_ACTIVITY", "").toJson());
                                        }
                                    } else {
                                        UpdateUtil.openAPK(LoadActivity.this, file);
                                        EventBus.getDefault().post(Data.create("event,msg", "FINISH_ALL_ACTIVITY", "").toJson());
                                    }
                                } else {
                                    // The dialog is built inside runOnUiThread, so this branch
                                    // works whichever thread calls endDownload.
                                    LoadActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            AlertDialog dialog = new AlertDialog.Builder(LoadActivity.this)
                                                    .setTitle("提示")
                                                    .setMessage("下载发生错误")
                                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.dismiss();
                                                            // The full server response travels as msg so onEvent
                                                            // can read force: 0 enters the app, any other value
                                                            // finishes.
                                                            EventBus.getDefault().post(Data.create("event,msg", "DOWNLOAD_FAILED", msg.toJson()).toJson());
                                                        }
                                                    })
                                                    .create();
                                            dialog.setCancelable(false);
                                            // No dialog is shown on a window that is already
                                            // finishing.
                                            if (!LoadActivity.this.isFinishing()) {
                                                dialog.show();
                                            }
                                        }
                                    });
                                }
                            }
                        });

                // When checkVersion is true the prompt goes through EventBus, so onEvent builds
                // its dialog on the main thread. Otherwise the app opens at once.
                if (LoadActivity.this.updateUtil.checkVersion()) {
                    EventBus.getDefault().post(Data.create("event,msg", "SHOW_UPDATE_PROMPT", msg.toJson()).toJson());
                } else {
                    LoadActivity.this.entrance(true);
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                LoadActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        AlertDialog dialog = new AlertDialog.Builder(LoadActivity.this)
                                .setTitle("提示")
                                .setMessage("获取更新失败重试？")
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Sends a fresh check request; a later success builds a
                                        // new UpdateUtil.
                                        LoadActivity.this.init();
                                    }
                                })
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Skipping the failed check enters the app without
                                        // updating.
                                        LoadActivity.this.entrance(true);
                                    }
                                })
                                .create();
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                });
            }
        });
    }

    /*进入app的入口*/
    private void entrance(boolean auto) {
        //跳转到app
        startActivity(new Intent(this, MainActivity.class));
        // Finishing the loader means back from MainActivity does not return here.
        finish();
    }

    /**
     * Gets every String posted on the default bus, parses it as Data with event and msg keys, and
     * ignores events it does not know. Names are compared without regard to case.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String msg) {
        final Data msgData = Data.create(msg);
        if (msgData != null) {
            String event = msgData.getStr("event");
            if ("SHOW_UPDATE_PROMPT".equalsIgnoreCase(event)) {//显示更新提示
                // msg is itself the server response JSON, so the dialog's title, description and
                // force flag come straight from the server.
                final Data data = Data.create(msgData.getStr("msg"));
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle(data.getStr("title"))
                        .setMessage(data.getStr("desc"))
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // From Android 6 write access is checked first; if it is missing
                                // the request goes out with code 1, and the download starts from
                                // onRequestPermissionsResult.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//android 6.0判断存储权限
                                    if (ContextCompat.checkSelfPermission(LoadActivity.this,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        //没有写入外部存储权限，请求
                                        ActivityCompat.requestPermissions(LoadActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                                    } else {
                                        if (LoadActivity.this.updateUtil != null) {
                                            LoadActivity.this.updateUtil.startUpdate();
                                        }
                                    }
                                } else {
                                    if (LoadActivity.this.updateUtil != null) {
                                        LoadActivity.this.updateUtil.startUpdate();
                                    }
                                }

                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Only force == 1 closes the app here. Force values other than 0
                                // and 1 therefore enter the app on cancel but finish on
                                // DOWNLOAD_FAILED.
                                if (data.getInt("force") == 1) {//强制更新 则关闭应用
                                    LoadActivity.this.finish();
                                } else {
                                    LoadActivity.this.entrance(true);//转到app页面
                                }
                            }
                        }).create();
                dialog.setCancelable(false);
                dialog.show();
            } else if ("DOWNLOAD_FAILED".equalsIgnoreCase(event)) {
                Data ext = Data.create(msgData.getStr("msg"));
                // Here only 0 enters the app; every other force value finishes.
                if (ext.getInt("force") == 0) {
                    LoadActivity.this.entrance(true);//转到app页面
                } else {
                    LoadActivity.this.finish();
                }
            } else if ("FINISH_ALL_ACTIVITY".equalsIgnoreCase(event)) {
                LoadActivity.this.finish();
            }
        }
    }
}
