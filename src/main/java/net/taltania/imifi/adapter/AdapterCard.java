/*
 * Shows a list of SIM boxes, each row holding a nested list of that box's SIM cards, and turns
 * taps on a card into calls on MyRegionActivity to edit, dial, enable or delete.
 * AdapterCard.getView builds a fresh SimAdapter for every box row, passing the box id and seq.
 * SimAdapter's click handlers read and change shared state in MyApplication: sim_list,
 * isConnectService, getDevice and the click busy flag. Enabling a card while a device is connected
 * runs a socket exchange on a worker thread. That thread posts its outcome to a Handler, which
 * shows a toast or asks the activity to confirm on the UI thread.
 */
package net.taltania.imifi.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.activity.CallPhoneActivity;
import net.taltania.imifi.activity.MyRegionActivity;
import net.taltania.imifi.model.Sim;
import net.taltania.imifi.model.SimBox;
import net.taltania.imifi.service.IMIFIPhoneService;
import net.taltania.imifi.util.ByteUtils;
import net.taltania.imifi.util.MyToastInfo;
import net.taltania.imifi.util.NetWorkUtil;
import net.taltania.imifi.util.TimeUtil;
import net.taltania.imifi.view.MyListView;

/**
 * 功能：sim卡列表Adapter
 * 管理界面
 */
public class AdapterCard extends BaseAdapter{
	
	/**
	 * Stays null until changeData is first given a non-empty list, so getCount returns 0 and
	 * getView skips binding until then.
	 */
	private List<SimBox> cards=null; // SIM卡信息
	private Context context=null;
	private MyRegionActivity myRegionActivity=null;
	private LayoutInflater mInflater;
	/**
	 * Public static, so it is shared by every adapter instance and can be set from other classes;
	 * DataConn reads it once and resets it.
	 */
	public static boolean imsiIsNull=false;
	 
	
	/**
	 * The cards argument is not stored; rows only appear after changeData supplies a list.
	 */
	public AdapterCard(Context context,MyRegionActivity myRegionActivity,List<SimBox> cards){
		this.context=context;
		this.myRegionActivity=myRegionActivity;
		
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	}
	
	/**
	 * A non-empty list replaces the held reference. A null or empty list instead clears the list
	 * already held, in place, so a caller still holding that earlier list sees it emptied too.
	 */
	public void changeData(List<SimBox> cards) {
		if (cards != null && cards.size() > 0) {
			this.cards = cards;
			notifyDataSetChanged();
		} else {
			if (this.cards != null) {
				this.cards.clear();
			}
			notifyDataSetChanged();
		}
	}
    @Override
    public int getCount() {
        return (cards == null) ? 0 : cards.size();
    }
    
    /**
	 * 列表项 视图缓冲对象
	 * 
	 */
	class ViewHolder {
		TextView num; // 序号
		TextView imis; // 卡盒SN
		TextView time; // 时间
		MyListView simlistView; // SIM卡列表
		RelativeLayout sim_empty; // SIM卡列表为空布局
		RelativeLayout sim_box_manager; // 卡盒布局，长按删除卡盒
		RelativeLayout simbox_delete; // 删除卡盒

	}

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the SimBox; callers needing the box must index cards
        // themselves.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;
    	if (convertView == null) {
			holder = new ViewHolder();
			// Inflated with a null parent, so layout params in the item's root are not applied
			// against the ListView.
			convertView = mInflater.inflate(R.layout.simbox_item,
					null);
			holder.num =(TextView) convertView
					.findViewById(R.id.num);
			holder.imis =(TextView) convertView
					.findViewById(R.id.imsi);
			holder.time =(TextView) convertView
					.findViewById(R.id.time);
			holder.simlistView =(MyListView) convertView
					.findViewById(R.id.sim_list_view);
			holder.sim_empty =(RelativeLayout) convertView
					.findViewById(R.id.sim_empty);
			holder.sim_box_manager =(RelativeLayout) convertView
					.findViewById(R.id.sim_box_manager);
			// The holder is stored on the view so recycled rows skip the findViewById lookups.
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
    	
    	
    	if(cards!=null){
    		// Shown numbering is 1-based, e.g. position 0 displays "1".
    		holder.num.setText(""+(position+1));
    		holder.imis.setText(cards.get(position).getSeq());
    		// The stored time is turned into a Long and formatted by TimeUtil.TimeStamp2Date5.
    		holder.time.setText(TimeUtil.TimeStamp2Date5(Long.valueOf(cards.get(position).getTime())));

    		if(cards.get(position).getCards()!=null&&cards.get(position).getCards().size()>0){
    			holder.sim_empty.setVisibility(View.GONE);
    			holder.simlistView.setVisibility(View.VISIBLE);
    			
    			System.out.println("adapter sim size:"+cards.get(position).getCards());
    			// A new SimAdapter is made on every bind, so each rebind also re-runs its state
    			// sync with MyApplication.sim_list.
    			SimAdapter simAdapter=new SimAdapter(context,myRegionActivity,cards.get(position).getCards(),cards.get(position).getId(),cards.get(position).getSeq());
                holder.simlistView.setAdapter(simAdapter);
    		}else{
    			holder.sim_empty.setVisibility(View.VISIBLE);
    			holder.simlistView.setVisibility(View.GONE);
    		}
    		
    		// The listener is replaced on each bind so it captures the current position. Returning
    		// false leaves the long press unconsumed.
    		holder.sim_box_manager.setOnLongClickListener(new View.OnLongClickListener() {
				
				@Override
				public boolean onLongClick(View v) {
					myRegionActivity.conformDeleteSimBox(cards.get(position).getId(), cards.get(position).getSeq());
			    	return false;
				}
			});
    	}
    	
    	return convertView;
    }
    
    
    /**
   	 * sim列表Adapter
   	 * 
   	 */
   	class SimAdapter extends BaseAdapter {
   		/**
   		 * A separate inflater from the outer one, taken from the same context.
   		 */
   		private LayoutInflater mInflater;// 得到一个LayoutInfalter对象用来导入布局
    	private Context context=null; 
    	private List<Sim> sims=null;
    	/**
    	 * Box id and sn are carried so Start, DataConn and the dialogs can pass them back to the
    	 * activity.
    	 */
    	private int boxid=0;
    	private String sn=null;
    	private MyRegionActivity myRegionActivity=null;
    	
		
    	public SimAdapter(Context context,MyRegionActivity myRegionActivity,List<Sim> sims,int boxid,String sn){
    		this.context=context;
    		this.sims=sims;
    		this.boxid=boxid;
    		this.sn=sn;
    		this.myRegionActivity=myRegionActivity;
    		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    	}
    	
	    @Override
	    public int getCount() {
	        return (sims == null) ? 0 : sims.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return position;
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * Binds one SIM card: syncs its flags from the global list, picks the label, sets the two
	     * button states and installs three click handlers.
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	       final Holder simholder;
	    	if (convertView == null) {
	       simholder = new Holder();
	            // 获得view
	            convertView = mInflater.inflate(R.layout.sim_item,
						null);
	            simholder.sim_num_rl = (RelativeLayout) convertView.findViewById(R.id.sim_num_rl);
	            simholder.sim_num = (TextView) convertView.findViewById(R.id.sim_num);

	            simholder.sim_use = (LinearLayout) convertView.findViewById(R.id.sim_use);
	            simholder.sim_dial = (LinearLayout) convertView.findViewById(R.id.sim_dial);

	            simholder.sim_data_bt = (Button) convertView.findViewById(R.id.sim_data_bt);
	            simholder.sim_voice_bt = (Button) convertView.findViewById(R.id.sim_voice_bt);
	            convertView.setTag(simholder);
	    	}else{
	    		simholder=(Holder) convertView.getTag();
	    	}
	    	
	    	//当被启用的那一刻
	    	if(MyApplication.isConnectService){
	    		System.out.println("MyApplication.getInstance().sim_list:"+MyApplication.getInstance().sim_list.size());
	    		//同步已启用服务的Sim卡状态
	    		for(Sim ss:sims){
	            	// While the service is connected, each card copies the data and voice flags of
	            	// any entry in the global sim_list with the same IMSI. This keeps the button
	            	// states in line with what is running.
	            	for(Sim sim:MyApplication.getInstance().sim_list){
	            		if(ss.getImsi().equals(sim.getImsi())){
	            			ss.setData(sim.isData());
	            			ss.setVoice(sim.isVoice());
	            		}
	            	}
	            }
	    	}
	    	if(sims!=null){
	    		final Sim sim=sims.get(position);
	    		if(sim.getPhone()==null||sim.getPhone().isEmpty()){
	                // With no phone number, the label is the IMSI without its first four
	                // characters; a 15-character IMSI shows its last 11.
	                simholder.sim_num.setText(sim.getImsi().substring(4, sim.getImsi().length()));
	    		}else{
	                simholder.sim_num.setText(sim.getPhone());
	    		}
	            if(MyApplication.isConnectService){
	            }
	            // Flag 1 leaves the data button unselected and flag 0 selects it. Any other value
	            // keeps whatever state the recycled view had.
	            if(sim.getFlag()==1){
	            	simholder.sim_data_bt.setSelected(false);
	            }else if(sim.getFlag()==0){
	            	simholder.sim_data_bt.setSelected(true);
	            }
	            if(!sim.isVoice()){
	            	simholder.sim_voice_bt.setSelected(false);
	            }else{
	            	simholder.sim_voice_bt.setSelected(true);
	            }
	            
	            // Tapping the number asks the activity to edit this card, passing the same label
	            // text the row shows.
	            simholder.sim_num_rl.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						String myphone;
						if (sim.getPhone() == null || sim.getPhone().isEmpty()) {
							myphone = sim.getImsi().substring(4);
						} else {
							myphone = sim.getPhone();
						}
						myRegionActivity.editSim(sim.getId(), myphone);
					}
				});
	            
	            // A final alias so the anonymous listeners below can reach this row's buttons.
	            final Holder holder=simholder;
	            
	            //拨号键
	            simholder.sim_dial.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Dialing needs a network and flag 1. If voice is off and the global list
						// is empty, the card is marked as voice, added to sim_list and dialed. If
						// the list is not empty, it only toasts for each entry already running
						// voice. If voice is already on and the service is connected, the
						// continue-or-stop dialog opens.
						if(NetWorkUtil.isNetWorkConnected(context)){
							if(sim.getFlag()==1){
								if(!sim.isVoice()){
									if(MyApplication.getInstance().sim_list.size()>0){
										for(Sim s:MyApplication.getInstance().sim_list){
											if(s.isVoice()){
												MyToastInfo.ShowToast(context, "已启动语音服务");	
											}
										}
									}else{
										
										String myphone;
										if (sim.getPhone() == null || sim.getPhone().isEmpty()) {
											myphone = sim.getImsi().substring(4);
										} else {
											myphone = sim.getPhone();
										}
										
										holder.sim_voice_bt.setSelected(true);
										sim.setVoice(true);
										MyApplication.getInstance().sim_list.add(sim);
										// The last argument is true here, since the button was
										// selected just above.
										myRegionActivity.simDial(sim.getFlag(),sim.getImsi(),sn,holder.sim_voice_bt.isSelected());
									}
								}else{
									if(MyApplication.isConnectService){
										againOrStopVoice(sim.getImsi(), holder.sim_voice_bt);
										
									}
								}
							}else{
								
								MyToastInfo.ShowToast(context, "同一张SIM卡不能同时开启两个服务");	
							}
						}else{
							MyToastInfo.ShowToast(context, "网络异常，请检查网络之后在重试");	
							// A failed network check also marks the service as disconnected.
							MyApplication.isConnectService=false;
						}
					} 
				});

	            // Enables the card. MyApplication.click stops a second tap from starting another
	            // attempt while one is still running.
	            simholder.sim_use.setOnClickListener(new OnClickListener() {
	           	 
	                @Override
	                public void onClick(View v) {
	                	//这里判断用户点击是否处理完了，如果处理完了，那么才能再次使用该功能
	             	   if(!MyApplication.click){
	             		  MyApplication.click=true;
	             	   // A card with voice running is refused, so one card never runs both
	             	   // services.
	             	   if(!sim.isVoice()){
	             		   if(sim.getFlag()==1){
	             			  if(MyApplication.getDevice){
	             				  
	             			  // The socket exchange runs on its own thread because Android refuses
	             			  // network I/O on the main thread.
	             			  new Thread(new Runnable() {
	       						
	       						@Override
	       						public void run() {
	       							Socket mysocket = null;
	       							InputStream myinput = null;
	       							OutputStream myoutput = null;
	       							try {
	       								mysocket = new Socket(MyApplication.getInstance().gatewayIp,MyApplication.getInstance().tcpPort);
	       								myinput = mysocket.getInputStream();
	       								myoutput = mysocket.getOutputStream();
	       								//请求设备序列号
	       								myoutput.write(ByteUtils.hexStringToBytes("4141414113000000"));
	       								// The request is flushed before reading so the device
	       								// receives it at once.
	       								myoutput.flush();

	       								if (myinput != null) {
	       									boolean flag=true;
	       									// flag is set false after the first read in both
	       									// branches, so the loop does at most one read, each
	       									// time after a 30 ms pause. The read blocks until
	       									// data, end of stream or an error.
	       									while (flag) {
	       										Thread.sleep(30);
	       										byte[] buf = new byte[1024];
	       										int c = myinput.read(buf);
	       										if (c != -1) {
	       											// Copies only the c bytes actually read, so the hex
	       											// string does not include the unused tail of the
	       											// 1024-byte buffer.
	       											byte[] buf1 = new byte[c];
	       											for(int i=0;i<c;i++){
	       												buf1[i]=buf[i];
	       											}
	       											String data=ByteUtils.Bytes2HexString(buf1);
	       											flag=false;
	       											// The reply must be longer than 16 hex characters
	       											// and contain the request prefix. The serial is
	       											// whatever follows the first 16 hex characters, i.e.
	       											// the first 8 bytes.
	       											if(data.length()>16&&data.contains("4141414113")){
	       											//设备序列号转换
		       											String SN=data.substring(0, data.length()-0).substring(16);
		       											System.out.println("SN:"+SN);
														// The serial is decoded to text so it can be
														// compared with the seq stored in MyApplication.
														String SNJosn=	ByteUtils.decode(SN);
														System.out.println("SNJosn:"+SNJosn);
														System.out.println("seq:"+MyApplication.getInstance().getSeq());
														if(MyApplication.getInstance().getSeq()!=null){
														if(MyApplication.getInstance().getSeq()!=null&&SNJosn.equals(MyApplication.getInstance().getSeq())){
															// Called on the worker thread; Start reaches the UI
															// only through the handler.
															Start(boxid, sim, sn);
														}else{
															//非本人设备
															MyApplication.click=false;
															// Posted through the handler because toasts must be
															// shown from the UI thread.
															show_info();
														}
														}else{
															//无绑定
															MyApplication.click=false;
															show_no_bind_message();
														}
													}else{
														MyApplication.click=false;
														// Code 65538 makes the handler show the device-error
														// toast. It covers replies that are too short or
														// lack the prefix.
														handler.sendEmptyMessage(65538);
													}
	       										}else{
	       											//异常，请再使用
	       											flag=false;
	       											MyApplication.click=false;
	       											// End of stream (read returned -1) is treated the
	       											// same as a bad reply.
	       											handler.sendEmptyMessage(65538);
	       										}
	       									}
	       								}

	       							} catch (UnknownHostException e) {
	       								e.printStackTrace();
	       								MyApplication.click=false;
	       								// Host and I/O failures both clear the busy flag and post
	       								// the network-error toast.
	       								show_network_error();
	       							} catch (IOException e) {
	       								e.printStackTrace();
	       								MyApplication.click=false;
	       								show_network_error();
	       							} catch (InterruptedException e) {
	       								e.printStackTrace();
	       							}finally{
	       								// Streams and socket are closed on every exit from the
	       								// try. Close errors are only printed.
	       								try{
	       									if(myinput!=null){
	       										myinput.close();
	       									}
	       									if(myoutput!=null){
	       										myoutput.close();
	       									}
	       									if(mysocket!=null){
	       										mysocket.close();
	       									}
	       								}catch(Exception e){
	       									e.printStackTrace();
	       								}
	       							}
	       						}
	       					}).start();
	             			  }else{
	             				 // Flag 1 without a connected device is refused at once, and the
	             				 // busy flag is released.
	             				 MyApplication.click=false;
	             				 //未连接爱米菲设备，不能启动服务！
	             				 MyToastInfo.ShowToast(context, "未连接爱米菲设备，不能启动服务");
	             			  }
	             		   }else if(sim!=null){
		             			  //根据是否连接设备选择处理方式
		             			  if(MyApplication.getDevice){
		             				  // For a card whose flag is not 1, a connected device means
		             				  // its state is first checked in the background by DataConn.
		             				  DataConn dataConn=new DataConn();
				             			   dataConn.execute(sim);
		             			  }else{
				             			   // Without a connected device, the activity is asked to
				             			   // confirm directly.
				             			   myRegionActivity.conformUseSim(boxid, sim, sn);
		             			  }
	             		   }
	                    } else {
	             		   MyApplication.click=false;
	             		   MyToastInfo.ShowToast(context, "同一张SIM卡不能同时开启两个服务");	
	                    }
	            }

	                }
	            });
	    		
	    	}
	    	return convertView;
	    }  
	    /**
	     * Lets the worker thread report a serial mismatch through the UI-thread handler.
	     */
	    public void show_info(){
	    	Message message=new Message();
	    	message.what=SN_ERROR;
	    	handler.sendMessage(message);
	    }
	    /**
	     * what codes for the handler. 65538 is handled as a literal in the switch.
	     */
	    private  final int SN_ERROR=96665;
	    private  final int NO_BIND=96666;
	    private  final int NET_WORK_ERROR=96667;
	    private  final int AGAIN_START=96668;
    	private  final int CONFORM_USE=96669;
	    
	    /**
	     * Created without a Looper argument, so it posts to the thread that built this SimAdapter,
	     * which is the thread running the outer getView.
	     */
	    private Handler  handler=new Handler(){
	    	public void handleMessage(Message message){
	    		switch (message.what) {
				case SN_ERROR:
					MyToastInfo.ShowToast(context, "未连接自己的爱米菲设备，不能启动服务");
					break;
					
				case NO_BIND:
					MyToastInfo.ShowToast(context, "未绑定爱米菲，不能启动服务");
					break;
				case NET_WORK_ERROR:
					MyToastInfo.ShowToast(context, "网络异常，连接网络重试");
					break;
				case AGAIN_START:
					MyToastInfo.ShowToast(context, "已启动数据服务和语音服务");
					break;
				

				case 65538:
					MyToastInfo.ShowToast(context, "设备异常，请重试。。。");
					break;
				// Unpacks what confirm_use stored, so the activity call happens on the UI thread
				// rather than the socket thread.
				case CONFORM_USE:
					Bundle bundle=message.getData();
					int boxid=bundle.getInt("BOXID");
					Sim sim=bundle.getParcelable("SIM");
					String sn=bundle.getString("SN");
					AdapterCard.this.myRegionActivity.conformUseSim(boxid,sim, sn);
					break;

				default:
					break;
				}
	    	}
	    };
	    

        private void show_no_bind_message(){
        	Message message=new Message();
        	message.what=NO_BIND;
        	handler.sendMessage(message);
        }
        private void show_network_error(){
        	Message message=new Message();
        	message.what=NET_WORK_ERROR;
        	handler.sendMessage(message);
        }
        private void show_again_start(){
        	Message message=new Message();
        	message.what=AGAIN_START;
        	handler.sendMessage(message);
        }
       /**
        * Packs the box id, card and sn into a Bundle; putParcelable requires Sim to be Parcelable.
        */
       private void confirm_use(int boxid,Sim sim,String sn){
        	Message message=new Message();
        	message.what=CONFORM_USE;
        	Bundle bundle=new Bundle();
        	bundle.putInt("BOXID",boxid);
        	bundle.putParcelable("SIM", sim);
        	bundle.putString("SN", sn);
        	message.setData(bundle);
        	handler.sendMessage(message);
        }
	    /**
	     * 确认启用Sim卡服务
	     * MyApplication.getInstance().sim_list中已有开启数据服务的Sim卡时，不再启用
	     */
	    public void Start(int boxid,Sim sim,String sn){
	    	// If any entry in sim_list already has data on, AGAIN_START is posted once per such
	    	// entry and nothing else happens. Otherwise a network check decides between posting
	    	// CONFORM_USE and posting the network error.
	    	if(MyApplication.getInstance().sim_list.size()>0){
			//控制同时启用两个服务
			boolean flag=false;
			for(Sim s:MyApplication.getInstance().sim_list){
				if(s.isData()){
					flag=true;
					MyApplication.click=false;
					//已经开启数据服务
					show_again_start();
				}
			}
			if(!flag){
				if(NetWorkUtil.isNetWorkConnected(context)){
						    confirm_use(boxid, sim, sn);
				}else{
					MyApplication.click=false;
					//网络异常，请检查网络
					show_network_error();
				}
			}
		}else{
			if(NetWorkUtil.isNetWorkConnected(context)){
					    confirm_use(boxid, sim, sn);
			}else{
				MyApplication.click=false;
				//网络异常，请检查网络
				show_network_error();
			}
		}
	    }
    
   	/**
   	 * View cache for one SIM row, kept as the row view's tag.
   	 */
   	class Holder {
		TextView sim_num;
		RelativeLayout sim_num_rl;
		LinearLayout sim_dial;
		LinearLayout sim_use;
		Button sim_data_bt;
		Button sim_voice_bt;

	}		
	    
    /**
     * Checks in the background whether the card's IMSI works, using MyRegionActivity.isSuccess. It
     * then offers a dialog on the UI thread that matches the result.
     */
    class DataConn extends AsyncTask<Sim, Void, Sim> {
		/**
		 * Set only in doInBackground and read in onPostExecute, which AsyncTask runs after it, so
		 * the value is visible there.
		 */
		private boolean imsiFailed=false;
		@Override
		protected Sim doInBackground(Sim... sim) {
			if(MyRegionActivity.isSuccess(sim[0].getImsi())){
				//如果能用，启用
				sim[0].setData(true);
			}else{
				//如果不能用，取消启用状态
				if(imsiIsNull){
					// imsiIsNull is a one-shot shared flag. When it is set, the IMSI failure is
					// recorded and the flag is reset, so onPostExecute takes the IMSI-failure branch.
					imsiFailed=true;
					imsiIsNull=false;
				}
				sim[0].setData(false);
			}
			return sim[0];
		}

		@Override
		protected void onPostExecute(final Sim sim) {
			// A working card gets four options. Choices 0, 1 and 3 release the busy flag. Choice 2
			// hands the card to conformUseSim without touching it.
			if(sim.isData()){
				final String[] items =new String[4] ;
				items[0] = "启用语音服务";
				items[1] = "启用数据服务";
				items[2] = "停用卡盒服务";
				items[3] = "取消服务操作";
			new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT).setTitle("请选择要执行的操作").setCancelable(false).setItems(items,
			        new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int item) {
			            	switch (item) {
							case 0:
								MyApplication.click=false;
								//跳转语音拨号界面
								Intent intent = new Intent();
								intent.setClass(context, CallPhoneActivity.class);
								
								context.startActivity(intent);
								break;
							case 1:
								MyApplication.click=false;
								MyToastInfo.ShowToast(context, "数据服务");
								break;
								
							case 2:
								//取消服务
								myRegionActivity.conformUseSim(boxid, sim, sn);
								break;
							case 3:
								//取消服务操作
								MyApplication.click=false;
								break;

							default:
								break;
							}
			                
			            }
			        }).show();
		}else{
			// A failed check with a known IMSI offers restart or stop. An IMSI failure, or a null
			// IMSI, only shows a toast.
			if(sim.getImsi()!=null&&!imsiFailed){
				final String[] items =new String[3] ;
				items[0] = "重新启用服务";
				items[1] = "停用卡盒服务";
				items[2] = "取消服务操作";
				new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT).setTitle("卡盒服务异常建议重新启用").setCancelable(false).setItems(items,
				        new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int item) {
				            	switch (item) {
								case 0:
									MyApplication.click=false;
									//重新启用服务
									myRegionActivity.restartSoftService();
									myRegionActivity.showLoading();
									break;
								case 1:
									//取消服务
									MyApplication.click=false;
									// Stops the box service by calling useSim with 1 as its last
									// argument.
									myRegionActivity.useSim(boxid, sim, 1);
									break;
								case 2:
									//取消服务操作
									MyApplication.click=false;
									break;

								default:
									break;
								}
				                
				            }
				        }).show();	
			}else{
				//imsi获取失败
				MyToastInfo.ShowToast(context, "设备中的IMSI号获取失败，请返回后重试。");
				  MyApplication.click=false; 
			}
		}
		
		}

	
    }

	/**
	 * 是否中断语音服务
	 */
	public void againOrStopVoice(final String imsi, final Button tbn) {
		// Asks whether to stop the running voice service or go on dialing with this IMSI.
		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.dialog_all);
		dialog.getWindow().setBackgroundDrawableResource(
				android.R.color.transparent);
		dialog.show();
		((TextView) dialog.findViewById(R.id.dialog_all_title)).setText("卡盒使用信息提示");
		((TextView) dialog.findViewById(R.id.dialog_all_message))
				.setText("选择以下选项，以继续操作");
		((Button) dialog.findViewById(R.id.dialog_all_cancel)).setText("停止语音服务");
		((Button) dialog.findViewById(R.id.dialog_all_positive)).setText("继续拨号");
		// 停止服务语音
		((Button) dialog.findViewById(R.id.dialog_all_cancel))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						tbn.setSelected(false);
						
						// Removal goes through the iterator so the shared list can be changed
						// during traversal without a ConcurrentModificationException.
						for(Iterator<Sim> it=MyApplication.getInstance().sim_list.iterator();it.hasNext();){
							if(it.next().getImsi().equals(imsi)){
								it.remove();
							}
						}
						// Clears voice on this box's matching cards too, so the next bind shows
						// the voice button unselected.
						for(Sim s:sims){
							if(s.getImsi().equals(imsi)){
								s.setVoice(false);
							}
						}
						// The connected flag is cleared before the phone service is stopped, so
						// later binds skip the sync from sim_list.
						Intent intent = new Intent(context, IMIFIPhoneService.class);
						MyApplication.isConnectService=false;
						context.stopService(intent);
						
						myRegionActivity.showLoadingVoice(10000);						
					}
				});
		// 跳转语音拨号界面
		((Button) dialog.findViewById(R.id.dialog_all_positive))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						Intent intent = new Intent();
						intent.setClass(context, CallPhoneActivity.class);
						//传递imsi
						intent.putExtra("imsi", imsi);
						context.startActivity(intent);
						((Activity) context).overridePendingTransition(
								R.anim.in_from_right, R.anim.out_to_left);
					}
				});
	}
   	}

	   /**
	    * Triggers a rebind of every row, which rebuilds each box's SimAdapter and resyncs card
	    * states from MyApplication.sim_list.
	    */
	   public void update() {
		   notifyDataSetChanged();
	   }
}
