/*
 * Abstract fragment base that requires subclasses to start and stop their animation.
 */
package net.taltania.imifi.fragment;

import android.support.v4.app.Fragment;

public abstract class LauncherBaseFragment extends Fragment{
	
	public abstract void startAnimation();
	/**
	 * 动画停止
	 */
	public abstract void stopAnimation();

}
