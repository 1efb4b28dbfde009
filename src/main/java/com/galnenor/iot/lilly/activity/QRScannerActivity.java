/*
 * Runs a camera screen that reads barcodes and QR codes with zbar and returns the decoded text to
 * the caller. onCreate reads an integer scan type, picks the layout and titles, prepares a beep
 * and opens the camera through CameraManager, whose CameraPreview delivers each preview frame to
 * previewCallback. That callback maps the on-screen frame into preview-image coordinates once,
 * scans only that crop, and on the first non-empty symbol clears scanEnabled, beeps, vibrates and
 * sets the activity result. Autofocus repeats every second while autoFocusEnabled is true. onStop
 * releases the camera and onRestart reopens it, and each open resets both flags.
 */
package com.galnenor.iot.lilly.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dtr.zbar.scan.CameraManager;
import com.dtr.zbar.scan.CameraPreview;
import com.galnenor.iot.pro2.R;

import java.io.IOException;
import java.lang.reflect.Field;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

/**
 * Description: 二维码扫码页面，使用Zbar类库
 */
public class QRScannerActivity extends BaseActivity {
    // 自动聚焦的任务
    private Handler handler;
    // 摄像头对象封装类
    private CameraManager cameraHelper;
    // 摄像头对象
    private Camera camera;
    // 摄像头预览进行控件
    private CameraPreview previewView;
    // 扫码线
    private ImageView scanLine;

    // 预览界面容器
    private FrameLayout previewContainer;
    // 预览的范围
    private Rect cropRect = null;
    // 中间扫码框显示的父容器
    private RelativeLayout container;
    // 中间扫码框的父容器
    private RelativeLayout cropView;

    // 扫码框对应图片中的范围
    private Rect scanRect = null;
    // 自动聚焦开关
    private boolean autoFocusEnabled = true;
    // 扫码工具
    private ImageScanner imageScanner = null;
    // 自动聚焦回调
    private Camera.AutoFocusCallback autoFocusCallback;
    // 预览数据回调
    private Camera.PreviewCallback previewCallback;
    // 调用手机功能播放扫码后的提示音
    private MediaPlayer beepPlayer;
    // 已重试打开Camera的次数
    private int openRetryCount = 0;
    /**
     * Comes from the "scan_type" extra, default 0: types 0 and 3 use the QR layout and the others
     * the bar layout, type 0 turns on short-address extraction and a longer scan-line sweep, and
     * types 1 to 3 change the titles.
     */
    private int scanType;
    /**
     * Gates frame handling: openCamera and onRestart set it, while releaseCamera and the first
     * accepted result clear it, so later frames return at once.
     */
    private boolean scanEnabled = true;

    /**
     * The callbacks are built here, before onCreate, but they read handler, cropRect, scanRect and
     * imageScanner only when they run, so those fields need to exist only once frames or focus
     * events arrive.
     */
    public QRScannerActivity() {
        // 自动聚焦回调
        this.autoFocusCallback = new Camera.AutoFocusCallback() {
            // Reposts whether or not focusing succeeded; the loop ends only because
            // autoFocusRunnable checks autoFocusEnabled and releaseCamera removes pending posts.
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                // 1秒后再进行一次聚焦
                handler.postDelayed(autoFocusRunnable, 1000);
            }
        };

        this.previewCallback = new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(byte[] data, Camera camera) {
                if (!scanEnabled) {
                    return;
                }
                // 从camera中获取需要使用的数据
                Camera.Size size;
                // If the parameters cannot be read, only this frame is dropped and the next frame
                // tries again.
                try {
                    Camera.Parameters parameters = camera.getParameters();
                    size = parameters.getPreviewSize();
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                // 第一次时，获取图像识别范围
                if (cropRect == null) {
                    // Done on the first frame, not in onCreate, because cropView and container
                    // have real sizes and window positions only after layout.
                    updateCropRect();
                }

                // 新建一个image，将视频中解析出中数据复制进去准备去识别
                Image barcode = new Image(size.width, size.height, "Y800");
                // The "Y800" format tells zbar to read the buffer as 8-bit grayscale, one byte per
                // pixel over width by height.
                barcode.setData(data);
                // cropRect and scanRect are computed once and kept for the life of the activity;
                // releaseCamera and openCamera do not clear them.
                if (scanRect == null) {
                    // 将扫码区域设置给image
                    scanRect = transformRect(cropRect);
                }
                // setCrop takes left, top, width and height in image pixels, so zbar searches only
                // the area behind the on-screen frame.
                barcode.setCrop(scanRect.left, scanRect.top, scanRect.width(),
                        scanRect.height());

                // 传递数据给zbar中的ImageScanner识别对象
                int result = imageScanner.scanImage(barcode);
                // 识别结束，反正无论如何，都要将资源释放
                barcode.destroy();
                // 不为零，说明已经识别到数据了
                if (result != 0) {
                    SymbolSet symSet = imageScanner.getResults();
                    // scanImage returned a nonzero symbol count; the loop takes the first symbol
                    // whose text is not empty.
                    for (Symbol sym : symSet) {
                        String resultStr = sym.getData();
                        if (!TextUtils.isEmpty(resultStr)) {
                            // 加锁，保证识别结果只处理一次
                            synchronized (QRScannerActivity.class) {
                                // The check and the clear happen together under the lock, so only
                                // one result ever reaches finishWithResult even if frames overlap.
                                if (scanEnabled) {
                                    scanEnabled = false;
                                    // For type 0, the text after the first "html?t=" is kept and
                                    // trimmed, so "p.html?t=AB12 " becomes "AB12". Other types
                                    // pass the raw text through unchanged.
                                    String scanResult = resultStr;
                                    //针对二维码的数据提取真正的 短地址
                                    if (scanType == 0 && resultStr.contains("html?t=")) {
                                        scanResult = resultStr.substring(resultStr.indexOf("html?t=") + "html?t=".length()).trim();
                                    }
                                    // 识别到数据了，你可以在这里去处理识别到的数据
                                    finishWithResult(resultStr, scanResult);
                                }
                            }
                            // Stops at the first non-empty symbol, whether or not this frame was
                            // the one that consumed the result.
                            break;
                        }
                    }
                    // 这里也要记得释放资源
                    symSet.destroy();
                }
            }
        };
    }

    /**
     * 自动聚焦的任务
     */
    private Runnable autoFocusRunnable = new Runnable() {
        @Override
        public void run() {
            // The flag keeps focus requests off a released camera, and any exception from
            // autoFocus is only logged.
            if (autoFocusEnabled) {
                try {
                    camera.autoFocus(autoFocusCallback);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 播放提示音及震动
     */
    private void playBeepAndVibrate() {
        // The completion listener rewinds the player to 0, so it can replay on the next call.
        beepPlayer.start();
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            // The vibration lasts 500 ms; API 26 and later use a one-shot VibrationEffect at
            // default amplitude.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                //noinspection deprecation
                vibrator.vibrate(500);
            }
        }
    }

    /**
     * 将扫码框的范围旋转换算到预览图像中的范围
     */
    private Rect transformRect(Rect viewRect) {
        Point resolution = cameraHelper.getCameraResolution();
        int w = resolution.y;
        Rect result = new Rect();
        // A 90-degree turn swaps the axes, so the horizontal span of the result comes from the
        // vertical span of viewRect.
        result.left = viewRect.top;
        result.right = result.left + viewRect.height();
        // Rotates a portrait rect into the landscape preview image, with w as the image height.
        // With resolution 1920x1080 (w=1080) and viewRect (140,500,940,1300): left=500,
        // right=1300, top=1080-940=140, bottom=940.
        result.top = w - (viewRect.left + viewRect.width());
        result.bottom = result.top + viewRect.width();
        return result;
    }

    /**
     * 获取状态栏的高度
     */
    private int getStatusBarHeight() {
        try {
            // Reads the internal dimen id through reflection. On any failure the method returns 0,
            // and updateCropRect then makes no status-bar correction.
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            return getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * 打开摄像头
     */
    private void openCamera() {
        autoFocusEnabled = true;
        scanEnabled = true;
        imageScanner = new ImageScanner();
        // 设置横向与纵向的扫描密度
        imageScanner.setConfig(0, Config.X_DENSITY, 3);
        imageScanner.setConfig(0, Config.Y_DENSITY, 3);
        // 打开图像识别缓存池
        imageScanner.enableCache(true);

        // The handler and cameraHelper are created on the first open and reused on later opens and
        // retries.
        if (handler == null) {
            handler = new Handler();
        }
        if (cameraHelper == null) {
            cameraHelper = new CameraManager(this);
        }
        try {
            cameraHelper.openDriver();
            camera = cameraHelper.getCamera();
            previewView = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
            previewContainer.addView(previewView);
            startScanLineAnimation(scanLine);
        } catch (Exception e) {
            e.printStackTrace();
            // 创建相机出错，释放相机再重新创建一次，最多重试5次
            if (openRetryCount < 5) {
                // openRetryCount is never reset, so the five retries are counted over the whole
                // life of the activity.
                openRetryCount++;
                releaseCamera();
                // The recursive call does its own flash setup, or finishes the screen.
                openCamera();
                return;
            } else {
                e.printStackTrace();
                // 反复打开相机错误，直接关闭页面
                Toast.makeText(getApplicationContext(), R.string.open_camera_faild, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }
        // 闪光灯开关按钮
        final TextView flashButton = findViewById(R.id.switch_flash_light);
        // 先检查是否具备闪光灯
        if (hasFlashlight()) {
            // 获取相机参数
            Camera.Parameters params = camera.getParameters();
            // With no flash mode reported, the button is hidden and the method returns before any
            // listener is attached.
            if (null == params || null == params.getFlashMode()) {
                flashButton.setVisibility(View.GONE);
                return;
            }
            // 设置闪光灯内置图标
            if (params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH)) {
                // Torch on: updateFlashButton(…, 0) shows the "close light" text and sets the tag
                // to 1.
                updateFlashButton(flashButton, 0);
            } else if (params.getFlashMode().equals(Camera.Parameters.FLASH_MODE_OFF)) {
                updateFlashButton(flashButton, 1);
            }
            // 给闪光灯设置监听
            flashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag holds the next action, 0 for torch on and 1 for off. For example,
                    // tag 0 sets TORCH, and updateFlashButton(0) then shows the close text and
                    // sets the tag to 1. The params captured in openCamera are written back with
                    // setParameters.
                    int flag = (int) flashButton.getTag();
                    if (flag == 0) {
                        // 打开闪光灯
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    } else if (flag == 1) {
                        // 关闭闪光灯
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                    // 更新闪光灯图标
                    updateFlashButton(flashButton, flag);
                    // 更新闪光灯状态
                    camera.setParameters(params);
                }
            });
        } else {
            flashButton.setVisibility(View.GONE);
        }
    }

    /**
     * Scales cropView's window position and size into preview pixels, using w = resolution.y for x
     * and h = resolution.x for y. For a 1920x1080 resolution, a 1080x1920 container and an 800x800
     * cropView at (140, 500), the result is left 140, top 500, right 940, bottom 1300. Integer
     * division truncates each value.
     */
    private void updateCropRect() {
        Point resolution = cameraHelper.getCameraResolution();
        int w = resolution.y;
        int h = resolution.x;
        int[] loc = new int[2];
        cropView.getLocationInWindow(loc);
        int x = loc[0];
        // The status-bar height is subtracted from the window y before scaling.
        int y = loc[1] - getStatusBarHeight();
        int vW = cropView.getWidth();
        int vH = cropView.getHeight();
        int pW = container.getWidth();
        int pH = container.getHeight();
        int left, right, top, bottom;
        left = x * w / pW;
        top = y * h / pH;

        right = vW * w / pW + left;
        bottom = vH * h / pH + top;
        cropRect = new Rect(left, top, right, bottom);
    }

    /**
     * Loads the raw beep resource onto the music stream. An IOException leaves beepPlayer null.
     */
    private void prepareBeep(Context context) {
        beepPlayer = new MediaPlayer();
        beepPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        beepPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                player.seekTo(0);
            }
        });
        AssetFileDescriptor file = context.getResources().openRawResourceFd(
                R.raw.beep);
        try {
            beepPlayer.setDataSource(file.getFileDescriptor(),
                    file.getStartOffset(), file.getLength());
            // The descriptor can be closed once setDataSource has taken it.
            file.close();
            beepPlayer.prepare();
        } catch (IOException e) {
            beepPlayer = null;
        }
    }

    /**
     * 判断摄像头中是否存在闪光灯（只检查第一个系统特性）
     */
    private boolean hasFlashlight() {
        PackageManager pm = getPackageManager();
        FeatureInfo[] features = pm.getSystemAvailableFeatures();
        return features.length > 0
                && !PackageManager.FEATURE_CAMERA_FLASH.equals(features[0].name);
    }

    /**
     * 关闭摄像头
     */
    private void releaseCamera() {
        autoFocusEnabled = false;
        scanEnabled = false;
        // handler must already exist, which means openCamera must have run first.
        handler.removeCallbacks(autoFocusRunnable);
        if (camera != null) {
            // The frame callback is cleared before stopPreview, so previewCallback receives no
            // more frames for this camera.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            // The preview view is removed so the next openCamera can add a new one.
            previewContainer.removeView(previewView);
        }
        cameraHelper.closeDriver();
    }

    /**
     * 释放识别音频
     */
    private void releaseBeep() {
        // Any exception, including the one from a null beepPlayer, is only logged.
        try {
            // 停掉音频的播放，并且释放资源
            beepPlayer.stop();
            beepPlayer.release();
            beepPlayer = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新闪光灯图标
     *
     * @param flag 0 open flash light
     *             1 close flash light
     */
    private void updateFlashButton(TextView v, int flag) {
        // flag 0 means the torch was just turned on: the button offers to close it and the tag
        // becomes 1. Any other value does the reverse and sets the tag to 0.
        if (flag == 0) {
            v.setText(R.string.str_close_light);
            v.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_flashlight_off, 0, 0);
            v.setTag(1);
        } else {
            v.setText(R.string.str_open_light);
            v.setCompoundDrawablesWithIntrinsicBounds(0, R.mipmap.ic_flashlight_on, 0, 0);
            v.setTag(0);
        }
    }

    /**
     * 处理扫码后的展示
     *
     * @param rawResult 扫描到的原始数据
     * @param scanResult 处理后的扫码结果
     */
    private void finishWithResult(final String rawResult, final String scanResult) {
        // An empty scanResult does nothing here, yet scanEnabled is already false, so later frames
        // are ignored until the camera is reopened.
        if (!TextUtils.isEmpty(scanResult)) {
            playBeepAndVibrate();
            try {
                // The launching intent is reused as the result data, with "raw_result" and
                // "extra_scan_result" holding the raw and processed text.
                Intent intent = getIntent();
                intent.putExtra("raw_result", rawResult);
                intent.putExtra("extra_scan_result", scanResult);
                setResult(RESULT_OK, intent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                finish();
            }
        }
    }

    private void initViews() {
        TextView tvTitle = findViewById(R.id.tv_title_bar_center);
        // Type 1 changes only the title; types 2 and 3 also change the mask and info texts.
        if (scanType == 1) {
            tvTitle.setText(R.string.qr_scan_courier);
        } else if (scanType == 2) {
            tvTitle.setText(R.string.qr_scan_container);
            final TextView capture_mask_top = findViewById(R.id.capture_mask_top);
            final TextView tv_info_bar = findViewById(R.id.tv_info_bar);
            capture_mask_top.setText(R.string.qr_scan_container);
            tv_info_bar.setText(R.string.qr_scan_tips_container);
        } else if (scanType == 3) {
            tvTitle.setText(R.string.qr_scan_gateway);
            final TextView capture_mask_top = findViewById(R.id.capture_mask_top);
            final TextView tv_info_bar = findViewById(R.id.tv_info_bar);
            capture_mask_top.setText(R.string.qr_scan_gateway);
            tv_info_bar.setText(R.string.gateway_scan_tips_container);
        } else {
            tvTitle.setText(R.string.qr_scan_mmc);
        }
        final TextView cancel = findViewById(R.id.tv_title_bar_left);
        cancel.setText(R.string.str_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // These fields must be set before openCamera, which adds the preview to previewContainer
        // and animates scanLine, and before updateCropRect, which measures container and cropView.
        previewContainer = findViewById(R.id.capture_preview);
        container = findViewById(R.id.container);
        cropView = findViewById(R.id.capture_crop_view);
        scanLine = findViewById(R.id.capture_scan_line);
    }

    /**
     * 给扫码线添加动画
     */
    private void startScanLineAnimation(View scanLine) {
        // The line moves from -0.25 to 0.5 of the parent height, or to 0.65 for type 0, over 3 s
        // per pass and reverses forever.
        float translateY = 0.5f;
        if (scanType == 0) {
            translateY = 0.65f;
        }
        Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_PARENT, 0f, TranslateAnimation.RELATIVE_TO_PARENT, 0f,
                TranslateAnimation.RELATIVE_TO_PARENT, -0.25f, TranslateAnimation.RELATIVE_TO_PARENT, translateY);
        animation.setDuration(3000);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.REVERSE);
        scanLine.clearAnimation();
        scanLine.startAnimation(animation);
    }

    //--------------------------------------------系统回调
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scanType = getIntent().getIntExtra("scan_type", 0);
        if (scanType == 0 || scanType == 3) {
            setContentView(R.layout.app_activity_qr_scaner_qr);
        } else {
            setContentView(R.layout.app_activity_qr_scaner_bar);
        }
        // The order matters: initViews finds the views and prepareBeep creates the player before
        // openCamera uses them.
        initViews();
        prepareBeep(this);
        openCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onStop has usually released the camera already; camera is then null, so this call only
        // removes pending focus posts and closes the driver.
        releaseCamera();
        releaseBeep();
        System.gc();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        scanEnabled = true;
        // Reopens the camera released in onStop and reuses the cached cropRect and scanRect.
        openCamera();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 停止使用Camera
        releaseCamera();
    }
}
