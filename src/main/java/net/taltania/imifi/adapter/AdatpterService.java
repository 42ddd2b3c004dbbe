/*
 * Lists service bookings. Each row shows a country name looked up by the service's ops value, a
 * date, a begin-to-end range and an amount, with the times formatted through TimeUtil. A flag of 1
 * shows the cancel button. An index of 0 shows the modify button, while 1 and 2 hide it. Both
 * buttons hand the row's ServiceInfo and their view id to the ListOnClickListener. removeService
 * drops a booking by id from the held list and refreshes the rows.
 */
package net.taltania.imifi.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.List;

import net.taltania.imifi.R;
import net.taltania.imifi.inter.ListOnClickListener;
import net.taltania.imifi.model.Country;
import net.taltania.imifi.model.ServiceInfo;
import net.taltania.imifi.util.TimeUtil;

/**
 * 
 * 约定列表
 * 
 */
@SuppressLint("ResourceAsColor")
public class AdatpterService extends BaseAdapter {

	private List<ServiceInfo> services = null;
	private Context context = null;
	private LayoutInflater mInflater;
	
	
	private int selectedId = -1;
	
	/**列表类型，决定是否显示编辑按钮*/
	private int index = -1;
	
	/**国家信息*/
	private List<Country> countrys = null;
	
	private ListOnClickListener listener = null;
	
	public AdatpterService(Context context, List<ServiceInfo> services,int index,ListOnClickListener listener,List<Country> countrys) {
		this.context = context;
		this.services = services;
		this.index = index;
		this.listener = listener;
		this.countrys = countrys;
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/** 改变数据 */
	public void changeData(List<ServiceInfo> services) {
		this.services = services;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return services == null ? 0 : services.size();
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
			convertView = mInflater.inflate(
					R.layout.activity_shedule_service_list_item, null);
			holder.nameText = (TextView) convertView
					.findViewById(R.id.imifi_sechedule_service_loaction_text);
			
			holder.startTimeText = (TextView) convertView
					.findViewById(R.id.imifi_sechedule_service_time_start_text);
			holder.endTimeText = (TextView) convertView
					.findViewById(R.id.imifi_sechedule_service_time_end_text);
			holder.moneyText = (TextView) convertView
					.findViewById(R.id.imifi_sechedule_service_money_text);
			holder.deleteBtn = (Button)convertView.findViewById(R.id.imifi_sechedule_service_delet_btn);
			holder.modifyBtn = (Button)convertView.findViewById(R.id.imifi_sechedule_service_modify_btn);
			
		
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if (services != null){
			final ServiceInfo info = services.get(position);
			if (info != null){
				//设置国家名称
				holder.nameText.setText("");
				if (countrys != null){
					// The first country whose id equals the service's ops supplies the name. If
					// none matches, the name stays empty.
					for (Country country : countrys){
						// Each country's getId is called with equals, so it must not be null. A
						// null ops value never matches any country.
						if (country.getId().equals(info.getOps())){
							String name = country.getZh_name();
							holder.nameText.setText(name);
							break;
						}
					}
				}
				
				holder.startTimeText.setText(TimeUtil.TimeStamp2Date(Long.valueOf(info.getDate())));
				// The range text joins the begin and end timestamps, each converted with
				// Long.valueOf and formatted by TimeStamp2Date, with a tilde between them.
				holder.endTimeText.setText(TimeUtil.TimeStamp2Date(Long.valueOf(info.getBegin())) + "~" + TimeUtil.TimeStamp2Date(Long.valueOf(info.getEnd())));
				holder.moneyText.setText("￥" + info.getNum());
				
			    //是否显示取消按钮
				if (info.getFlag() == 1){
					holder.deleteBtn.setVisibility(View.VISIBLE);
				}else{
					holder.deleteBtn.setVisibility(View.GONE);
				}
					
				//未开始的情况
				if (index == 0){
					holder.modifyBtn.setVisibility(View.VISIBLE);
				}else if (index == 1){
					holder.modifyBtn.setVisibility(View.GONE);
				}else if (index == 2){
					holder.modifyBtn.setVisibility(View.GONE);
				}
				
				// Listeners are rebound on each call so that a recycled row reports its current
				// ServiceInfo.
				holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (listener != null){
							listener.listOnClic(R.id.imifi_sechedule_service_delet_btn, info);
						}
					}
				});
				
				holder.modifyBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (listener != null){
							listener.listOnClic(R.id.imifi_sechedule_service_modify_btn, info);
						}
					}
				});
				
				
			}
		}
		return convertView;
	}

	/**移除服务*/
	public void removeService(int id){
		// The match is found first and removed after the loop, because removing inside the
		// for-each would make the iterator throw ConcurrentModificationException. Only the first
		// service with that id is removed.
		ServiceInfo tempt  = null;
		if (services != null){
			for (ServiceInfo info : services){
				if (info.getId() == id){
					tempt = info; 
					break;
				}
			}
			
			if (tempt != null){
				// The removal changes the very list passed to the constructor or changeData, so
				// whoever supplied that list sees it as well.
				services.remove(tempt);
			}
			
			// The list is refreshed whenever it is non-null, including when no id matched.
			this.notifyDataSetChanged();
		}
	}

	class ViewHolder {

		private TextView nameText;      //服务名字

		private TextView startTimeText; //开始时间

		private TextView endTimeText;   //结束时间

		private TextView moneyText;    //金钱
		
		private Button deleteBtn;  //删除的按钮
		
		private Button modifyBtn;  //编辑的按钮
	}

}
