/*
 * Lists the devices known to the gateway at MyApplication's gatewayIp and tcpPort, and adds or
 * removes MACs on a blocked list kept there. Each request opens its own short TCP connection on a
 * RequestExecutor background task, writes one hex-encoded frame, reads one reply frame and closes.
 * Replies travel as Message objects to the main-thread handler, whose code field picks the next
 * step: parse and show a list, or start a follow-up send. update(0) loads connected clients and
 * update(1) loads the blocked list. Blocking or unblocking is read-modify-write: fetch the blocked
 * list, edit it, send it back, then reload through update.
 */
package net.taltania.imifi.fragment.bill;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import net.taltania.imifi.MyApplication;
import net.taltania.imifi.R;
import net.taltania.imifi.adapter.bill.ClientListAdapter;
import net.taltania.imifi.adapter.bill.ClientMacListAdapter;
import net.taltania.imifi.model.CurrentUser;
import net.taltania.imifi.model.CurrentUserMAC;
import net.taltania.imifi.util.ByteUtils;
import net.taltania.imifi.util.JsonUtil;
import net.taltania.imifi.util.RequestExecutor;
import net.taltania.imifi.view.CustomProgressDialog;
import net.taltania.imifi.view.xlistview.XListView;

import org.json.JSONArray;

/************************************************************************
 * This is a "Fragment" of the whole page used for the wifi Client. 
 ************************************************************************/
public class ClientInstanceFragment extends Fragment implements
		XListView.IXListViewListener {

	/************************************************************************
	 * These are the some fields to be used and describe what they suppose to do.
	 ************************************************************************/
	private CustomProgressDialog pdialog = null;    
	/**
	 * The one list view for both modes; the connected-client adapter and the blocked-MAC adapter
	 * are each attached to it the first time they are created.
	 */
	private XListView billListView = null;
	/**
	 * Both adapters are built lazily on the first non-empty data and later reused through
	 * changeData.
	 */
	private ClientListAdapter clientAdapter = null;
	private ClientMacListAdapter macListAdapter = null;
	/**
	 * position keeps the last item passed to update; page is reset to zero by every reload.
	 */
	private int position = 0, page = 0;

	/**
	 * setData appends to this list, so every new fetch clears it first, as update, onRefresh and
	 * onCreateView do.
	 */
	private List<CurrentUser> allUsers = null;
	/**
	 * setDate2 replaces this list's contents in full rather than appending.
	 */
	private List<CurrentUserMAC> allUsersMac = null;
	/**
	 * Checked by the handler, so replies that arrive after the fragment has left its activity are
	 * dropped.
	 */
	private Activity activity = null;
	private LayoutInflater inflater = null;
	/************************************************************************
	 * Below are the some constants that used for Android Handler to distinguish which handle accepted data receive. 
	 ************************************************************************/
	private final int HANDCURRENTUSER = 3214560;
	/**
	 * The four codes must stay distinct, since handleMessage switches on them to choose the reply
	 * path.
	 */
	private final int HANDRECOVERYUSER = 3214561;
	private final int SETFORBIDDENUSER = 3214562;
	private final int RECOVERYUSE = 3214563;

	/**
	 * Builds the fragment with position in its arguments bundle, which Android keeps when it
	 * recreates the fragment.
	 */
	public static ClientInstanceFragment getFragmentInstance(int position) {
		ClientInstanceFragment newFragment = new ClientInstanceFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_bill_layout, container,
				false);
		activity = getActivity();
		LayoutInflater.from(getActivity());
		initview(view);
		// A recreated view starts from an empty list; without the clear, setData's append would
		// repeat rows from the last view.
		page = 0;
		if (allUsers != null)
			allUsers.clear();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		System.out.println("onActivityCreated");
		// Takes the activity reference again once the host activity has finished its own onCreate.
		activity = getActivity();
	}

	private void initview(View view) {
		billListView = (XListView) view
				.findViewById(R.id.imifi_bill_fragment_list_view);
		// Both pull gestures are switched off here; onRefresh and onLoadMore are the listener
		// callbacks for them.
		billListView.setPullLoadEnable(false);
		billListView.setPullRefreshEnable(false);
		billListView.setXListViewListener(this);

	}


	/**
	 * @param comm
	 * Recover communication method for client Handler.
	 */
	private void recoveryUser(final String comm){

		// Writes the fixed header plus comm, the body revovery built (a four-hex-digit length,
		// then the MAC list), then waits for one reply and calls update(1) to reload the blocked
		// list.
		RequestExecutor.doAsync(new Runnable() {     
			@Override
			public void run() {
				Socket mmSocket = null;
				InputStream mmInStream = null;
				OutputStream mmOutStream = null;
				// With no gateway address the task does nothing and no reload follows.
				if (MyApplication.getInstance().gatewayIp != null) {
					try {
						mmSocket = new Socket(
								MyApplication.getInstance().gatewayIp,
								MyApplication.getInstance().tcpPort);
						// A six-second read timeout makes readFrame throw if the gateway stays
						// silent; the empty catch absorbs it, so no reload happens and the user
						// sees no error.
						mmSocket.setSoTimeout(6000);
						mmInStream = mmSocket.getInputStream();
						mmOutStream = mmSocket.getOutputStream();
						if (mmOutStream != null) {
							byte[] buffer = ByteUtils
									.hexStringToBytes("414141411A00" + comm);
							mmOutStream.write(buffer); 
						}
						if (mmInStream != null) {
							boolean isContinue = true;
							// Reads one whole reply frame. The loop ends once it arrives, or the
							// read timeout or a closed connection throws.
							while (isContinue) {
								// The loop body runs once at most, since isContinue is cleared
								// unconditionally at its end.
								Thread.sleep(60);
								byte[] buffer = ByteUtils.readFrame(mmInStream);
								String tcpdata = ByteUtils
										.Bytes2HexString(buffer);
								System.out.println(tcpdata);
								if (tcpdata != null) {
									// This runs on the worker thread; update detects that and
									// reposts itself to the handler's looper.
									update(1);
								}
								isContinue = false;
							} 
						}
					} catch (Exception e) {
					} finally {
						if (mmSocket != null)
							try {
								mmInStream.close();
								mmOutStream.flush();
								mmSocket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
					} 
				}
			}
		});
	}

	/**
	 * @param body
	 * SetForbiddenUsers communication for client Handler.
	 */
	private void sendForbiddenCommand(final String body) {    

		// Same exchange as recoveryUser, but the body comes from setForrbiddenUsers and a reply
		// switches the screen back to connected clients through update(0).
		RequestExecutor.doAsync(new Runnable() {

			@Override
			public void run() {
				Socket mmSocket = null;
				InputStream mmInStream = null;
				OutputStream mmOutStream = null;
				if (MyApplication.getInstance().gatewayIp != null) {
					try {
						mmSocket = new Socket(
								MyApplication.getInstance().gatewayIp,
								MyApplication.getInstance().tcpPort);
						mmSocket.setSoTimeout(6000);
						mmInStream = mmSocket.getInputStream();
						mmOutStream = mmSocket.getOutputStream();
						if (mmOutStream != null) {
							byte[] buffer = ByteUtils
									.hexStringToBytes("414141411A00" + body);
							mmOutStream.write(buffer);
						}
						if (mmInStream != null) {
							boolean isContinue = true;
							while (isContinue) {
								Thread.sleep(60);
								byte[] buffer = ByteUtils.readFrame(mmInStream);
								String tcpdata = ByteUtils.Bytes2HexString(buffer);
								System.out.println(tcpdata);
								if (tcpdata != null) {
									update(0);
								}
								isContinue = false;
							}
						}
					} catch (Exception e) {

					} finally {
						if (mmSocket != null) {
							try {
								mmInStream.close();
								mmOutStream.flush();
								mmSocket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
	}

	/**
	 * GetForbiddenUserList communication for client Handler.
	 */
	private void getForbiddenUserList() {

		// Sends a fixed request with no body and forwards the reply, still as a hex string, to the
		// handler under HANDRECOVERYUSER for parsing on the main thread.
		RequestExecutor.doAsync(new Runnable() {

			@Override
			public void run() {
				Socket mmSocket = null;
				InputStream mmInStream = null;
				OutputStream mmOutStream = null;
				if (MyApplication.getInstance().gatewayIp != null) {
					try {
						mmSocket = new Socket(
								MyApplication.getInstance().gatewayIp,
								MyApplication.getInstance().tcpPort);
						mmSocket.setSoTimeout(6000);
						mmInStream = mmSocket.getInputStream();
						mmOutStream = mmSocket.getOutputStream();
						if (mmOutStream != null) { 
							byte[] buffer = ByteUtils
									.hexStringToBytes("4141414119000000");
							mmOutStream.write(buffer);
						}
						if (mmInStream != null) {
							boolean isContinue = true;
							while (isContinue) {
								Thread.sleep(60);
								byte[] buffer = ByteUtils.readFrame(mmInStream);
								String tcpdata = ByteUtils
										.Bytes2HexString(buffer);
								// Parsing is left to the handler because resvoeForbiddenUsers ends
								// in setDate2, which touches views.
								Message message = new Message();
								message.what = HANDRECOVERYUSER;
								message.obj = tcpdata;
								handler.sendMessage(message);
								isContinue = false;
							}
						}
					} catch (Exception e) {

					} finally {
						if (mmSocket != null)
							try {
								mmInStream.close();
								mmOutStream.flush();
								mmSocket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
					}
				}
			}
		});
	}

	/**
	 * Getuser list communication for client Handler.
	 */
	private void getUserList() {  

		// Sends another fixed request and passes the raw hex reply under HANDCURRENTUSER to
		// resolveWifi.
		RequestExecutor.doAsync(new Runnable() {

			@Override
			public void run() {
				Socket mmSocket = null;
				InputStream mmInStream = null;
				OutputStream mmOutStream = null;
				if (MyApplication.getInstance().gatewayIp != null) {
					try {
						mmSocket = new Socket(
								MyApplication.getInstance().gatewayIp,
								MyApplication.getInstance().tcpPort);
						mmSocket.setSoTimeout(6000);
						mmInStream = mmSocket.getInputStream();
						mmOutStream = mmSocket.getOutputStream();
						if (mmOutStream != null) {
							byte[] buffer = ByteUtils
									.hexStringToBytes("4141414106000000");
							mmOutStream.write(buffer);
						}
						if (mmInStream != null) {
							boolean isContinue = true;
							while (isContinue) {
								Thread.sleep(60);
								byte[] buffer = ByteUtils.readFrame(mmInStream);
								String tcpdata = ByteUtils
										.Bytes2HexString(buffer);
								Message message = new Message();
								message.what = HANDCURRENTUSER;
								message.obj = tcpdata;
								handler.sendMessage(message);
								isContinue = false;
							}
						}
					} catch (Exception e) {

					} finally {
						if (mmSocket != null) {
							try {
								mmInStream.close();
								mmOutStream.flush();
								mmSocket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
	}

	/**
	 * @param mac
	 * Recover communication for client Handler.
	 */
	public void revovery(final String mac) { 

		// Reads the current blocked list with the same request getForbiddenUserList uses, drops
		// each entry equal to mac, and hands the rebuilt body to the handler; recoveryUser then
		// writes it in a second connection.
		RequestExecutor.doAsync(new Runnable() {

			@Override
			public void run() {
				Socket mmSocket = null;
				InputStream mmInStream = null;
				OutputStream mmOutStream = null;
				if (MyApplication.getInstance().gatewayIp != null) {
					try {
						mmSocket = new Socket(
								MyApplication.getInstance().gatewayIp,
								MyApplication.getInstance().tcpPort);
						mmSocket.setSoTimeout(6000);
						mmInStream = mmSocket.getInputStream();
						mmOutStream = mmSocket.getOutputStream();
						if (mmOutStream != null) {
							byte[] buffer = ByteUtils
									.hexStringToBytes("4141414119000000");
							mmOutStream.write(buffer);
						}
						if (mmInStream != null) { 
							boolean isContinue = true;
							while (isContinue) {
								Thread.sleep(60);
								byte[] buffer = ByteUtils.readFrame(mmInStream);
								String tcpdata = ByteUtils.Bytes2HexString(buffer);
								// Skips the first 16 hex digits (the 8-byte header) and turns the
								// rest back into text: entries separated by ";".
								String macStr = ByteUtils.toStringHex1(tcpdata.substring(16, tcpdata.length()));
								
								String comm = "";
								// Example: "A;B;C" with mac "B" gives ss "A;C;", trimmed to "A;C",
								// and length (3-2)*18+17 = 35, that is 17+1+17; the formula counts
								// 17-character entries with one removed.
								if (macStr.contains(";")) {
									String[] macs = macStr.split(";");
									String ss = "";
									for (String s : macs) {
										if (!s.equals(mac)) {
											ss = ss + s + ";";
										}
									}
									// length of the remaining MACs joined by ";"
									comm = ByteUtils.intToHexString((macs.length - 2) * 18 + 17, 2) +
											ByteUtils.toHexString(ss.substring(0, ss.length() - 1));
								} else {
									// A list with no ";" becomes "0000", a zero length with no
									// payload, so the list sent back is empty; mac is not compared
									// in this branch.
									comm = "0000";
								}
								Message message = new Message();
								message.what = RECOVERYUSE;
								message.obj = comm;
								handler.sendMessage(message);
								isContinue = false;
							}
						}
					} catch (Exception e) {
					} finally {
						if (mmSocket != null)
							try {
								mmInStream.close();
								mmOutStream.flush();
								mmSocket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
					} 
				}
			}
		});
	}

	/**
	 * @param mac
	 * SetForrbiddenUsers communication for client Handler.
	 */
	public void setForrbiddenUsers(final String mac) {
		// Reads the current blocked list, appends mac, and hands the new body to the handler,
		// whose SETFORBIDDENUSER case sends it through sendForbiddenCommand.
		RequestExecutor.doAsync(new Runnable() {

			@Override
			public void run() {
				Socket mmSocket = null;
				InputStream mmInStream = null;
				OutputStream mmOutStream = null;
				if (MyApplication.getInstance().gatewayIp != null) {
					try {
						mmSocket = new Socket(
								MyApplication.getInstance().gatewayIp,
								MyApplication.getInstance().tcpPort);
						mmSocket.setSoTimeout(6000);
						mmInStream = mmSocket.getInputStream();
						mmOutStream = mmSocket.getOutputStream();
						if (mmOutStream != null) {
							byte[] buffer = ByteUtils
									.hexStringToBytes("4141414119000000");
							mmOutStream.write(buffer);
						}
						if (mmInStream != null) {
							boolean isContinue = true;
							while (isContinue) {
								Thread.sleep(60);
								byte[] buffer = ByteUtils.readFrame(mmInStream);
								String tcpdata = ByteUtils.Bytes2HexString(buffer);
								String comm = "";
								// More than 16 hex digits means the reply carries list data after
								// the 8-byte header.
								if (tcpdata.length() > 16) {
									// date keeps the existing list bytes as hex, and count is hex
									// digits 12 to 16 of the reply, the header's length field.
									String date = tcpdata.substring(8 + 8,
											tcpdata.length());
									String count = tcpdata.substring(12, 16);
									String mmac = ByteUtils
											.toHexString(";" + mac);
									// New length is the old one plus 18, one ";" and a
									// 17-character entry; for example a count of 0011 (17) becomes
									// 35.
									String ss = ByteUtils
											.intToHexString((int) ByteUtils
													.HexStringtoInteger(count) + 18,2);
									comm = ss + date + mmac;
								} else {
									// With an empty list the body is the length 17 followed by mac
									// alone, with no leading separator.
									comm = ByteUtils.intToHexString(17, 2)
											+ ByteUtils.toHexString(mac);
								}
								Message message = new Message();
								message.what = SETFORBIDDENUSER;
								message.obj = comm;
								handler.sendMessage(message);
								isContinue = false;
							}
						}
					} catch (Exception e) {
					} finally {
						if (mmSocket != null)
							try {
								mmInStream.close();
								mmOutStream.flush();
								mmSocket.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
					}
				}

			}
		});
	}

	/**
	 * @param info
	 * Resvoe the forbidden user list and show it on the UI.
	 */
	private void resvoeForbiddenUsers(String info) {
		// A decoded reply of eight characters or fewer yields an empty list, which still reaches
		// setDate2 and blanks an existing adapter.
		List<CurrentUserMAC> list = new ArrayList<CurrentUserMAC>();
		list.clear();
		String personJosn = ByteUtils.decode(info);
		if (personJosn.length() > 8) {
			String macs = personJosn.substring(8);
			// Without a ";" the whole text after the first eight characters counts as one entry.
			if(macs.contains(";")){
				String[] ss = macs.split(";");
				for(String s:ss){
					CurrentUserMAC mac = new CurrentUserMAC();
					mac.setMAC(s);
					list.add(mac);  
				}
			}else {
				CurrentUserMAC mac = new CurrentUserMAC();
				mac.setMAC(macs);
				list.add(mac); 
			}
		}
		setDate2(list);
	}

	/**
	 * Built with the no-argument constructor, the handler binds to the looper of the thread that
	 * creates the fragment, normally the main thread, so handleMessage may touch views.
	 */
	private Handler handler = new Handler() { 

		@Override
		public void handleMessage(Message msg) {
			// Replies that arrive after the fragment's activity is gone or finishing are ignored.
			if (activity == null || activity.isFinishing()) {
				return;
			}
			switch (msg.what) {
			case HANDCURRENTUSER:
				String info = (String) msg.obj;
				resolveWifi(info);
				break;
			case HANDRECOVERYUSER: // use to recover.  
				String info1 = (String) msg.obj;
				resvoeForbiddenUsers(info1);
				break;
			// These two cases start a second network task with the body the first task built.
			case SETFORBIDDENUSER: 
				String	body = (String) msg.obj;
				sendForbiddenCommand(body);
				break;
			case RECOVERYUSE:
				String comm = (String) msg.obj;
				recoveryUser(comm);
				break;
			default:
				break;
			} 
		}
	};

	/**
	 * @param tcpdata
	 * Resolve the Valid list data from the Wifi gateway server.
	 */
	protected void resolveWifi(String tcpdata) {
		// Keeps only those entries of the DHCPClientList array whose MAC also appears in the
		// WIFIClientList array, and shows them.
		String personJosn = ByteUtils.decode(tcpdata);

		if (personJosn != null) {
			try { 
				// A missing key makes indexOf return -1, so substring throws; the catch prints it
				// and the screen keeps its old rows.
				String clientContent = personJosn.substring(
						personJosn.indexOf("DHCPClientList"),
						personJosn.length());
				// Cuts at the first "]", so each array must hold no nested brackets.
				String client = clientContent.substring(
						clientContent.indexOf("["),
						clientContent.indexOf("]") + 1);

				String personContent = personJosn.substring(
						personJosn.indexOf("WIFIClientList"),
						personJosn.length());
				personContent = personContent.substring(
						personContent.indexOf("["),
						personContent.indexOf("]") + 1);
				List<CurrentUser> list = JsonUtil.createJsonToListBean(client,
						CurrentUser.class);

				JSONArray jsonArray = new JSONArray(personContent);
				List<CurrentUser> list2 = new ArrayList<CurrentUser>();
				// A client whose MAC matches two WIFI entries is added twice; one with no match is
				// left out.
				for (int i = 0; i < list.size(); i++) {
					for (int j = 0; j < jsonArray.length(); j++) { 
						System.out.println(list.get(i).getMAC()+":"+jsonArray.getJSONObject(j).getString("MAC"));
						if (list.get(i).getMAC().equals(jsonArray.getJSONObject(j).getString("MAC"))) {
							list2.add(list.get(i));
						}
					}
				}
				System.out.println(list2.toString());
				setData(list2);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Replaces the shown blocked-MAC rows with list; nothing happens once the fragment is
	 * detached.
	 */
	protected void setDate2(List<CurrentUserMAC> list) {

		System.out.println();
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}  
		if (allUsersMac == null) {
			allUsersMac = new ArrayList<CurrentUserMAC>();
		}
		allUsersMac.clear();
		allUsersMac.addAll(list);
		billListView.setVisibility(View.VISIBLE);
		// An empty list creates no adapter; an existing one gets the list whatever its size.
		if (macListAdapter != null) {
			macListAdapter.changeData(allUsersMac);
		} else if (allUsersMac.size() > 0) {
			macListAdapter = new ClientMacListAdapter(this,
					getActivity(), allUsersMac);
			billListView.setAdapter(macListAdapter);
		}
		onLoad();
	}

	protected void setData(List<CurrentUser> users) {
		System.out.println();
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		if (allUsers == null) {
			allUsers = new ArrayList<CurrentUser>();
		}
		// Appends rather than replaces, so a reply that arrives without a prior clear adds its
		// rows to the old ones.
		allUsers.addAll(users);
		System.out.println("setdata");
		billListView.setVisibility(View.VISIBLE);
		// No adapter is made for an empty first result; later calls pass the same allUsers list to
		// changeData.
		if (clientAdapter != null) {
			clientAdapter.changeData(allUsers);
		} else if (allUsers.size() > 0) {
			clientAdapter = new ClientListAdapter(this,
					getActivity(), allUsers);
			billListView.setAdapter(clientAdapter);
		}
		onLoad();
	}

	// onRefresh
	@Override
	public void onRefresh() {
		// Starts a fresh connected-client fetch from an empty list.
		page = 0;
		if (allUsers != null)
			allUsers.clear();
		getUserList();
	}

	private boolean isLast = false;

	// onLoadMore
	@Override
	public void onLoadMore() {
		// isLast starts false, so this fetches again; otherwise it only ends the loading
		// indicator.
		if (!isLast) {
			getUserList(); 
		} else
			onLoad();
	}

	// 停止刷新, 记录时间
	private void onLoad() {
		// Runs after each list update to end the load-more indicator and set the refresh-time
		// label.
		System.out.println("onload");
		billListView.stopLoadMore();
		billListView.setRefreshTime("刚刚");
	}

	public void update(int item) {
		// Network tasks call update from worker threads; reposting keeps the list reset and the
		// next request on the handler's thread.
		if (Looper.myLooper() != handler.getLooper()) {
			final int postedItem = item;
			handler.post(new Runnable() {
				@Override
				public void run() {
					update(postedItem);
				}
			});
			return;
		}
		position = item;
		page = 0;

		// Cleared in both modes so the next setData append starts empty.
		if (allUsers != null)
		{
			allUsers.clear();
		}
		System.out.println("item-->"+item);

		// Values other than 0 and 1 only reset state and fetch nothing.
		if (item==0){
			getUserList();
		}else if(item ==1) {
			getForbiddenUserList();  
		} 
	}

}
