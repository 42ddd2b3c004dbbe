/*
 * Builds the first page: a list whose header holds a banner carousel, connect and close buttons,
 * and a tip text. onActivityCreated queues a banner request, then builds the header and binds the
 * close button, while refreshBanners fills the carousel from the banners list and bannerCount.
 * Each resume sets or refreshes the function list and decides whether the tip shows; changeStatus
 * and changeCloseStatus switch the button texts and states.
 */
package net.taltania.imifi.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.AdapterBanner;
import net.taltania.imifi.adapter.AdapterFunction;
import net.taltania.imifi.model.Banner;
import net.taltania.imifi.util.VolleyUtil;
import net.taltania.imifi.view.CustomProgressDialog;
import net.taltania.imifi.view.MyViewFlow;
import net.taltania.imifi.view.viewflow.CircleFlowIndicator;

public class FirstPageFragment extends Fragment implements View.OnClickListener {
	/**
	 * Read by initViews and refreshBanners; only a value above 1 starts auto scrolling, so the
	 * initial 0 leaves the carousel still with its indicator hidden.
	 */
	int bannerCount = 0;
	CustomProgressDialog progressDialog = null;
	Activity activity = null;
	private ListView listView = null;
	private LayoutInflater inflater = null;
	private TextView statusText = null;
	private AdapterBanner bannerAdapter = null;
	private AdapterFunction functionAdapter = null;
	List<Banner> banners = null;
	private MyViewFlow viewFlow = null;
	private CircleFlowIndicator flowIndicator = null;
	private Button connectButton = null;
	private Button closeButton = null;

	private final int stateNone = 0x00;
	private final int stateWaiting = 0x01;
	private final int stateConnected = 0x02;
	private final int stateFailed = 0x04;

	Handler handler = new FirstPageHandler(this);

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The request is only queued here; the header views are built afterwards in initViews.
		loadBanners();
		activity = getActivity();
		inflater = LayoutInflater.from(getActivity());

		initViews();
		bindListeners();
	}

	private void initViews() {
		listView = (ListView) getActivity().findViewById(R.id.listview_info);
		// Inflated with no parent because the list, not a container, takes it as its header.
		View headerView = inflater.inflate(R.layout.header_common, null);
		viewFlow = (MyViewFlow) headerView.findViewById(R.id.viewflow);
		flowIndicator = (CircleFlowIndicator) headerView
				.findViewById(R.id.viewflowindic);
		connectButton = (Button) headerView
				.findViewById(R.id.button_header_common_connect);
		closeButton = (Button) headerView
				.findViewById(R.id.button_header_common_close);
		statusText = (TextView) headerView
				.findViewById(R.id.textview_header_common_status);

		// The header is added here, before onResume gives the list its adapter.
		listView.addHeaderView(headerView);

		viewFlow.setNestedpParent(listView);
		// For example bannerCount 3 sets the count, selects position 0 and starts the timer with
		// span 4500, while 0 or 1 only sets the count and hides the indicator.
		if (bannerCount > 1) {
			viewFlow.setCount(bannerCount);
			viewFlow.setTimeSpan(4500);
			viewFlow.setSelection(0); // 设置初始位置
			viewFlow.startAutoFlowTimer(); // 启动自动播放
		} else {

			viewFlow.setCount(bannerCount);
			flowIndicator.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * The first non-null list creates the adapter and binds the indicator; later calls only swap
	 * data. A null list leaves the banners unchanged. Each list sets the count, and with more
	 * than one banner starts auto scrolling and shows the indicator.
	 */
	final void refreshBanners() {
		if (banners != null) {
			if (bannerAdapter == null) {
				bannerAdapter = new AdapterBanner(getActivity(), banners);
				viewFlow.setAdapter(bannerAdapter, 0);
				viewFlow.setFlowIndicator(flowIndicator);
			} else {
				bannerAdapter.changeData(banners);
			}
			viewFlow.setCount(bannerCount);
			if (bannerCount > 1) {
				viewFlow.setTimeSpan(4500);
				viewFlow.startAutoFlowTimer();
				// Undoes the INVISIBLE set in initViews when the page was built with one banner or
				// none.
				flowIndicator.setVisibility(View.VISIBLE);
			}
		}
	}

	private void loadBanners() {
		// Both listeners are built with this fragment, and the request is dispatched once it is on
		// the application's shared queue.
		VolleyUtil request = new VolleyUtil("http://www.app-portal.example/rotation",
				new BannerSuccessListener(this), new BannerErrorListener(this),
				null, 0);
		MyApplication.getInstance().getRequestQueue().add(request);
	}

	private void bindListeners() {
		// Only the close button gets this listener, so onClick sees no other id from here.
		closeButton.setOnClickListener(this);
	}

	/**
	 * isOpen true disables and deselects the close button and resets the connect button to its
	 * not-connected text; false only selects and enables the close button, leaving the connect
	 * button as it was.
	 */
	public void changeCloseStatus(boolean isOpen) {
		if (isOpen) {
			closeButton.setSelected(false);
			closeButton.setEnabled(false);
			connectButton.setSelected(false);
			connectButton.setText("未连接设备");
		} else {
			closeButton.setSelected(true);
			closeButton.setEnabled(true);
		}
	}

	public void changeStatus(boolean isOpen) {
		if (isOpen) {
			connectButton.setText("已连接设备");
		} else {
			connectButton.setText("未连接设备");
		}
		// All three states follow isOpen, so changeStatus(false) deselects both buttons and
		// disables close.
		connectButton.setSelected(isOpen);
		closeButton.setSelected(isOpen);
		closeButton.setEnabled(isOpen);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_header_common_close:
			System.out.println("close onclick");
			break;
		default:
			break;
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_first_page, container, false);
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
		System.out.println("info count:" + listView.getHeaderViewsCount());
		// The first resume creates and sets the adapter; later resumes keep it and only ask it to
		// refresh its data.
		if (functionAdapter == null) {
			functionAdapter = new AdapterFunction(getActivity());
			listView.setAdapter(functionAdapter);
		} else {
			functionAdapter.changeData();
		}
		// The tip shows only for a logged-in user whose seq is null or blank; a non-blank seq such
		// as " 7 ", or a logged-out user, hides it.
		if ((MyApplication.getInstance().getSeq() != null && (!MyApplication
				.getInstance().getSeq().trim().equals("")))
				|| (!MyApplication.getInstance().getIsLogin())) {
			showTips(false);
		} else {
			showTips(true);
		}

	}

	public void showTips(boolean isShow) {
		System.err.println("isShow-->" + isShow);
		if (isShow) {
			statusText.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the text's space in the header, so the layout does not shift when
			// the tip toggles.
			statusText.setVisibility(View.INVISIBLE);
		}
	}
}
