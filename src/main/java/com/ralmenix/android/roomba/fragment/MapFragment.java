/*
 * Shows the selected robot's map, trajectory, clean area and battery level, and lets the user
 * start or stop cleaning. initView registers the fragment as an observer of DeviceStatusNotifyReq
 * and puts a MapView into the layout. initData picks the robot, builds a Handler that applies
 * every UI change, and starts a thread that requests map data every 2 seconds. update receives
 * robot beans, point lists and line vectors from the notifier and routes them to the Handler or
 * the MapView. onPause stops the polling thread, onResume restarts it, and onDestroyView
 * unregisters the observer.
 */
package com.ralmenix.android.roomba.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.TcpClient;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.roomba.MainActivity;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.SmartHomeApplication;
import com.ralmenix.android.roomba.entity.FloatPoint;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.ralmenix.android.roomba.receive.DeviceStatusNotifyReq;
import com.ralmenix.android.roomba.widget.MapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public class MapFragment extends baseFragment implements Observer,View.OnClickListener {

    private ImageButton map_botControl;
    private TextView tv_cleanArea;
    private TextView tv_power;

    private Context context;
    private MapView mapView;
    private RelativeLayout mapLayout;
    private RobotInfoBean robotInfoBean;
    /**
     * Created in initData; update and onClick send to it, so they rely on initData having run
     * first.
     */
    private Handler updateHandler=null;

    private Thread getMapDataThread=null;

    /**
     * Loop condition of the polling thread: onPause clears it and onResume sets it again.
     */
    private boolean isGettingMapData=true;
    private Runnable runnable=null;

    /**
     * Replaced by each point list for this robot that update receives.
     */
    private List<FloatPoint> fpList=new ArrayList<>();
    private Vector<FloatPoint> lines=new Vector<>();

    private static final String TAG = "MAPFRAGMENT";

    //robot状态为正在工作
    private final int WORKING_STATE_IsRUN=0;
    /**
     * Message codes for updateHandler: 0 and 1 set the control button icon, 2 carries the clean
     * area in obj, and 3 rereads power from robotInfoBean.
     */
    private final int WORKING_STATE_IsSTOP=1;
    private final int CLEANAREA=2;
    private final int POWER=3;

    @Override
    public View setContentView(LayoutInflater inflater, ViewGroup container,
                               Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void initView(View view,Bundle savedInstanceState) {
        context=getActivity();
        DeviceStatusNotifyReq.getInstance(context).addObserver(this);
        mapLayout=(RelativeLayout)view.findViewById(R.id.maplayout);
        mapView=new MapView(context);
        map_botControl=(ImageButton)view.findViewById(R.id.map_botcontrol);
        tv_cleanArea=(TextView)view.findViewById(R.id.map_cleanarea);
        tv_power=(TextView)view.findViewById(R.id.map_power);
        map_botControl.setOnClickListener(this);
        // A square of MAP_SIZE pixels, applied to mapLayout once the MapView is added; the MapView
        // itself fills that square.
        RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams((int) SmartHomeApplication.MAP_SIZE,(int)SmartHomeApplication.MAP_SIZE);
        mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mapView.setClickable(true);
        mapView.setPaint(1.0f);
        mapLayout.addView(mapView);
        mapLayout.setLayoutParams(layoutParams);
    }

    @Override
    public void initData() {



        // The robot is the list entry at MainActivity.mPosition, so that index must be valid when
        // initData runs.
        robotInfoBean=Global.mRobotList.get(MainActivity.mPosition);
        // The icon shows the action a tap will take: the stop icon while working. Only the working
        // string counts here, while later updates use isWorking.
        if(robotInfoBean.getWorkingState().equals(StringUtils.getString(R.string.working_state_working))){
            map_botControl.setImageResource(R.drawable.ic_fan_stop);
        }
        else{
            map_botControl.setImageResource(R.drawable.ic_fan_run);
        }
        // Messages are handled on the thread that created this Handler, which is where the views
        // are changed.
        updateHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what){
                    case CLEANAREA:
                        tv_cleanArea.setText(String.valueOf(msg.obj));
                        break;
                    case POWER:
                        // Power is read from robotInfoBean when the message is handled, not
                        // carried in the message.
                        tv_power.setText(String.valueOf(robotInfoBean.getPowerDetails()));
                        break;
                    case WORKING_STATE_IsSTOP:
                        map_botControl.setImageResource(R.drawable.ic_fan_run);
                        break;
                    case WORKING_STATE_IsRUN:
                        map_botControl.setImageResource(R.drawable.ic_fan_stop);
                        break;

                }
            }
        };
        // Set before the thread starts, so the loop runs at least once.
        isGettingMapData = true;
        runnable=new Runnable() {
            @Override
            public void run() {

                while(isGettingMapData){
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);
                    try {
                        if(robotInfoBean!=null){
                            // request map data
                            TcpClient.sendAsyncMommand(robotInfoBean.getId(), "AA55A55AFEFD010200000100");
                        }
                        // Interrupting the thread in onPause ends this sleep early; the exception
                        // is caught, and because the flag is already false the loop then exits.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        // Kept in a field so that onPause can interrupt it.
        getMapDataThread=new Thread(runnable);
        getMapDataThread.start();
        tv_power.setText(String.valueOf(robotInfoBean.getPowerDetails()));
    }
    /**
     * Sends a fixed command after a delay of time seconds (3 becomes 3000 ms), posted on a Handler
     * bound to the calling thread's looper.
     */
    private void handlerDelayed(final RobotInfoBean robotInfoBean,int time){
        android.os.Handler handler = new android.os.Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TcpClient.sendAsyncMommand(robotInfoBean.getId(), "AA55A55A17FDE10900000100");
            }
        }, time * 1000);
    }

    // 1: cleaning or returning to charge, 2: moving manually or charging, 0: otherwise
    private int isWorking(RobotInfoBean robotInfoBean){
        // The first group wins. Callers compare only with 1, so 0 and 2 both count as not working.
        int isWorking=0;
        if(robotInfoBean.getWorkingState().equals(StringUtils.getString(R.string.working_state_working))||
                robotInfoBean.getWorkingState().equals(StringUtils.getString(R.string.working_state_on_charge_way))||
                robotInfoBean.getOperationMode().equals(StringUtils.getString(R.string.working_mode_auto))|| //auto
                robotInfoBean.getOperationMode().equals(StringUtils.getString(R.string.working_mode_bow))||//bow
                robotInfoBean.getOperationMode().equals(StringUtils.getString(R.string.working_mode_contour))//contour
                ||  robotInfoBean.getOperationMode().equals(StringUtils.getString(R.string.working_mode_emphasis))//emphasis
                ||  robotInfoBean.getOperationMode().equals(StringUtils.getString(R.string.working_mode_random))){
            isWorking= 1;
        }
        else if(robotInfoBean.getMovingDirection().equals(StringUtils.getString(R.string.moving_direction_right))||
                robotInfoBean.getMovingDirection().equals(StringUtils.getString(R.string.moving_direction_left))||
                robotInfoBean.getMovingDirection().equals(StringUtils.getString(R.string.moving_direction_up))||
                robotInfoBean.getMovingDirection().equals(StringUtils.getString(R.string.moving_direction_down))||
                robotInfoBean.getWorkingState().equals(StringUtils.getString(R.string.working_state_charging)) ||
                robotInfoBean.getWorkingState().equals(StringUtils.getString(R.string.working_state_charge_finish))){
            isWorking=2;
        }
        return isWorking;
    }
    /**
     * Only data whose id, or whose first element's fromId, matches the shown robot is applied.
     */
    @Override
    public void update(Observable observable, Object data) {
        if(data instanceof RobotInfoBean){
            if(robotInfoBean!=null&&((RobotInfoBean) data).getId().equals(robotInfoBean.getId())){
                robotInfoBean=((RobotInfoBean)data);
                // Power is refreshed for each matching bean; the icon follows isWorking, where
                // only 1 selects the stop icon.
                updateHandler.sendEmptyMessage(POWER);
                if(isWorking(robotInfoBean)== 1)
                    updateHandler.sendEmptyMessage(WORKING_STATE_IsRUN);
                else
                    updateHandler.sendEmptyMessage(WORKING_STATE_IsSTOP);
            }
        }

        // A Vector is not an ArrayList, so point lists and line vectors take separate branches. An
        // empty list is stored but never drawn.
        if(data instanceof ArrayList<?>) {
            fpList=(List<FloatPoint>)data;
            if(fpList.size()>0&&fpList.get(0).getFromId().equals(robotInfoBean.getId())) {
                mapView.setPointList(fpList);
                mapView.postInvalidate();
            }
        }
        if(data instanceof Vector<?>) {
            lines=(Vector<FloatPoint>)data;
            if(lines.size()>0&&lines.get(0).getFromId().equals(robotInfoBean.getId())) {
                mapView.setLineList((Vector<FloatPoint>) data);
                if(mapView.getLineList().size()>0) {
                    FloatPoint fp = mapView.getLineList().get(0);
                    // The clean area comes from the type field of the first line point: a type of
                    // 12 is shown as "12".
                    int area = fp.type;
                    Log.d(TAG,"轨迹面积"+area);
                    Message msg=new Message();
                    msg.what=CLEANAREA;
                    msg.obj=area;
                    updateHandler.sendMessage(msg);
                }
                mapView.postInvalidate();
            }
        }



    }

    @Override
    public void onClick(View v) {
         switch (v.getId()){
             case R.id.map_botcontrol:{
                 // When the robot is working, one command is sent. Otherwise the notifier's list
                 // is cleared, a start command is sent and a second command follows 3 seconds
                 // later. In both cases the icon changes at once, and a later status update can
                 // override it.
                 if(isWorking(robotInfoBean)== 1){
                     TcpClient.sendAsyncMommand(robotInfoBean.getId(), "AA55A55A0DFDE20906000100030000000000");
                     updateHandler.sendEmptyMessage(WORKING_STATE_IsSTOP);
                 }
                 else{
                     DeviceStatusNotifyReq.getInstance(context).cleanList();
                     TcpClient.sendAsyncMommand(robotInfoBean.getId(), "AA55A55A0BFDE20906000100020000000300");
                     handlerDelayed(robotInfoBean,3);
                     updateHandler.sendEmptyMessage(WORKING_STATE_IsRUN);
                 }
                 break;
             }
         }
    }

    @Override
    public void onPause() {
        // The flag is cleared before the interrupt, so the thread ends instead of looping again.
        isGettingMapData=false;
        if(getMapDataThread!=null)
            getMapDataThread.interrupt();
        // Cleared so that onResume knows to create a new thread.
        getMapDataThread=null;
        super.onPause();
    }

    @Override
    public void onResume() {
        isGettingMapData=true;
        // onPause ended the map request thread: start it again
        if(getMapDataThread==null&&runnable!=null){
            getMapDataThread=new Thread(runnable);
            getMapDataThread.start();
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // initView adds this observer each time the view is made
        DeviceStatusNotifyReq.getInstance(context).deleteObserver(this);
        super.onDestroyView();
    }
}
