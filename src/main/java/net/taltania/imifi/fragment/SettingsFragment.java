/*
 * Runs the settings page: buttons open a call dialog or the help and about screens with a fade
 * transition, and the update row queues a version request. The update steps showUpdateDialog,
 * startUpdate, showDownloadDialog and showRetryDialog are package-visible, so the listener,
 * handler and callback objects built with this fragment can reach them from the same package. The
 * download dialog and its progress bar are kept in fields, while the other dialogs live only in
 * their listeners. onActivityCreated must run loadVersionName before bindListeners, which writes
 * the version into the header text.
 */
package net.taltania.imifi.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.AboutActivity;
import net.taltania.imifi.activity.HelpActivity;
import net.taltania.imifi.util.UpdateManager;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;

public class SettingsFragment extends Fragment implements View.OnClickListener {
	CustomProgressDialog progressDialog = null;
	Activity activity = null;
	private Button helpButton = null;
	private Button aboutButton = null;
	private Button callButton = null;
	private TextView versionText = null;
	private LinearLayout updateRow = null;
	ProgressBar downloadProgress =null;
	Dialog downloadDialog = null;
	/**
	 * Replaced by each startUpdate call; the earlier manager is no longer referenced here.
	 */
	UpdateManager updateManager = null;
	private LayoutInflater inflater = null;
	String versionName = null;

	private final int stateNone = 0x00;
	private final int stateChecking = 0x01;
	private final int stateLatest = 0x02;
	private final int stateUpdateAvailable = 0x03;
	private final int stateFailed = 0x04;

	Handler handler = new SettingsHandler(this);
	/**
	 * One callback instance is shared by every UpdateManager that startUpdate creates.
	 */
	final private UpdateManager.UpdateCallback updateCallback = new UpdateCallbackImpl(this);

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		activity = getActivity();

		loadVersionName();
		inflater = LayoutInflater.from(getActivity());

		initViews();
		bindListeners();

	}

	private void bindListeners() {
		// For example versionName 2.1 gives the fixed prefix followed by V2.1, and a failed lookup
		// shows V1.0.0.
		versionText.setText("当前版本V" + this.versionName);

		callButton.setOnClickListener(this);
		helpButton.setOnClickListener(this);
		aboutButton.setOnClickListener(this);

		// The whole update row is the click target, so onClick matches its layout id rather than a
		// button id.
		updateRow.setOnClickListener(this);
	}

	final void showUpdateDialog(CharSequence version) {
		Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.dialog_layout_notitle_style);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		// Outside touches do not close this dialog; the ignore and update buttons handle the
		// choice.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		TextView title = (TextView) dialog
				.findViewById(R.id.textview_dialog_notitle__title);
		TextView msg = (TextView) dialog
				.findViewById(R.id.textview_dialog_notitle__msg);
		title.setText("版本更新");
		// For example a current 1.0.0 and a found 1.2.0 give a message naming both versions and
		// asking whether to update.
		msg.setText("当前版本：" + this.versionName + "，"
				+ "发现最新版本为：" + version + "是否需要更新");

		Button cancelButton = (Button) dialog
				.findViewById(R.id.button_dialog_notitle__cancel);
		Button confirmButton = (Button) dialog
				.findViewById(R.id.button_dialog_notitle__confirm);
		cancelButton.setText("忽略");
		confirmButton.setText("更新");

		// Each listener gets the dialog along with this fragment, since the dialog is not stored
		// in a field.
		cancelButton.setOnClickListener(new UpdateDismissListener(this, dialog));
		confirmButton.setOnClickListener(new UpdateConfirmListener(this, dialog));
	}

	private void initViews() {
		// Views are looked up through the activity, which needs this fragment's layout already in
		// the activity's hierarchy; onActivityCreated runs after onCreateView has returned it.
		callButton = (Button) getActivity()
				.findViewById(R.id.button_settings_call);
		helpButton = (Button) getActivity()
				.findViewById(R.id.button_settings_help);
		aboutButton = (Button) getActivity().findViewById(
				R.id.button_settings_about);
		versionText = (TextView) getActivity().findViewById(
				R.id.textview_headline_version);
		updateRow = (LinearLayout) getActivity().findViewById(
				R.id.linearlayout_settings_checkupdates);
	}

	private void showCallDialog() {
		Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.dialog_layout_notitle_style);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.show();

		TextView title = (TextView) dialog
				.findViewById(R.id.textview_dialog_notitle__title);
		TextView msg = (TextView) dialog
				.findViewById(R.id.textview_dialog_notitle__msg);
		// The phone number is the title and the message row is removed; unlike the update dialog,
		// this one leaves its outside-touch setting unchanged.
		title.setText("010-55550100");
		msg.setVisibility(View.GONE);

		Button cancelButton = (Button) dialog
				.findViewById(R.id.button_dialog_notitle__cancel);
		Button confirmButton = (Button) dialog
				.findViewById(R.id.button_dialog_notitle__confirm);
		cancelButton.setText("取消");
		confirmButton.setText("呼叫");

		cancelButton.setOnClickListener(new CallCancelListener(this, dialog));
		confirmButton.setOnClickListener(new CallConfirmListener(this, dialog));
	}

	private void checkVersion() {
		// The request is only queued; the response goes to the success or error listener, each
		// built with this fragment.
		VolleyUtil request = new VolleyUtil("https://www.app-portal.example/androidappversion",
				new VersionSuccessListener(this), new VersionErrorListener(this),
				null, 0);
		MyApplication.getInstance().getRequestQueue().add(request);
	}

	final void startUpdate() {
		updateManager = new UpdateManager(getActivity(), updateCallback);
	}

	final void showDownloadDialog() {
		// The dialog and its progress bar go into fields so code outside this method can update or
		// close them; calling again replaces both.
		this.downloadDialog = new Dialog(getActivity());
		this.downloadDialog.setContentView(R.layout.dialog_layout_download_style);
		this.downloadDialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		this.downloadDialog.setCanceledOnTouchOutside(false);
		this.downloadDialog.show();

		TextView title = (TextView) this.downloadDialog
				.findViewById(R.id.textview_dialog_download_title);
		this.downloadProgress = (ProgressBar) this.downloadDialog
				.findViewById(R.id.progressbar_dialog_download);

		title.setText("下载最新版本");
	}

	final void showRetryDialog() {
		Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.dialog_layout_notitle_style);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.show();

		TextView title = (TextView) dialog
				.findViewById(R.id.textview_dialog_notitle__title);
		TextView msg = (TextView) dialog
				.findViewById(R.id.textview_dialog_notitle__msg);
		// Title and message come from string resources, while the button texts are fixed.
		title.setText(this.getResources().getText(R.string.download_exception));
		msg.setText(this.getResources().getText(R.string.download_exception_msg));

		Button cancelButton = (Button) dialog
				.findViewById(R.id.button_dialog_notitle__cancel);
		Button confirmButton = (Button) dialog
				.findViewById(R.id.button_dialog_notitle__confirm);
		cancelButton.setText("忽略");
		confirmButton.setText("重新更新");

		cancelButton.setOnClickListener(new RetryDismissListener(this, dialog));
		confirmButton.setOnClickListener(new RetryConfirmListener(this, dialog));
	}

	private void loadVersionName() {
		try {
			// Reads the versionName of this app's own package; flags 0 requests no extra package
			// data.
			this.versionName = this.getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ex) {
			Log.e("update", ex.getMessage());
			// Fallback used when the package lookup fails, so the header and update dialog still
			// show a version.
			this.versionName = "1.0.0";
		}
	}

	@Override
	public void onClick(View v) {
		// Help and about share this local intent; ids without a case do nothing.
		Intent intent =null;
		switch (v.getId()) {
		case R.id.button_settings_call:
			showCallDialog();
			break;
		case R.id.button_settings_help:
			intent = new Intent(getActivity(), HelpActivity.class);
			getActivity().startActivity(intent);
			// Uses the activity field set in onActivityCreated, the same activity getActivity
			// returned there.
			activity.overridePendingTransition(R.anim.fade, R.anim.hold);
			break;
		case R.id.button_settings_about:
			intent = new Intent(getActivity(), AboutActivity.class);
			getActivity().startActivity(intent);
			activity.overridePendingTransition(R.anim.fade, R.anim.hold);
			break;
		case R.id.linearlayout_settings_checkupdates:
			checkVersion();
			break;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Not attached here; the fragment manager adds the view to the container.
		return inflater.inflate(R.layout.fragment_settings_page, container,
				false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		System.out.println("onDestroyView()");
	}

	@Override
	public void onDetach() {
		super.onDetach();
		System.out.println("onDetach()");
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
