/*
 * Hosts the app's four bottom-tab fragments and routes other events into them. onCreate finds the
 * views, shows the first page, attaches the tab listener, registers a broadcast receiver, and
 * starts both an update check and PhoneService. Tab changes go through changeFragment and
 * switchContent, which hide the current fragment and then add or show the target. The shared field
 * fragmentType records the intended tab, and onResume applies it by checking its radio button, so
 * broadcasts and activity results can steer which tab is visible. Tab 1 is gated by login, and tab
 * 2 by a location-permission request whose callback finishes the switch.
 */
package net.taltania.imifi.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.util.List;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.fragment.FindFragment;
import net.taltania.imifi.fragment.FirstPageFragment_1;
import net.taltania.imifi.fragment.MyFragment;
import net.taltania.imifi.fragment.ShopFragment;
import net.taltania.imifi.service.PhoneService;
import net.taltania.imifi.util.AppUtils;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.UpdateManager;
import net.taltania.imifi.view.CustomProgressDialog;

public class MainActivity extends BaseActivity {

	/**
	 * Static so other code can reach the notification manager. initView fills it, and the update
	 * download receives it as its notification target.
	 */
	public static NotificationManager nm = null; //消息通知
	private CustomProgressDialog pdialog = null;
	// 底部菜单RadioGroup
	private RadioGroup radioGroup = null;
	// Fragment
	private Fragment currentFragment = null;
	private FirstPageFragment_1 firstPageFragment_1 = null;
	private FindFragment findFragment = null;
	private ShopFragment shopFragment = null;
	private MyFragment myFragment = null;
	/**
	 * Time in milliseconds of the last back press that showed the exit hint; zero means there has
	 * been none yet.
	 */
	private long firstClick = 0;
	private ProgressBar bar = null;
	private Dialog updateDialog = null;
	private UpdateManager updateMan = null;
	
	
	// 广播
	private final String BRODCASE_ACTION = "NET.TALTANIA.IMIFI.MAINACTIVITY.SENDBROADCAST";
	private BroadcastReceiver myReceiver = null;
    /**
     * Gates tab 1, because changeFragment only acts on position 1 while this is true. A cancelled
     * login sets it false, and the first, third and fourth tab handlers set it true again, but the
     * second does not.
     */
    private boolean isCheck=true;
    /**
     * Tab index 0 to 3 that onResume turns back into a checked radio button. The receiver's MSG
     * extra and the login result both change it.
     */
    private int fragmentType=0;
    
    private final int SHOW_DIALOG = 1003;
    private final int DISMISS_DIALOG = 1004;
    
    /**
     * Shows or hides one lazily created progress dialog for the SHOW_DIALOG and DISMISS_DIALOG
     * message codes. Both cases do nothing once the activity is finishing, so no dialog is touched
     * on a closing window.
     */
    private Handler myHandler = new Handler(){
    	@Override
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
    		
    		case SHOW_DIALOG:
    			if(MainActivity.this != null && !MainActivity.this.isFinishing()){
    				if (pdialog == null) {
    					pdialog = new CustomProgressDialog(MainActivity.this);
    				}
    				if(pdialog != null && !pdialog.isShowing()){
    					pdialog.show();
    				}
    			}
    			
            	break;
    		case DISMISS_DIALOG:
    			if(MainActivity.this != null && !MainActivity.this.isFinishing()){
    				if(pdialog != null && pdialog.isShowing()){
    					pdialog.dismiss();
    				}
    			}
    			break;
    		default:
    			break;
    		}
        	
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// The order matters here. initView must find radioGroup before initData checks its first
		// child. initData checks it before addListener sets the listener, so that first check does
		// not also run changeFragment and add the first page twice. addListener also creates
		// myReceiver, which must exist before it is registered below.
		initView();
		initData();
		addListener();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BRODCASE_ACTION);
		// Highest priority, so for ordered broadcasts this receiver gets the action before
		// receivers with a lower priority.
		filter.setPriority(Integer.MAX_VALUE);
		AppUtils.registerAppReceiver(this, myReceiver, filter);
		checkApkVersion();
		Intent intent = new Intent(this, PhoneService.class);
		startService(intent);
	}
	
	@Override
	protected void onResumeFragments() {
		super.onResumeFragments();
	}

	/**
	 * setListner
	 */
	private void addListener() {
		// Each button records its tab in fragmentType before switching, so a later onResume
		// re-checks the same button. The second button leaves isCheck untouched, so an earlier
		// login cancel still blocks it.
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
							case R.id.imifi_main_radio_button_1:
								fragmentType = 0;
								isCheck=true;
								changeFragment(0);
								break;
							case R.id.imifi_main_radio_button_2:
								fragmentType = 1;
								changeFragment(1);
								break;
							case R.id.imifi_main_radio_button_3:
								fragmentType = 2;
								isCheck=true;
								changeFragment(2);
								break;
							case R.id.imifi_main_radio_button_4:
								fragmentType = 3;
								isCheck=true;
								changeFragment(3);
								break;
							default:
								break;
						}
					}
				});
		// Handles the activity's own broadcast action. MSG selects the tab for the next onResume,
		// and a phone extra of 1 brings up the calling screen unless MyApplication.iscall already
		// marks a call as shown.
		myReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(final Context context, final Intent intent) {
				if (intent.getAction().contains(BRODCASE_ACTION)) {
					if (intent.hasExtra("MSG")) {
						fragmentType = intent.getIntExtra("MSG", 0);
					}
					if (intent.hasExtra("phone")) {
						int phone = intent.getIntExtra("phone", 0);
						if (phone == 1) {
							if (!MyApplication.iscall) {
								System.out.println("收到广播");
								// When the app is in the background, the received intent itself is
								// retargeted to CallingActivity as a launcher-style launch, with
								// flags that start its task or bring it forward.
								if(!isAppOnForeground()){
									try {
											intent.setAction(Intent.ACTION_MAIN);
								            intent.addCategory(Intent.CATEGORY_LAUNCHER);
								            ComponentName cn = new ComponentName(context, Class.forName(CallingActivity.class.getName()));
								            intent.setComponent(cn);
								            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								            		|Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
								            		|Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
								            context.startActivity(intent);
									} catch (ClassNotFoundException e) {
										e.printStackTrace();
									}
								}else{
									// When the app is in the foreground, the flag is set first so
									// repeated broadcasts do not open the screen again, and the
									// screen is opened by its implicit action. Only this branch
									// sets the flag.
									MyApplication.iscall = true;
									Intent intent2 = new Intent("net.taltania.imifi.call.phone");
									startActivity(intent2);
								}
							}
						}
					}
				}
			}

		};
	}

	
	
	/**
	 *
	 *  函数名:initData
	 *	功能:创建第1个Fragment，并放入容器中
	 *	参数:无
	 *	返回值类型:无
	 */
	private void initData() {
		//默认选中第1个Fragment，并指定currentFragment
		radioGroup.check(radioGroup.getChildAt(0).getId());
		// currentFragment must point at the added fragment, because switchContent hides whatever
		// it references on the first tab change.
		firstPageFragment_1 = new FirstPageFragment_1();
		currentFragment = firstPageFragment_1;
		getSupportFragmentManager().beginTransaction().add(R.id.imifi_main_fragment_content, currentFragment).commit();

	}
	
	/**
	 *
	 *  函数名:initView
	 *	功能:获取通知管理器，并从布局文件中找到底部菜单RadioGroup
	 *	参数:无
	 *	返回值类型:无
	 */
	private void initView() {
		nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		radioGroup = (RadioGroup) findViewById(R.id.imifi_main_radio_group);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	/**
	 *  此方法实现动态切换Fragment的作用
	 */
	public void switchContent(Fragment from, Fragment to, String tab) {
		// Switching to the fragment already shown does nothing. The target is added with its tab
		// tag on first use and shown afterwards. The old fragment is only hidden, not removed, so
		// each tab keeps its instance and view.
		if (currentFragment != to) {
			currentFragment = to;
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			if (!to.isAdded()) { //先判断是否被add过
				transaction.hide(from).add(R.id.imifi_main_fragment_content,to,tab).commit(); //隐藏当前的fragment,add下一个到Activity中
			} else {
				transaction.hide(from).show(to).commit(); //隐藏当前的fragment,显示下一个
			}
		}
		
	}
	
	/**
	 * Keeps one instance per tab and creates it on first use. An existing instance has onResume
	 * called directly before it is shown, since hide and show by themselves do not run that
	 * lifecycle method.
	 */
	private void changeFragment(int position) {
		if (position == 0) {
			if (firstPageFragment_1 == null) {
				firstPageFragment_1 = new FirstPageFragment_1();
			} else {
				firstPageFragment_1.onResume();
			}
			switchContent(currentFragment, firstPageFragment_1,"tab1");
		} else if (position == 1 && isCheck) {
			// Without a login, the login screen opens with request code 888 and an extra of 9999.
			// onActivityResult then either completes the switch or falls back to the first page.
			if (!MyApplication.getInstance().isLogin) {
				Intent intent = new Intent();
				intent.putExtra("intent", 9999);
				intent.setClass(MyApplication.getInstance(), PhoneLoginActivity.class);
				startActivityForResult(intent, 888);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			
			} else {			
				if (shopFragment == null) {
					shopFragment = new ShopFragment();
				} else {
					shopFragment.onResume();
				}
				switchContent(currentFragment, shopFragment,"tab2");				
			}
			
		} else if (position == 2) {
			if (findFragment == null) {
				// From API 23, location is a runtime permission. Only coarse location is checked,
				// but both coarse and fine are requested with code 2.
				if (Build.VERSION.SDK_INT >= 23) {	// 动态权限api23以上版本
					int hasCallPermission=ContextCompat.checkSelfPermission(this,
							android.Manifest.permission.ACCESS_COARSE_LOCATION);
					if (hasCallPermission != PackageManager.PERMISSION_GRANTED) {		// 没有权限
						ActivityCompat.requestPermissions(this,
			                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
										 android.Manifest.permission.ACCESS_FINE_LOCATION},
			                        2);//自定义的code
			             // Returns before switching. onRequestPermissionsResult creates the
			             // fragment and switches, so the tab only changes after the user answers.
			             return;		// 先返回，在权限回调中加载这个fragment
			        } else {
			        	findFragment = new FindFragment();
			        }
				} else {
					findFragment = new FindFragment();
				}
			} else {
				findFragment.onResume();
			}
			switchContent(currentFragment, findFragment,"tab3");
		} else if (position == 3) {
			if (myFragment == null) {
				myFragment = new MyFragment();
			} else {
				myFragment.onResume();
			}
			switchContent(currentFragment, myFragment,"tab4");
		}
	}
	
	/**
	 * Skipping super keeps the fragment manager's state out of the bundle. A recreated activity
	 * therefore starts with only the first page that initData adds, rather than restored fragments
	 * beside it.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// 不调用父类，不保存状态
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result=true;
		if (keyCode==KeyEvent.KEYCODE_BACK) {
			long secondClick = System.currentTimeMillis();
		    // Two presses within 2000 ms exit. For example, a press at 10000 with firstClick 0
		    // shows the hint and stores 10000. A press at 11500 differs by 1500 and exits, while
		    // one at 13000 differs by 3000 and shows the hint again.
		    if (secondClick - firstClick > 2000) {
		    	Toast.makeText(MainActivity.this, "再次点击退出",Toast.LENGTH_SHORT).show();
		    	firstClick = secondClick;
		    } else {
		    	myfinish();
		    	MyApplication.finishAllActivity();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	/**
	 * Drops the fragment and view references, finishes the activity, and then ends the whole
	 * process with System.exit(0).
	 */
	private void myfinish() {
		radioGroup =null;
		currentFragment = null;
		firstPageFragment_1 = null;
		shopFragment= null;
		findFragment= null;

		firstClick = 0;
		finish();
		System.gc();
	    System.exit(0);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Caches the screen size in the application object once; the zero check means later
		// resumes reuse the stored values.
		if (MyApplication.getInstance().screenWidth == 0 || MyApplication.getInstance().screenHeight == 0) {
			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			MyApplication.getInstance().screenWidth = dm.widthPixels;
			MyApplication.getInstance().screenHeight = dm.heightPixels;
		}

		// Checking the button that is already checked does not fire the listener. This therefore
		// only switches tabs when fragmentType changed while the activity was paused, as after a
		// broadcast or a cancelled login.
		if (fragmentType == 0) {
			radioGroup.check(R.id.imifi_main_radio_button_1);
		} else if (fragmentType == 1) {
			radioGroup.check(R.id.imifi_main_radio_button_2);
		} else if (fragmentType == 2) {
			radioGroup.check(R.id.imifi_main_radio_button_3);
		} else if (fragmentType == 3) {
			radioGroup.check(R.id.imifi_main_radio_button_4);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Guarded because the receiver only exists once addListener has run.
		if (myReceiver != null) {
			unregisterReceiver(myReceiver);
		}
		AppUtils.setLocalCookie(this, "");
	}
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Handles the login result for the shop tab. Success re-enables the gate and switches to
		// the tab. Cancel clears the gate and shows the first page directly through switchContent,
		// and onResume then checks the first button to match.
		if (requestCode == 888 && resultCode == Activity.RESULT_OK) {
			isCheck=true;
			fragmentType = 1;
			changeFragment(1);
		}
		if (requestCode == 888 && resultCode == Activity.RESULT_CANCELED) {
			isCheck = false;
			fragmentType = 0;
			if (firstPageFragment_1 == null) {
				firstPageFragment_1 = new FirstPageFragment_1();
			} else {
				firstPageFragment_1.onResume();
			}
			switchContent(currentFragment, firstPageFragment_1, "tab1");
		}
		// Request code 66091 tells the first page to refresh its login state.
		if (requestCode == 66091 && resultCode == Activity.RESULT_OK) {
			firstPageFragment_1.changeLoginState();
		}
		
		// Request 107 is the PayPal payment result. A confirmation parcel under the SDK's extra
		// key only triggers a toast here, and result code 2 is logged as an invalid payment or
		// configuration.
		if (requestCode == 107) {
	        if (resultCode == Activity.RESULT_OK) {
	            PaymentConfirmation confirm = data.getParcelableExtra("com.paypal.android.sdk.paymentConfirmation");
	            if (confirm != null) {
	            	Toast.makeText(getApplicationContext(),"PaymentConfirmation info received from PayPal",Toast.LENGTH_SHORT).show();
	            }
	        } else if (resultCode == Activity.RESULT_CANCELED) {
	            Log.i("info", "The user canceled.");
	        }
	        else if (resultCode == 2) {
	            Log.i("info", "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
	        }
	    }
		
	}

	/**
	 * 初始化检查版本号方法
	 */
	private void checkApkVersion() {
		// The manager receives appUpdateCb, whose callbacks below drive the rest of the update
		// flow.
		updateMan = new UpdateManager(this, appUpdateCb);
	}

	/**
	 * checkUpdateCompleted offers the update dialog, whose positive button starts downloadPackage.
	 * downloadCompleted then installs through update() on success, or offers a retry dialog on
	 * failure.
	 */
	private UpdateManager.UpdateCallback appUpdateCb = new UpdateManager.UpdateCallback() {

		@Override
		public void downloadProgressChanged(int prog) {
			if (updateDialog != null && updateDialog.isShowing()) {
			}
		}

		@Override
		public void downloadCompleted(Boolean sucess, CharSequence errorMsg) {
			if (updateDialog != null && updateDialog.isShowing()) {
				updateDialog.dismiss();				
			}
			if (sucess) {
				updateMan.update();
			} else {
				showAlertVersionDialog2();
			}
		}

		@Override
		public void downloadCanceled() {

		}

		@Override
		public void checkUpdateCompleted(Boolean hasUpdate,
				CharSequence updateInfo) {
			if (hasUpdate) {
				showAlertVersionDialog(updateInfo);
			}
		}
	};

	/**
	 * 版本更新提示框
	 */
	private void showAlertVersionDialog(CharSequence updateInfo) {

		// Ignore only dismisses the dialog. Update dismisses it and starts the download, passing
		// the shared notification manager.
		final Dialog dialog = new Dialog(MainActivity.this);
		dialog.setContentView(R.layout.dialog_all);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.show();
		TextView title = (TextView) dialog.findViewById(R.id.dialog_all_title);
		TextView message = (TextView) dialog
				.findViewById(R.id.dialog_all_message);
		title.setText("版本更新");
		message.setText("发现最新版本为：" + updateInfo + "是否需要更新");
		Button cancel = (Button) dialog.findViewById(R.id.dialog_all_cancel);
		Button positive = (Button) dialog
				.findViewById(R.id.dialog_all_positive);
		cancel.setText("忽略");
		positive.setText("更新");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		positive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				updateMan.downloadPackage(nm);
			}
		});
	}

	/**
	 * Retry dialog shown after a failed download; setCanceledOnTouchOutside(false) means only its
	 * buttons close it.
	 */
	private void showAlertVersionDialog2() {

		final Dialog dialog = new Dialog(MainActivity.this);
		dialog.setContentView(R.layout.dialog_all);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
		TextView title = (TextView) dialog.findViewById(R.id.dialog_all_title);
		TextView message = (TextView) dialog
				.findViewById(R.id.dialog_all_message);
		title.setText(getResources().getText(R.string.dialog_error_title));
		message.setText(getResources().getText(R.string.dialog_downfailed_msg));
		Button cancel = (Button) dialog.findViewById(R.id.dialog_all_cancel);
		Button positive = (Button) dialog
				.findViewById(R.id.dialog_all_positive);
		cancel.setText("忽略");
		positive.setText("重新更新");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		positive.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Resets the bar to zero before showing the progress dialog again, so a retry does
				// not start from the previous attempt's value.
				if (updateDialog != null && !updateDialog.isShowing()) {
					bar.setProgress(0);
					updateDialog.show();
				}
				// Downloads only when external storage is mounted; otherwise a toast says there is
				// no SD card.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					updateMan.downloadPackage(nm);
				} else {
					MyToastInfo.ShowToast(MainActivity.this, "没有sd卡，无法下载");
				}
			}
		});
	}
	
	/**
	 *  函数名:isAppOnForeground
	 *	功能:App是否在前台
	 *	参数:無
	 *	返回值类型:boolean
	 */
	public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(
                Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        // A process counts as foreground only if its name equals the app's package name and its
        // importance is IMPORTANCE_FOREGROUND. A null process list is treated as background.
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

	@Override
	protected void onPause() {
		super.onPause();
		
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode){
			case 2:
				// Only the first result, coarse location, is inspected. Both outcomes create
				// FindFragment and switch to it; a denial only adds a toast.
				if (grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
					findFragment = new FindFragment();
					switchContent(currentFragment, findFragment,"tab3");
				} else {
					MyToastInfo.ShowToast(this, "Permission Denied");
					findFragment = new FindFragment();
					switchContent(currentFragment, findFragment,"tab3");
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}
}
