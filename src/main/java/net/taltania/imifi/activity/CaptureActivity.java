/*
 * Runs a camera scan screen and returns the scanned text to whoever started it. The camera opens
 * once a preview surface exists, either in surfaceCreated or in onResume when the surface survived
 * a pause. initCamera maps the on-screen finder rectangle into camera pixels, stores it in the
 * crop fields, and creates the CaptureActivityHandler. A decoded string arrives in handleDecode,
 * which beeps and vibrates. A blank string restarts the preview; any other string is put into the
 * result intent and the screen closes. onPause stops the handler and releases the camera, so each
 * resume starts a fresh handler.
 */
package net.taltania.imifi.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.codescan.camera.CameraManager;
import net.taltania.imifi.codescan.decode.CaptureActivityHandler;
import net.taltania.imifi.codescan.decode.InactivityTimer;
import net.taltania.imifi.view.CustomProgressDialog;

/**
 * Receives surface callbacks from the preview SurfaceView once onResume registers it.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {
	// 进度框
	private CustomProgressDialog progressDialog = null;
	private RelativeLayout topLayout = null;
	private TextView titleText = null;
	private ImageButton lightButton = null;
	
	/**
	 * Set to null in onPause so that initCamera builds a new handler on every resume.
	 */
	private CaptureActivityHandler captureHandler;

	/**
	 * Crop rectangle in camera pixels, filled by initCamera and exposed through getX, getY,
	 * getCropWidth and getCropHeight.
	 */
	private int cropX = 0;
	private int cropY = 0;
	private int cropWidth = 0;
	private int cropHeight = 0;

	private RelativeLayout previewLayout = null;
	private RelativeLayout finderView = null;
	private boolean needCapture = false;
	/**
	 * True while the preview surface exists; it chooses whether onResume opens the camera at once
	 * or waits for surfaceCreated.
	 */
	private boolean hasSurface;
	private InactivityTimer inactivityTimer;
	private boolean playBeep;
	private boolean vibrate;
	private MediaPlayer mediaPlayer;

	/**
	 * Attached to the media player in initBeep.
	 */
	private final MediaPlayer.OnCompletionListener completionListener = new PlaybackCompletionListener(
			this);

	/**
	 * 初始化camera
	 * 
	 * @param surfaceHolder
	 */
	private void initCamera(SurfaceHolder surfaceHolder) {
		// The camera resolution's x and y are swapped, so width takes point.y. Each finder-view
		// coordinate is scaled from layout pixels to camera pixels, multiplying before the integer
		// division. With a 1280x720 resolution (width 720) and a 1080-pixel-wide layout, a finder
		// left edge of 270 gives x = 270*720/1080 = 180. The local cropWidth and cropHeight hide
		// the fields; the setters store them.
		try {
			CameraManager.get().openDriver(surfaceHolder);

			Point point = CameraManager.get().getCameraResolution();

			int width = point.y;
			int height = point.x;

			int x = finderView.getLeft() * width / previewLayout.getWidth();
			int y = finderView.getTop() * height / previewLayout.getHeight();

			int cropWidth = finderView.getWidth() * width
					/ previewLayout.getWidth();
			int cropHeight = finderView.getHeight() * height
					/ previewLayout.getHeight();

			setX(x);
			setY(y);
			setCropWidth(cropWidth);
			setCropHeight(cropHeight);
			// 设置是否需要截图
			setNeedCapture(true);

		} catch (IOException ioe) {
			// If opening or reading the camera fails, the method returns before the handler is
			// created, so no decoding starts.
			return;
		} catch (RuntimeException e) {
			return;
		}
		// Keeps the existing handler when initCamera runs again on the same surface.
		if (captureHandler == null) {
			captureHandler = new CaptureActivityHandler(CaptureActivity.this);
		}
	}

	private void initBeep() {
		// Builds the player only once, and only when beeping is allowed; onResume decides this
		// from the ringer mode.
		if (playBeep && mediaPlayer == null) {
			// 在音乐流上播放提示音
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(completionListener);
			AssetFileDescriptor file = getResources().openRawResourceFd(
					R.raw.beep);
			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(),
						file.getStartOffset(), file.getLength());
				// The descriptor is closed once the player has its data source.
				file.close();
				mediaPlayer.setVolume(0.5f, 0.5f);
				mediaPlayer.prepare();
			} catch (IOException e) {
				// A failed load leaves mediaPlayer null, so playBeepAndVibrate skips the sound but
				// can still vibrate.
				mediaPlayer = null;
			}
		}
	}

	private void playBeepAndVibrate() {
		// Vibrates for 200 ms on every decode while vibrate is true, and onResume always sets it
		// true.
		if (playBeep && mediaPlayer != null) {
			mediaPlayer.start();
		}
		if (vibrate) {
			Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(200L);
		}
	}

	/**
	 * The preview stops before the driver is released, and then the activity finishes with
	 * whatever result was already set.
	 */
	final void shutdownCamera() {
		/* 停止预览 */
		CameraManager.get().stopPreview();
		/* 释放camera */
		CameraManager.get().closeDriver();
		finish();
	}

	public int getCropHeight() {
		return cropHeight;
	}

	public int getCropWidth() {
		return cropWidth;
	}

	public Handler getHandler() {
		return captureHandler;
	}

	public int getX() {
		return cropX;
	}

	public int getY() {
		return cropY;
	}

	/**
	 * 处理扫描结果
	 * 
	 * @param result
	 */
	public void handleDecode(String result) {
		inactivityTimer.onActivity();
		playBeepAndVibrate();
		// A null or whitespace-only result counts as a failed scan: the handler is told to restart
		// the preview and the screen stays open.
		if (result == null || result.trim().equals("")) {
			captureHandler.sendEmptyMessage(R.id.restart_preview);
		} else {
			// The scanned text goes back to the caller under the key "result" with RESULT_OK.
			Intent data = new Intent();
			data.putExtra("result", result);
			setResult(Activity.RESULT_OK, data);
			shutdownCamera();
		}
		System.out.println("result-->" + result);

	}

	public boolean isNeedCapture() {
		return needCapture;
	}

	/**
	 * lightOn starts true, so the first tap calls openLight and clears the flag; the next tap
	 * calls offLight and sets it again.
	 */
	protected void light() {
		if (lightOn) {
			lightOn = false;
			CameraManager.get().openLight();
		} else {
			lightOn = true;
			CameraManager.get().offLight();
		}
	}

	/** Called when the activity is first created. */

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		MyApplication.addActivity(this);
		// The CameraManager singleton has to be initialised here before any CameraManager.get()
		// call in the surface or resume paths.
		CameraManager.init(getApplication());
		hasSurface = false;
		inactivityTimer = new InactivityTimer(this);
		
		RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.top);
		titleText = (TextView) mainLayout.findViewById(R.id.top_text);
		lightButton = (ImageButton) mainLayout.findViewById(R.id.top_mylocation);
		Button btn = (Button) mainLayout.findViewById(R.id.top_back);
		titleText.setText("扫描");
		btn.setVisibility(View.GONE);
		lightButton.setVisibility(View.VISIBLE);
		previewLayout = (RelativeLayout) this
				.findViewById(R.id.activity_capture);
		finderView = (RelativeLayout) this.findViewById(R.id.capture_crop_view);
		
		ImageView scanLine = (ImageView) this.findViewById(R.id.capture_scan_line);
		// The scan line does not move sideways. It slides down to 90% of its parent's height over
		// 1.5 s, then reverses, and repeats forever.
		TranslateAnimation animation = new TranslateAnimation(
				TranslateAnimation.ABSOLUTE, 0.0f,
				TranslateAnimation.ABSOLUTE, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.0f,
				TranslateAnimation.RELATIVE_TO_PARENT, 0.9f);
		animation.setDuration(1500);
		animation.setRepeatCount(-1);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setInterpolator(new LinearInterpolator());
		scanLine.setAnimation(animation);

		lightButton.setOnClickListener(new LightToggleClickListener(this));
	}

	/**
	 * Package-visible toggle state read and flipped only by light().
	 */
	boolean lightOn = true;

	@Override
	protected void onDestroy() {
		inactivityTimer.shutdown();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back finishes without setResult, so the caller gets the default RESULT_CANCELED.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The handler is stopped before closeDriver releases the camera it is using.
		if (captureHandler != null) {
			captureHandler.quitSynchronously();
			captureHandler = null;
		}
		CameraManager.get().closeDriver();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceView surfaceView = (SurfaceView) findViewById(R.id.capture_preview);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		// A surface that outlived the pause gets no new surfaceCreated call, so the camera must be
		// opened here.
		if (hasSurface) {
			// activity在paused时但不会stopped,因此surface仍旧存在；
			// surfaceCreated()不会调用，因此在这里初始化camera
			initCamera(surfaceHolder);
		} else {
			// 重置callback，等待surfaceCreated()来初始化camera
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
		playBeep = true;
		AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
		// In silent or vibrate ringer mode the beep is turned off for this resume.
		if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
			playBeep = false;
		}
		initBeep();
		vibrate = true;
	}

	public void setCropHeight(int cropHeight) {
		this.cropHeight = cropHeight;
	}

	public void setCropWidth(int cropWidth) {
		this.cropWidth = cropWidth;
	}

	public void setNeedCapture(boolean needCapture) {
		this.needCapture = needCapture;
	}

	public void setX(int x) {
		this.cropX = x;
	}

	public void setY(int y) {
		this.cropY = y;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The hasSurface guard stops a second surfaceCreated from opening the camera twice.
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

}
