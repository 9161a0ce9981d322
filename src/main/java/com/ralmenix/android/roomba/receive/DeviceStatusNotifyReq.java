/*
 * Decodes MSG_TRANSIT_SHAS_REQ messages from robots and passes the results to observers of one
 * shared instance. When a message carries a device frame, a 16-bit command selects the case.
 * Appointment frames become an Appointment kept in Global.mRobotappoint, and status frames update
 * the matching RobotInfoBean in Global.mRobotList. Other messages carry Base64 data holding either
 * a compressed 100×100 cleaning map, merged into floatPointList, or a list of trajectory points.
 * workingState and the map grid persist across messages.
 */
package com.ralmenix.android.roomba.receive;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralmenix.android.Util.StringUtils;
import com.ralmenix.android.Util.WeekTimeCalu;
import com.ralmenix.android.constant.Global;
import com.ralmenix.android.roomba.R;
import com.ralmenix.android.roomba.entity.Appointment;
import com.ralmenix.android.roomba.entity.DeviceInfo;
import com.ralmenix.android.roomba.entity.FloatPoint;
import com.ralmenix.android.roomba.entity.RobotInfoBean;
import com.ralmenix.android.roomba.entity.WeekTimeInfo;
import com.jokoin.client.MessageDispatcher;
import com.jokoin.client.MessageReceiver;
import com.jokoin.client.protocol.Base64Util;
import com.jokoin.client.protocol.Body;
import com.jokoin.client.protocol.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Vector;

public class DeviceStatusNotifyReq extends Observable implements MessageReceiver {
    private final String TAG = getClass().getSimpleName();

    /**
     * The last working state seen; a later change away from it clears the map grid through
     * cleanList.
     */
    private String workingState = "";             //工作状态
    private int msgSeq = -1;                      // 消息序号
    /**
     * Holds 100×100 cells indexed by y*100+x, and the constructor replaces it with another list of
     * the same size. Map messages write into it in place, so cells persist until cleanList.
     */
    private List<FloatPoint> floatPointList = setUpList(100);    //初始化端点
    private Vector<FloatPoint> floatLineList = new Vector<FloatPoint>(); //轨迹集合

    /**
     * 轨迹
     */
    private DeviceStatusNotifyReq() {
        floatPointList = createFloatPointList(floatLineList);
    }

    private static volatile DeviceStatusNotifyReq statusNotify = null;
    private static Context mContext = null;
    /**
     * mContext is replaced on every call. getAppointment reads it for day names, so an appointment
     * frame needs an earlier call with a non-null context.
     */
    public static DeviceStatusNotifyReq getInstance(Context context) {
        if (statusNotify == null) {
            synchronized (DeviceStatusNotifyReq.class) {
                if (statusNotify == null) {
                    statusNotify = new DeviceStatusNotifyReq();
                }
            }
        }
        mContext = context;
        return statusNotify;
    }


    @Override
    public void onMessageReceived(MessageDispatcher messageDispatcher, Message message) {

        msgSeq = parseMsgSeq(message.getHead().getMsgSeq());
        Body body = message.getBody("BODY");
        // 获取消息键值对
        DeviceInfo deviceInfo = AnalyticDeviceStatus.getDeviceInfo(message);
        String id;
        if (deviceInfo != null) {
            Log.d(TAG, msgSeq + "is device");
            byte[] frame = AnalyticDeviceStatus.hexStringToByte(deviceInfo.content);
            // The command is read little-endian from bytes 6 and 7: bytes D3 07 give 0x07D3.
            int command = (frame[6] & 0xff) | (frame[7] & 0xff) << 8;
            switch (command) {
                //预约
                case 0x07D3:
                    Log.d(TAG, "State==预约");
                    WeekTimeCalu calc = new WeekTimeCalu();
                    id = deviceInfo.serial;
                    // An appointment is built only when week-time decoding succeeds; otherwise
                    // nothing is stored or sent.
                    boolean decoded = calc.DecodeWeekTime(deviceInfo.content);
                    if (decoded) {
                        //decode deviceInfo.Content
                        Appointment appoint = getAppointment(calc, id);
                        Log.d(TAG, "序号=" + id + ";预约个数=" + appoint.getWeekTimeInfos().size());
                        // An existing entry keeps its object and only gets the new day list, so
                        // code holding that Appointment sees the update.
                        if(Global.mRobotappoint.get(id) != null){
                            Global.mRobotappoint.get(id).setWeekTimeInfos(appoint.getWeekTimeInfos());
                        }else{
                            Global.mRobotappoint.put(id, appoint);
                        }
                        setChanged();
                        notifyObservers(appoint);
                    }
                    break;
                //状态
                case 0x09E3:
                case 0x0AF8:
                    Log.d(TAG, "State==状态执行");
                    RobotInfoBean robotInfoBean = AnalyticDeviceStatus.parseDeviceStatus(deviceInfo);
                    if (robotInfoBean != null) {
                        for(RobotInfoBean bean: Global.mRobotList){
                            // Accepts a status whose sequence is higher than the stored one, or at
                            // least 16 lower than it, which lets a restarted counter through.
                            // Example: with 20 stored, incoming 3 passes (3+15=18 < 20), but
                            // incoming 10 is dropped, since 25 is not below 20 and 10 is not above
                            // it.
                            if(robotInfoBean.getId().equals(bean.getId())&&(robotInfoBean.getMsgSeq()>bean.getMsgSeq()||robotInfoBean.getMsgSeq()+15<bean.getMsgSeq())){
                                updateRobotInfo(robotInfoBean, bean);
                                robotInfoBean.setOnlineState("1");
                                // An empty or paused stored state is simply replaced, so resuming
                                // from pause keeps the map. Any other change of state clears the
                                // grid first.
                                if(workingState.equals("")|| workingState.equals(StringUtils.getString(R.string.working_state_pause))) { // 返回开始态时作为判断标志
                                    workingState=robotInfoBean.getWorkingState();
                                }else if (!workingState.equals(robotInfoBean.getWorkingState())) {   // 状态发生改变时，清除轨迹点
                                    cleanList();
                                    workingState=robotInfoBean.getWorkingState();
                                }

                                Log.e(TAG,"working state = "+workingState+" bean =" +robotInfoBean.getWorkingState() );
                                setChanged();
                                // Observers receive the parsed bean; the list entry has already
                                // been updated in place by updateRobotInfo.
                                notifyObservers(robotInfoBean);
                            }
                        }

                    }
                    break;
            }
        } else { //待清扫轨迹
            id = message.getHead().getFrom();
            //消息解码
            byte[] data = Base64Util.decode(body.getText());
            // The first byte selects the payload: 0 means a compressed map after a 9-byte header,
            // and 1 means a trajectory whose points start at byte 4.
            if (data[0] == 0) {
                byte[] uncompress = new byte[data.length - 9];
                System.arraycopy(data, 9, uncompress, 0, data.length - 9);
                //解压缩
                byte[] result;
                result = uncompress(uncompress, uncompress.length);
                getFloatPointList(result, floatPointList);
                if (floatPointList.size() > 0) {
                    // Only the first cell is tagged with the sender id, and observers receive the
                    // same shared list every time.
                    floatPointList.get(0).setFromId(id);
                }
                setChanged();
                notifyObservers(floatPointList);
            } else if (data[0] == 1) {
                int imgtype = data[1];
                Log.d(TAG, "轨迹面积" + imgtype + " length " + data.length);
                //解析轨迹数据
                Vector<FloatPoint> floatLineList = new Vector<FloatPoint>();
                // Reads complete pairs only. With 9 bytes it reads (4,5) and (6,7) and skips byte
                // 8. Each byte is a signed coordinate.
                for (int i = 4; i + 1 <= data.length - 1; i += 2) {
                    FloatPoint point = new FloatPoint(data[i], data[i + 1]);
                    if (i == 4) {
                        // The first point carries the area type from byte 1 and the sender id;
                        // each later point gets type 9.
                        point.type = data[1];
                        point.setFromId(id);
                    } else
                        point.type = 9;

                    floatLineList.add(point);
                }
                setChanged();
                notifyObservers(floatLineList);
            }
        }

    }

    /**
     * 更新数据
     * @param bean
     * @param listBean
     */
    private void updateRobotInfo(RobotInfoBean bean,RobotInfoBean listBean){
        // Copies fields from the parsed bean into the stored one. Empty strings and power values
        // of -1 are skipped, so a partial frame keeps known data. movingDirection, faultMessage,
        // msgSeq, tankNum and autoSleep are always copied.
        Log.d(TAG,listBean.getName()+"电量："+listBean.getPower()+"工作状态："+listBean.getWorkingMode());
        listBean.setOnlineState("1");
        bean.setOnlineState("1");
        if (!StringUtils.isBlank(bean.getName())) {
            listBean.setName(bean.getName());
        }
        if (!TextUtils.isEmpty(bean.getWorkingState())) {
            listBean.setWorkingState(bean.getWorkingState());
        }
        if (!TextUtils.isEmpty(bean.getOperationMode())) {
            listBean.setOperationMode(bean.getOperationMode());
        }
        if (!TextUtils.isEmpty(bean.getWorkingMode())) {
            listBean.setWorkingMode(bean.getWorkingMode());
        }
        if (!TextUtils.isEmpty(bean.getFanSpeed())) {
            listBean.setFanSpeed(bean.getFanSpeed());
        }
        listBean.setMovingDirection(bean.getMovingDirection());
        if (!TextUtils.isEmpty(bean.getArea())) {
            listBean.setArea(bean.getArea());
        }
        if (!TextUtils.isEmpty(bean.getSpeechControl())) {
            listBean.setSpeechControl(bean.getSpeechControl());
        }

        if(bean.getPower()!=-1){
            listBean.setPower(bean.getPower());
        }
        if(bean.getPowerDetails()!=-1){
            listBean.setPowerDetails(bean.getPowerDetails());
        }

        if (!TextUtils.isEmpty(bean.getComponent())) {
            listBean.setComponent(bean.getComponent());
        }
        listBean.setFaultMessage(bean.getFaultMessage());
        if (!TextUtils.isEmpty(bean.getType())) {
            listBean.setType(bean.getType());
        }
        if (!TextUtils.isEmpty(bean.getWifiVer())) {
            listBean.setWifiVer(bean.getWifiVer());
        }
        if (!TextUtils.isEmpty(bean.getMcuVer())) {
            listBean.setMcuVer(bean.getMcuVer());
        }
        if (!TextUtils.isEmpty(bean.getUid())) {
            listBean.setUid(bean.getUid());
        }

        listBean.setMsgSeq(bean.getMsgSeq());
        listBean.setTankNum(bean.getTankNum());
        listBean.setAutoSleep(bean.isAutoSleep());
    }

    /**
     * Collects the active days in Monday-to-Sunday order and labels each with its localized day
     * name from mContext. Inactive days are left out, so an empty list means no appointments.
     */
    private Appointment getAppointment(WeekTimeCalu weekCalu, String id) {
        Appointment appoint = new Appointment();
        appoint.serial = id;
        List<WeekTimeInfo> appointlist = new ArrayList<>();
        WeekTimeInfo temp = weekCalu.getMonInfo();
        if (temp.getTimeActive()) {
            temp.setDate(mContext.getResources().getString(R.string.monday));
            appointlist.add(temp);
        }

        temp = weekCalu.getTueInfo();
        if (temp.getTimeActive()) {
            temp.setDate(mContext.getResources().getString(R.string.tuesday));
            appointlist.add(temp);
        }

        temp = weekCalu.getWedInfo();
        if (temp.getTimeActive()) {
            temp.setDate(mContext.getResources().getString(R.string.wednesday));
            appointlist.add(temp);
        }

        temp = weekCalu.getThuInfo();
        if (temp.getTimeActive()) {
            temp.setDate(mContext.getResources().getString(R.string.thursday));
            appointlist.add(temp);
        }

        temp = weekCalu.getFriInfo();
        if (temp.getTimeActive()) {
            temp.setDate(mContext.getResources().getString(R.string.friday));
            appointlist.add(temp);
        }

        temp = weekCalu.getSatInfo();
        if (temp.getTimeActive()) {
            temp.setDate(mContext.getResources().getString(R.string.saturday));
            appointlist.add(temp);
        }

        temp = weekCalu.getSunInfo();
        if (temp.getTimeActive()) {
            temp.setDate(mContext.getResources().getString(R.string.sunday));
            appointlist.add(temp);
        }
        appoint.setWeekTimeInfos(appointlist);
        return appoint;
    }

    /**
     * Unpacks four 2-bit cells per byte, high pair first, at 25 bytes per row, which gives 100
     * cells per row and 100 rows from 2500 bytes. The two bits are joined as decimal text, so 01,
     * 10 and 11 become types 1, 10 and 11. Zero cells are skipped and keep their earlier value.
     * Example: byte 0xB4 first is 10 11 01 00, which sets cells 0, 1 and 2 to types 10, 11 and 1
     * and leaves cell 3 alone.
     */
    private List<FloatPoint> getFloatPointList(byte[] data, List<FloatPoint> floatLineList) {
        int x = 0;
        int y = 0;
        for (int i = 0; i < data.length; i++) {
            if (i > 0 && i % 25 == 0) {
                y++;
                x = 0;
            }
            for (int m = 0x07; m > 0; m -= 2) {
                FloatPoint p = new FloatPoint(x, y);
                String a = String.valueOf((byte) (data[i] >> m & 0x01));
                String b = String.valueOf((byte) (data[i] >> (m - 1) & 0x01));
                int mm = Integer.parseInt(a + b);
                if (!(mm == 0)) {
                    p.type = mm;

                    // Input longer than 2500 bytes reaches rows past 99, and this set then throws
                    // IndexOutOfBoundsException.
                    floatLineList.set(y * 100 + x, p);
                }
                x++;
            }
        }
        return floatLineList;
    }

    /**
     * A run-length decoder. A byte with both top bits set adds its low six bits to a repeat count,
     * after shifting any earlier count left by six, and the next byte is written that many times.
     * Other bytes are copied once. Example: C3 05 writes 05 three times, and C1 C2 07 writes 07
     * sixty-six times. The output is a fixed 2500-byte buffer, so a longer expansion throws and a
     * shorter one leaves trailing zeros.
     */
    private byte[] uncompress(byte[] compress, int len) {
        byte[] uncompress_buf = new byte[2500];
        int m = 0;
        int n = 0;
        int repeat_len = 0;
        while (m < len) {
            if ((compress[m] & 0xC0) == 0xC0) {
                repeat_len <<= 6;
                repeat_len += (compress[m]) & 0x3F;
                m++;
            } else if (repeat_len != 0) {
                for (int j = 0; j < repeat_len; j++)
                    uncompress_buf[n++] = compress[m];
                repeat_len = 0;
                m++;
            } else {
                uncompress_buf[n++] = compress[m++];
            }
        }
        assert (n == 2500);
        return uncompress_buf;
    }

    /**
     * Builds a 100×100 list of points at (0,0).
     */
    private List<FloatPoint> createFloatPointList(List<FloatPoint> floatPoint) {
        int w = 100;
        int h = 100;
        List<FloatPoint> floatPointList = new ArrayList<FloatPoint>(w * h);
        FloatPoint point;
        for (int i = 0; i < w * h; i++) {
            point = new FloatPoint(0.0F, 0.0F);
            floatPointList.add(point);
        }
        return floatPointList;
    }

    /**
     * Replaces all 10,000 cells with fresh (0,0) points in place, so the list object that
     * observers hold stays the same. The list must have 10,000 entries.
     */
    public void cleanList() {      //清除list
        FloatPoint point;
        for (int i = 0; i < 10000; i++) {
            point = new FloatPoint(0.0F, 0.0F);
            floatPointList.set(i, point);
        }
    }

    /**
     * 初始化端点为(0,0)
     *
     * @param xyPoint 长宽
     */
    private List<FloatPoint> setUpList(int xyPoint) {
        List<FloatPoint> floatPointList = new ArrayList<FloatPoint>();
        FloatPoint point;
        for (int i = 0; i < (xyPoint * xyPoint); i++) {
            point = new FloatPoint(0.0F, 0.0F);
            floatPointList.add(i, point);
        }
        return floatPointList;
    }

    /**
     * msgSeq
     *
     * @param msgSeq
     * @return
     */
    private Integer parseMsgSeq(String msgSeq) {
        Integer seq;
        try {
            seq = Integer.parseInt(msgSeq);
        } catch (NumberFormatException e) {
            seq = 0;
        }
        return seq;
    }

    @Override
    public Object acceptMessageType() {
        return "MSG_TRANSIT_SHAS_REQ";
    }
}
