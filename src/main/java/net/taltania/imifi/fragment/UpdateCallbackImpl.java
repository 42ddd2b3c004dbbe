package net.taltania.imifi.fragment;

import net.taltania.imifi.util.UpdateManager;

/**
 * UpdateManager's news for the settings page: a newer version asks the user, the download moves
 * the progress bar, and its end installs the package or offers a retry.
 */
class UpdateCallbackImpl implements UpdateManager.UpdateCallback {
	private final SettingsFragment fragment;

	UpdateCallbackImpl(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void checkUpdateCompleted(Boolean hasNewVersion, CharSequence updateInfo) {
		if (hasNewVersion) {
			fragment.showUpdateDialog(updateInfo);
		}
	}

	@Override
	public void downloadProgressChanged(int progress) {
		if (fragment.downloadDialog != null && fragment.downloadDialog.isShowing()) {
			fragment.downloadProgress.setProgress(progress);
		}
	}

	@Override
	public void downloadCompleted(Boolean sucess, CharSequence errorMsg) {
		if (fragment.downloadDialog != null && fragment.downloadDialog.isShowing()) {
			fragment.downloadDialog.dismiss();
		}
		if (sucess) {
			fragment.updateManager.update();
		} else {
			fragment.showRetryDialog();
		}
	}

	@Override
	public void downloadCanceled() {
		if (fragment.downloadDialog != null && fragment.downloadDialog.isShowing()) {
			fragment.downloadDialog.dismiss();
		}
	}
}
