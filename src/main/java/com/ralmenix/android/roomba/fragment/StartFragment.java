/*
 * Shows the user's bound robots from the shared Global.mRobotList, lets the user open an online
 * robot, and unbinds selected robots through an HTTP servlet. onStart and pull-to-refresh start
 * one AsyncSearchRoombaState per robot. Each task probes its robot over TCP and, on a side thread,
 * broadcasts a UDP query for the robot's LAN IP. RoombaNum counts the unfinished tasks, and the
 * last one to finish redraws the list. During a delete, selectNum counts pending unbind replies,
 * and the last reply closes the progress dialog. Observer notifications carrying a RobotInfoBean
 * rebuild the list on the UI thread.
 */
package com.ralmenix.android.roomba.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ralmenix.android.Util.AsyncHttpClients;
import com.ralmenix.android.Util.GsonUtil;
import com.ralmenix.android.Util.MD5Util;
import com.ralmenix.android.Util.SharedPreferenceUtils;
import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.Util.WeekTimeCalu;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.esptouch.upd.UDPSocketClient;
import com.ralmenix.android.esptouch.util.EspNetUtil;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.StartActivity;
import com.ralmenix.android.roomba.adapter.RoombaAdapter;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.ralmenix.android.roomba.entity.UbandResult;
import com.ralmenix.android.roomba.entity.Unbind;
import com.ralmenix.android.roomba.receive.DeviceOnlineNotify;
import com.ralmenix.android.roomba.receive.DeviceStatusNotifyReq;
import com.ralmenix.android.roomba.widget.LoginProgressDialog;
import com.ralmenix.android.roomba.widget.XListView;
import com.jokoin.client.protocol.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class StartFragment extends baseFragment implements View.OnClickListener,
		Observer {
	private static final String TAG = "StartFragment";
	/**
	 * Unbind servlet address, built from SmartHomeApplication.IP when the fragment object is
	 * created.
	 */
	public String URL = SmartHomeApplication.IP
			+ "/uom/servlet/UnBindSerialServlet";

	/**
	 * The adapter shows this list; refreshes clear and refill it from Global.mRobotList instead of
	 * replacing the reference, so the adapter keeps the same list object.
	 */
	public List<RobotInfoBean> mDevices = new ArrayList<RobotInfoBean>();
	public RoombaAdapter adapter = null;
	public LoginProgressDialog mProgDialog = null;
	/**
	 * Unbind replies still outstanding during a delete: set to the adapter's data count before the
	 * requests go out, decremented by each callback, and at 0 the dialog closes and the list is
	 * rebuilt.
	 */
	public int selectNum = 0;
	/**
	 * Status-task counter: 0 means idle and lets pull-to-refresh start a round, a positive value
	 * is the number of unfinished tasks, and -1 marks a finished round whose final redraw is still
	 * pending.
	 */
	public int RoombaNum = 0;
	
	private Context mContext;
	private XListView listView;

	private ImageButton image_add;
	private ImageButton image_del;
	private Button btn_delete;
	private Button btn_cancel;
	private Button btn_select;
	private LinearLayout ll_no_roomba;
	private LinearLayout ll_operate;
	private LinearLayout ll_add_delete;
	private ImageButton image_bigger_add;
	private Handler mHandler;	
	/**
	 * True while a delete is running; the dialog's dismiss listener clears it, so the 20-second
	 * timeout runnable only acts if the dialog is still open.
	 */
	private volatile boolean mIstimeout = false;

	@Override
	public void onClick(View v) {
		// The add buttons cast mContext to StartActivity, so this fragment must be hosted by that
		// activity.
		int id = v.getId();
		switch (id) {
		case R.id.btn_add:
		case R.id.btn_bigger_add:
			((StartActivity) mContext).addRoomba();
			break;
		case R.id.btn_show_delete:
			showSelect();
			break;
		case R.id.btn_delete:
			deleteDevices();
			break;
		case R.id.btn_select:
			selectDeleteDevices();
			break;
		case R.id.btn_cancel:
			// Cancel resets the toggle label to "select all", so the next selection mode starts
			// unselected.
			btn_select.setText(getResources().getText(R.string.select_all));
			hideSelect();
			break;
		default:
			break;

		}
	}

	// 全选
	private void selectDeleteDevices() {
		// The toggle state is read from the button label: if it equals select_all, every row is
		// selected and the label becomes select_no; any other label clears the selection and
		// restores select_all.
		String title = btn_select.getText().toString().trim();
		String select_all = getResources().getText(R.string.select_all)
				.toString().trim();
		String select_no = getResources().getText(R.string.select_no)
				.toString().trim();
		if (title.equals(select_all)) {
			btn_select.setText(select_no);
			adapter.selectAll();
		} else {
			btn_select.setText(select_all);			
			adapter.clearSelect();
		}	
	}

	// 删除设备
	private void deleteDevices() {
		// Without an active network nothing is sent and a hint is shown.
		boolean isNetState = checkNetState();
		if (isNetState) {
			List<RobotInfoBean> datas = adapter.getDatas();
			selectNum = datas.size();
			if (selectNum > 0) {
				mProgDialog.show();
				// The flag is raised before the timeout is posted, so a dismiss that happens first
				// (completion or user cancel, the dialog is cancelable) disarms the runnable.
				mIstimeout = true;
				// After 20000 ms a still-open dialog is closed with a timeout toast; the unbind
				// requests already sent are not cancelled and can still arrive later.
				mHandler.postDelayed( new Runnable() {
					public void run() {
						if (mIstimeout) {
							mProgDialog.dismiss();
							Toast.makeText(mContext, 
									StringUtils.getString(R.string.delect_outtime),
									Toast.LENGTH_SHORT).show();												
						}
					}					
				}, 20000);
				// Only rows whose selection flag is set get an unbind request.
				for (RobotInfoBean robotInfoBean : datas) {
					if (robotInfoBean.isSelect()) {
						unband(robotInfoBean);
					}
				}
			} else {
				Toast.makeText(mContext,
						StringUtils.getString(R.string.select_device),
						Toast.LENGTH_SHORT).show();

			}
		} else {
			Toast.makeText(mContext,  //需要网络才能操作
					StringUtils.getString(R.string.newt_connect_fail_hint),
					Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	public View setContentView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_start, container,
				false);
	}

	@Override
	public void initView(View view, Bundle savedInstanceState) {	
		// With no logged-in account the process is killed before any view or observer is set up.
		if(SmartHomeApplication.loginUserInfo.getAccount() == null) {
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(1);
		}
		mContext = this.getActivity();
		
		// Both notifier singletons keep this fragment as an observer until onDestroy removes it.
		DeviceStatusNotifyReq.getInstance(mContext).addObserver(this);
		DeviceOnlineNotify.getIntance().addObserver(this);
		
		image_add = (ImageButton) view.findViewById(R.id.btn_add);
		image_del = (ImageButton) view.findViewById(R.id.btn_show_delete);
		btn_cancel = (Button) view.findViewById(R.id.btn_cancel);
		btn_delete = (Button) view.findViewById(R.id.btn_delete);
		btn_select = (Button) view.findViewById(R.id.btn_select);
		ll_no_roomba = (LinearLayout) view.findViewById(R.id.ll_no_roomba);
		ll_operate = (LinearLayout) view.findViewById(R.id.ll_operate);
		ll_add_delete = (LinearLayout) view.findViewById(R.id.ll_add_delete);
		image_bigger_add = (ImageButton) view
				.findViewById(R.id.btn_bigger_add);
		listView = (XListView) view.findViewById(R.id.listview_roomba);
		ll_no_roomba.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		btn_delete.setOnClickListener(this);
		btn_select.setOnClickListener(this);
		image_add.setOnClickListener(this);
		image_del.setOnClickListener(this);
		image_bigger_add.setOnClickListener(this);

		// Load-more is disabled; only pull-to-refresh drives the list header.
		listView.setPullLoadEnable(false);
		final String progress_hint = mContext.getResources().getString(
				R.string.delete_progress_hint);
		mProgDialog = new LoginProgressDialog(mContext, progress_hint);
		mProgDialog.setIndeterminate(false);
		mProgDialog.setCancelable(true);
		mProgDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface arg0) {
				mIstimeout = false;				
			}
			
		});

		adapter = new RoombaAdapter(mContext, mDevices);
		mHandler = new Handler();
		listView.setAdapter(adapter);
		adapter.setOnClickItemlistent(new RoombaAdapter.OnClickItemlistent() {
			public void onClickItemlistent(final int position) {
                // Taps are ignored while the global robot list is empty.
                if (Global.mRobotList.size() ==0 ) {
                    return;
                }
				// In selection mode a tap only flips that robot's selection flag and redraws.
				if (adapter.getIsShowSelect()) {
					mDevices.get(position).setSelect(
							!mDevices.get(position).isSelect());
					adapter.notifyDataSetChanged();
				} else {
					// Only online state "1" lets a robot be opened; a blank area shows a
					// state-lost hint instead, and any other state shows an offline toast.
					if (mDevices.get(position).getOnlineState().equals("1")) {
                        String serial ="";
                        if(StringUtils.isBlank(mDevices.get(position).getArea())){
                            String lost_hint = mContext.getResources().getString(
                                    R.string.get_state_lost_hint);
                            Toast.makeText(mContext, lost_hint, Toast.LENGTH_SHORT).show();
                        }else{
                        	// The time-calibration command is sent first, and the switch to the
                        	// robot's screen is posted 100 ms later with the tapped position.
                        	hideSelect();
                            serial = mDevices.get(position).getId();
                            //发送校准时间的命令
                            sendAdjustTimeCmd(serial);
                            // 启动新的activity
                            mHandler.postDelayed(new Runnable() {
                                public void run() {
                                    ((StartActivity) mContext).intentMainActivity(position);
                                }
                            },100);
                        }
                    } else {
                    	Toast.makeText(mContext,
    							StringUtils.getString(R.string.online),
    							Toast.LENGTH_SHORT).show();
                    }
                }
			}
		});

		listView.setXListViewListener(new XListView.IXListViewListener() {

			@Override
			public void onRefresh() {
                hideSelect();
                // A new round starts only when none is running; otherwise the header stays
                // refreshing until the running round's last task calls stopRefresh.
                if(RoombaNum == 0){
                    RoombaNum = Global.mRobotList.size();
                    // Shows the time refreshStatus stored under "date", or a default string before
                    // the first completed round.
                    listView.setRefreshTime(SharedPreferenceUtils.getPrefString(mContext,
                            "date", StringUtils.getString(R.string.xlistview_header_time)));
                    for (RobotInfoBean robotInfoBean : Global.mRobotList) {
                        new AsyncSearchRoombaState().execute(robotInfoBean);
                    }
                }
			}

			@Override
			public void onLoadMore() {
			}

		});

	}

	// 初始化数据
	@Override
	public void initData() {
		// Rebuilds the shown list and switches between the empty-state layout and the list with
		// its add/delete bar.
		mDevices.clear();
		mDevices.addAll(Global.mRobotList);
		adapter.setDatas(mDevices);		

		if (mDevices.size() != 0) {
			ll_no_roomba.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			ll_add_delete.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.GONE);
			ll_add_delete.setVisibility(View.GONE);
			ll_no_roomba.setVisibility(View.VISIBLE);
		}
	}

	// 显示选择框
	private void showSelect() {
		// Selection mode swaps the add/delete bar for the operate bar and turns on the adapter's
		// selection display; hideSelect reverses both.
		ll_add_delete.setVisibility(View.GONE);
		ll_operate.setVisibility(View.VISIBLE);
		adapter.setSelect(true);
	}

	// 隐藏选择框
	private void hideSelect() {
		ll_add_delete.setVisibility(View.VISIBLE);
		ll_operate.setVisibility(View.GONE);
		adapter.setSelect(false);		
	}

	@Override
	public void update(Observable observable, final Object data) { //只是更新UI	
			
		if( (data instanceof RobotInfoBean) && getActivity()!=null) {
			getActivity().runOnUiThread( new Runnable() {
	             @Override
	             public void run() {
	            	 // hideSelect sets ll_operate to GONE, so the check that follows passes and
	            	 // the list is always rebuilt; a selection in progress is left.
	            	 hideSelect();
	            	 if (ll_operate.getVisibility() == View.GONE) {
	            		 mDevices.clear();
	            		 mDevices.addAll(Global.mRobotList);
	            		 if (mDevices.size() != 0) {
	            			 ll_no_roomba.setVisibility(View.GONE);
	            			 listView.setVisibility(View.VISIBLE);
	            			 ll_add_delete.setVisibility(View.VISIBLE);
	            		 } else {
	            			 listView.setVisibility(View.GONE);
	            			 ll_add_delete.setVisibility(View.GONE);
	            			 ll_no_roomba.setVisibility(View.VISIBLE);
	            		 }
		            		 
	            		 adapter.setDatas(mDevices);
	            	 }
	             }
			});
		}	
	}

	/**
	 * Sends the account, the robot serial and an MD5 of (MD5 of password + account) to the unbind
	 * servlet; the callbacks share selectNum with the other calls of one delete batch.
	 */
	public void unband(final RobotInfoBean robotInfoBean) {
		Unbind unbind = new Unbind();
		String account = SmartHomeApplication.loginUserInfo.getAccount();
		String password = SmartHomeApplication.loginUserInfo.getPassword();
		unbind.account = account;
		unbind.serial = robotInfoBean.getId();
		unbind.response = MD5Util.MD5(MD5Util.MD5(password) + account);
		Log.d("vivid", "序列号：" + unbind.serial);
		AsyncHttpClients.getHttp(mContext, unbind, URL,
				new AsyncHttpClients.ResponseHandler() {

					@Override
					public void onSuccess(int statusCode, JSONObject content) {
						// Each reply decrements first, so only the last reply of the batch sees 0.
						selectNum--;
						UbandResult reslut = GsonUtil
								.fromJson(content.toString(),
										UbandResult.class);
						Log.d("vivid",
								"解绑结果==" + reslut.status.result + "\r:原因："
										+ reslut.status.reason);
						try {
							// Result "0" or "043" counts as success and removes the robot locally;
							// any other result, or an exception such as a missing status, takes
							// the failure path.
							if (reslut.status.result.trim().equals("0") ||reslut.status.result.trim().equals("043")) {
								delectDevice(robotInfoBean.getId());
							} else {
								// Only the last reply closes the dialog and reloads the list from
								// the global list; earlier failures just leave selection mode and
								// toast.
								if (selectNum == 0) {
									mProgDialog.dismiss();
									mDevices.clear();
									mDevices.addAll(Global.mRobotList);
									adapter.setDatas(mDevices);
								}
								hideSelect();
								String fail = mContext.getResources()
										.getString(R.string.unband_fail_hint);
								Toast.makeText(mContext, fail,
										Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							if (selectNum == 0) {
								mProgDialog.dismiss();
								mDevices.clear();
								mDevices.addAll(Global.mRobotList);
								adapter.setDatas(mDevices);
							}
							hideSelect();
							String fail = mContext.getResources().getString(
									R.string.unband_fail_hint);
							Toast.makeText(mContext, fail, Toast.LENGTH_SHORT)
									.show();
						}
					}

					@Override
					public void onFailure(int statusCode, String content) {
						selectNum--;
						if (selectNum == 0) {
							mProgDialog.dismiss();
							mDevices.clear();
							mDevices.addAll(Global.mRobotList);
							adapter.setDatas(mDevices);
						}
						hideSelect();
						String fail = mContext.getResources().getString(
								R.string.delete_fail_hint);
						Toast.makeText(mContext, fail, Toast.LENGTH_SHORT)
								.show();
					}
				});
	}

	// 删除成功
	public void delectDevice(String serial) {
		// Finds the last index whose trimmed id equals the serial; with no match nothing is
		// removed, and the list is redrawn only once selectNum is 0.
		int positon = -1;
		for (int i = 0; i < Global.mRobotList.size(); i++) {
			if (Global.mRobotList.get(i).getId().trim().equals(serial)) {
				positon = i;
			}
		}
		if (positon != -1) {
			Global.mRobotList.remove(positon);
		}

		if (selectNum == 0) {
			mProgDialog.dismiss();
			mDevices.clear();
			mDevices.addAll(Global.mRobotList);
			adapter.setDatas(mDevices);
			hideSelect();
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		initData();
		ll_operate.setVisibility(View.GONE);
		adapter.setSelect(false);
        if(Global.mRobotList != null && Global.mRobotList.size() > 0){
            RoombaNum = Global.mRobotList.size();
            for (RobotInfoBean robotInfoBean : Global.mRobotList) {
                new AsyncSearchRoombaState().execute(robotInfoBean);//刷新在线设备
            }
        }
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	 /**
     * 发送校准时间的命令
     */
    public void sendAdjustTimeCmd(String serial) {
        // Builds the calibration command with WeekTimeCalu after initWeekActive and sends it
        // through TcpClient without waiting for a reply.
        WeekTimeCalu weekTimeCalu = new WeekTimeCalu();
        weekTimeCalu.initWeekActive();
        String order =  weekTimeCalu.getAdjustTimeCmd();
        TcpClient.sendAsyncMommand(serial, order);
    }
    
	// 刷新状态
	public void refreshStatus() {
		// Besides redrawing, stores the current time as "yyyy-MM-dd HH:mm:ss" under "date"; the
		// pull-to-refresh header shows it next time.
		mDevices.clear();
		mDevices.addAll(Global.mRobotList);
		if (mDevices.size() != 0) {
			ll_no_roomba.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			ll_add_delete.setVisibility(View.VISIBLE);
		} else {
			listView.setVisibility(View.GONE);
			ll_add_delete.setVisibility(View.GONE);
			ll_no_roomba.setVisibility(View.VISIBLE);
		}
		adapter.setDatas(mDevices);
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String date = df.format(new Date());
		SharedPreferenceUtils.setPrefString(mContext, "date", date);
	}

	/**
	 * 查询设备在线状态，并获取设备的局域网IP
	 */
	public class AsyncSearchRoombaState extends
			AsyncTask<RobotInfoBean, Void, Message> {
		/**
		 * Serial of the queried robot, kept so onPostExecute can find the matching entry in the
		 * global list.
		 */
		private String serial = "";
		private RobotInfoBean robotInfoBean =null ;
		
		private ExecutorService newSingleThreadExecutor = null;		
		@Override
		protected Message doInBackground(RobotInfoBean... params) {
			Message message = null ;
			this.robotInfoBean = params[0];
			serial = robotInfoBean.getId();
            if(robotInfoBean != null && robotInfoBean.getId() != null){
            	if( newSingleThreadExecutor != null) {
            		newSingleThreadExecutor.shutdownNow();
            		newSingleThreadExecutor = null;
            	}
				newSingleThreadExecutor = Executors.newSingleThreadExecutor();
				newSingleThreadExecutor.execute(new Runnable() {
					
					@Override
					public void run() {		
						
						// The first character of the local address's string form is dropped, and
						// the result is stored globally before being used as the base for the
						// broadcast address.
						String localIp = String.valueOf( EspNetUtil.getLocalInetAddress(mContext));
						SmartHomeApplication.localIp = localIp = localIp.substring(1,localIp.length());
						robotInfoBean.setLanIP(
								searchLanIP(robotInfoBean,
										SmartHomeApplication.loginUserInfo.getAccount(),
										SmartHomeApplication.loginUserInfo.getPassword(),
										localIp, 12003, 10684,
										mContext) );					
					}
				});
            	// The TCP reply alone decides online state; the UDP search may still be running
            	// when this task finishes.
            	message = TcpClient.sendMommand(robotInfoBean, "AA55A55A17FDE10900000100");
            }
			return message;
		}
		
		@Override
		protected void onPostExecute(Message result) {
			// Runs on the UI thread: the robot with this serial becomes "1" when the reply
			// contains "ErrorCode=0", and "2" when there is no reply or it lacks that text.
			if(RoombaNum > 0) {
                for (RobotInfoBean tempRobotInfoBean : Global.mRobotList) {
                    if(tempRobotInfoBean.getId().equals(serial)){
                        if(result == null){ //不在线
                            tempRobotInfoBean.setOnlineState("2");
                        } else{
                            if(result.toString().contains("ErrorCode=0")) { //在线
                                tempRobotInfoBean.setOnlineState("1");
                            } else{ //不在线
                                tempRobotInfoBean.setOnlineState("2");
                            }
                        }
                        break;
                    }
                }
                RoombaNum --;
            }

            // Example with 3 robots: RoombaNum falls 3, 2, 1, 0, is set to -1 to keep new rounds
            // out, and with four or fewer robots the redraw comes 1500 ms later, after which it
            // returns to 0.
            if(RoombaNum == 0){
                RoombaNum = -1;
                if(Global.mRobotList.size() <=4 ) {
                    mHandler.postDelayed(new Runnable() {
                                             public void run() {
                                                 refreshStatus();
                                                 listView.stopRefresh();
                                                 RoombaNum = 0;
                                             }
                                         },1500);
                }else {
                    refreshStatus();
                    listView.stopRefresh();
                    RoombaNum = 0;
                }
			}
		}		
	}
	@Override
	public void onDestroy() {
		// Unregisters from both notifiers, balancing initView.
		DeviceStatusNotifyReq.getInstance(mContext).deleteObserver(this);
		DeviceOnlineNotify.getIntance().deleteObserver(this);
		super.onDestroy();
	}	
	/**
	 *  判断网络是否连接
	 */
	private boolean checkNetState() {
		// True only when an active network exists and reports itself available.
		boolean netstate = false;
		ConnectivityManager manager = (ConnectivityManager)mContext.getSystemService(
							Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if(info != null && info.isAvailable()) {
			netstate = true;
		}
		return netstate;
	}	
	
	 /**
	  * Runs only with Wi-Fi enabled, otherwise returns "". It sends "id:<account> <pwd> <TcpPort>"
	  * up to five times until a reply contains the robot id, then keeps the reply text from two
	  * characters after its first "/". A null reply on the last try makes the result null.
	  */
	 public String searchLanIP(RobotInfoBean robotInfoBean, String account, String pwd, String IP, int Port, int TcpPort, Context context){
			 String receive = "";
		    WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		    if (wm.isWifiEnabled() && wm.getConnectionInfo() != null) {
		        UDPSocketClient udpSocketClient = new UDPSocketClient();
		        byte[] _data = ("id:" + account + " " + pwd + " " + TcpPort + "\n").getBytes();
		        Log.d("StartFragment", "id:" + account + " " + TcpPort + "\n" + IP);
		        String ip = IP.substring(0, IP.lastIndexOf(".")) + ".255";
		        for (int k = 0; k < 5; k++) {
		        	receive = udpSocketClient.receive(_data, ip, Port, context);
		        	 Log.e("StartFragment", "setLanIP - receive: "+ receive+" ip = "+ip);
		        	if(receive != null) {
		        		if(receive.contains(robotInfoBean.getId())) {
							receive = receive.substring(receive.indexOf("/")+2,receive.length());
		        			break;
		        		}else {
		        			// A reply from another device is discarded, and the next try starts
		        			// from an empty result.
		        			receive = "";
		        		}
		        	}
		        }
		        udpSocketClient.close(); //关闭连接
		    }
		    return receive;
		}
	
}
