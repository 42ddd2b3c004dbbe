/*
 * Lists Wi-Fi scan results, showing each network's SSID and a protection summary derived from its
 * capabilities string. The SSID of the current connection, given to the constructor or changeData,
 * has its double quotes removed. It is then compared, trimmed and case-insensitively, with each
 * row's quote-stripped SSID. The matching row gets no click handler, while every other row passes
 * its ScanResult and the layout's view id to the ListOnClickListener.
 */
package net.taltania.imifi.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.inter.ListOnClickListener;

/**
 *  Wifi列表
 */
public class AdapterWifi extends BaseAdapter {


	
	/**Wifi列表*/
	private List<ScanResult> wifiList = null;
	
	/**上下文*/
	private Context context = null;
	
	private LayoutInflater mInflater;
	
	/**当前连接的wifi*/
	private String ssid = null;
	
	private ListOnClickListener listener = null;
	
	/**
	 * 构造函数
	 * @param wifiList
	 */
	public AdapterWifi(Context context,List<ScanResult> wifiList,String ssid,ListOnClickListener listener){
		this.context = context;
		this.wifiList = wifiList;
		this.ssid = ssid;
		if (this.ssid != null){
			// A value like "Home" written with surrounding quotes becomes Home, the form the row
			// SSIDs are compared in.
			this.ssid = this.ssid.replaceAll("\"", "");
		}
		this.listener = listener;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * 数据改变
	 * @param list
	 */
	public void changeData(List<ScanResult> list,String ssid){
		this.wifiList = list;
		this.ssid = ssid;
		if (this.ssid != null){
			// stripped as in the constructor, so the connected network still matches its row
			this.ssid = this.ssid.replaceAll("\"", "");
		}
		// notifyDataSetChanged rebinds the existing rows in place with the new list and the new
		// connected SSID.
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return wifiList == null ? 0 : wifiList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.activiyt_wifi_list_item,
						null);
			holder.layout = (LinearLayout) convertView.findViewById(R.id.imifi_wifi_connect_layout);
			holder.ssidName = (TextView) convertView
					.findViewById(R.id.imifi_wifi_connect_ssid);
			holder.messageText = (TextView) convertView
					.findViewById(R.id.imifi_wifi_connect_message);
			holder.statusText = (TextView) convertView
						.findViewById(R.id.imifi_wifi_connect_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (wifiList != null) {
			final ScanResult scanResult = wifiList.get(position);
			//设置ssid
			if (scanResult != null) {
					// A null SSID skips this block, so the row keeps whatever name and click
					// handler its view already had.
					if (scanResult.SSID != null){
						String ssString = scanResult.SSID.replaceAll("\"", "");
						holder.ssidName.setText(ssString);
						
						//已经连接的情况
						if (ssid != null && (ssid.trim().equalsIgnoreCase(ssString.trim()))){
							// The connected network gets an empty status, and any click handler
							// left from a recycled row is cleared.
							holder.statusText.setText("");
							holder.layout.setOnClickListener(null);
						}else{
							
							//未链接的情况
							holder.layout.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									if (listener != null){
										listener.listOnClic(R.id.imifi_wifi_connect_layout, scanResult);
									}
								}
							});
						}
					}
					//设置内容
					if ( scanResult.capabilities != null){
						// The three flags come from independent substring tests, so one
						// capabilities string can set several of them. For example
						// "[WPA-PSK-CCMP][WPA2-PSK-CCMP][ESS]" sets isWpa and isWpa2, which builds
						// "通过WPA/WPA2/". The substring call then drops the final slash, giving
						// "通过WPA/WPA2进行保护".
						boolean isWpa = false;
						boolean isWpa2 = false;
						boolean isWep = false;
						if (scanResult.capabilities.contains("WPA-PSK")){
							isWpa = true;
						}
						
						if (scanResult.capabilities.contains("WPA2-PSK")){
							isWpa2 = true;
						}
						
						if (scanResult.capabilities.contains("WEP")){
							isWep = true;
						}
						StringBuilder content = new StringBuilder();
						if (isWpa || isWpa2 || isWep){
							content.append("通过");
							if (isWpa){
								content.append("WPA/");
							}
							
							if (isWpa2){
								content.append("WPA2/");
							}
							
							if (isWep){
								content.append("WEP/");
							}
							String description = content.toString();
							// At least one flag is set on this branch, so the text always ends in
							// a slash and cutting one character stays in range.
							description = description.substring(0, description.length() -1);
							holder.messageText.setText(description+"进行保护");
						}else{
							holder.messageText.setText("无密码保护");
						}
					}
					
			}
		}
		return convertView;
	}
	
	class ViewHolder {
		private TextView ssidName;   //ssid名字
		private TextView messageText;//信息内容
		private TextView statusText; //链接情况
		private LinearLayout layout; //相应的layout
	}

}
