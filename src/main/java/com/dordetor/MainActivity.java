/*
 * Hosts the React Native UI: getMainComponentName selects which JavaScript component the framework
 * renders. A back press first leaves full-screen web video if the web view module's static chrome
 * client is showing one. setDrawable holds the same cover-and-crop background routine as the
 * loading screen.
 */
package com.dordetor;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;

import com.facebook.react.ReactActivity;
import com.reactnativecommunity.webview.RNCWebViewManager;

public class MainActivity extends ReactActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    /**
     * Scales the bitmap to cover the screen by the larger of the two ratios, crops the overflow
     * evenly and sets it as the tiled window background. Example: screen 1080x1920 and bitmap
     * 2000x1000 give scaleWidth 0.54 and scaleHeight 1.92, so 1.92 is used.
     */
    private void setDrawable(Bitmap bitmap){

        //获取屏幕尺寸
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        Log.v("bgfit-width","width = " + width);
        Log.v("bgfit-height","height = " + height);

        //获取图片尺寸
        int widthDrawable = bitmap.getWidth();
        int heightDrawable = bitmap.getHeight();
        Log.v("bgfit-widthDrawable","widthDrawable = " + widthDrawable);
        Log.v("bgfit-heightDrawable","heightDrawable = " + heightDrawable);

        //计算缩放比例
        float scaleWidth = (float) width/widthDrawable;
        float scaleHeight = (float) height/heightDrawable;

        Log.v("bgfit","scaleWidth = " + String.valueOf(scaleWidth));
        Log.v("bgfit","scaleHeight = " + String.valueOf(scaleHeight));

        Matrix matrix = new Matrix();
        Bitmap dstbmp;

        if (scaleWidth < scaleHeight){
            //填充策略-撑满再裁剪
            matrix.postScale(scaleHeight,scaleHeight); // 长和宽放大缩小的比例
            // Source width that fills the screen: 1080 / 1.92 = 562.5. xStart = (int)(2000 -
            // 562.5) / 2 = 1437 / 2 = 718, so columns 718 to 1280 are kept.
            float realScaleWidth = width / scaleHeight;
            int xStart = (int)(widthDrawable - realScaleWidth)/2;
            Log.v("bgfit-xStart","xStart = " + xStart);
            dstbmp = Bitmap.createBitmap(bitmap, xStart, 0, //起始坐标
                    (int)realScaleWidth, heightDrawable, matrix, true);
        }else {
            //填充策略-撑满再裁剪
            matrix.postScale(scaleWidth,scaleWidth); // 长和宽放大缩小的比例
            // Mirror case for images that are taller relative to the screen; equal ratios also
            // come here with yStart 0.
            float realScaleHeight = height / scaleWidth;
            int yStart = (int)(heightDrawable - realScaleHeight)/2;
            Log.v("bgfit-yStart","yStart = " + yStart);
            dstbmp = Bitmap.createBitmap(bitmap, 0, yStart, //起始坐标
                    widthDrawable, (int)realScaleHeight, matrix, true);
        }
        BitmapDrawable mBitmapDrawable = new BitmapDrawable(
                MainActivity.this.getResources(), dstbmp);
        //把图片设为窗口背景
        mBitmapDrawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        getWindow().getDecorView().setBackground(mBitmapDrawable);
    }
    @Override
    public void onBackPressed() {
        // When a web video is full screen, back only closes the video; a second press then goes
        // through the normal React back handling.
        if (RNCWebViewManager.mWebChromeClient != null && RNCWebViewManager.mWebChromeClient.isVideoFullscreen) {
            RNCWebViewManager.mWebChromeClient.onHideCustomView();
        } else {
            super.onBackPressed();
        }
    }
    /**
     * Returns the name of the main component registered from JavaScript. This
     * is used to schedule rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "dordeTor";
    }
}
