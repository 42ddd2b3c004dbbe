/*
 * Shows toasts built from a custom layout, either straight away on the calling thread or by
 * posting a request to a Handler. Every overload funnels into show(Context, String, int, int): a
 * resource ID plus format args is first resolved to a string, and a missing gravity defaults to
 * center. The showRunnable path packs its arguments into a ToastData and sends it to mHandler,
 * whose handleMessage then calls that same show method on the handler's thread. init must run
 * before any showRunnable call, because mHandler starts out null.
 */
package net.taltania.imifi.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import net.taltania.imifi.R;

public class ImsToast {

	/**
	 * 显示消息
	 */
	private static final int TOAST_RUNNABLE_SHOW = 100;
	/**
	 * Created once by init and bound to the looper of the thread that calls init, so posted toasts
	 * are shown on that thread.
	 */
	private static Handler mHandler = null;

	/**
	 * Carries one toast request from showRunnable to the handler inside Message.obj.
	 */
	private static class ToastData {
		public Context context = null;
		public String msg = "";
		public int duration = 0;
		public int gravity = 0;

		public ToastData() {
			super();
		}
	}

	public static void init() {
		// The null check makes repeated init calls keep the first handler and its thread.
		if (mHandler == null) {
			mHandler = new Handler() {
				//处理消息队列
				@Override
				public void handleMessage(Message msg) {
					try {
						switch (msg.what) {
						case TOAST_RUNNABLE_SHOW:

							// The cast holds because showRunnable is the only sender of
							// TOAST_RUNNABLE_SHOW in this class, and it always attaches a
							// ToastData.
							ToastData data = (ToastData) msg.obj;
							show(data.context, data.msg, data.duration,
									data.gravity);
							break;
						default:
							break;
						}//end switch
					} catch (Exception e) {

					}
					super.handleMessage(msg);
				}
			};//end Handler
		}
	}

	/**
	 * Runnable方式弹出Toast
	 * @param context
	 * @param resId
	 * @param duration
	 * @param args
	 */
	public static void showRunnable(final Context context, final int resId,
			final int duration, final Object... args) {
		showRunnable(context, resId, duration, Gravity.CENTER, args);
	}

	public static void showRunnable(final Context context, final int resId,
			final int duration, final int gravity, final Object... args) {
		// getString(resId, args) formats the resource text with the varargs; for example, a "%1$d"
		// placeholder with args {5} yields "5".
		String temp = context.getResources().getString(resId, args);
		showRunnable(context, temp, duration, gravity);
	}

	public static void showRunnable(final Context context, final String msg,
			final int duration) {
		showRunnable(context, msg, duration, Gravity.CENTER);
	}

	public static void showRunnable(final Context context, final String msg,
			final int duration, final int gravity) {
		ToastData data = new ToastData();
		data.context = context;
		data.msg = msg;
		data.duration = duration;
		data.gravity = gravity;
		// Message.obtain takes a pooled message, and show runs only when the handler's looper
		// dispatches it, so this call returns before the toast appears.
		mHandler.sendMessage(Message.obtain(mHandler, TOAST_RUNNABLE_SHOW, data));
	}

	/**
	 * 弹出Toast
	 * @param context
	 * @param resId
	 * @param duration
	 * @param args
	 */
	public static void show(final Context context, final int resId,
			final int duration, final Object... args) {
		show(context, resId, duration, Gravity.CENTER, args);
	}

	public static void show(final Context context, final int resId,
			final int duration, final int gravity, final Object... args) {
		String temp = context.getResources().getString(resId, args);
		show(context, temp, duration, gravity);
	}

	public static void show(Context context, String msg, int duration) {
		show(context, msg, duration, Gravity.CENTER);
	}

	public static void show(Context context, String msg, int duration,
			int gravity) {
		try {
			// Inflates the custom view instead of using Toast.makeText. The gravity is applied to
			// the text inside that view, not to the toast's position on screen. Any exception is
			// caught below, so a failure shows nothing.
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View toastView = inflater.inflate(R.layout.ims_toast_layout, null);
			TextView txtView = (TextView) toastView
					.findViewById(R.id.ims_common_toast_txt);
			txtView.setText(msg);
			txtView.setGravity(gravity);

			Toast toast = new Toast(context);
			toast.setDuration(duration);
			toast.setView(toastView);
			toast.show();

		} catch (Exception e) {

		}
	}

}
