/*
 * Keeps a seven-entry schedule decoded from a 26-byte order reply, plus a weekday bit mask used to
 * build schedule commands through YHCmd. DecodeWeekTime overwrites the orderInfo entries in place.
 * The day getters wrap entries 0 to 6 as WeekTimeInfo objects, so they report inactive, 0:00
 * values until a decode succeeds. To build a schedule command, clear the mask with initWeekActive,
 * call setWeekDataActive once per chosen day, then ask for the set or cancel command.
 * getAdjustTimeCmd encodes the current local clock on its own.
 */
package com.ralmenix.android.Util;

import android.util.Log;

import com.ralmenix.android.roomba.entity.DeviceTime;
import com.ralmenix.android.roomba.entity.WeekTimeInfo;

import java.util.Calendar;

public class WeekTimeCalu {

       /**
        * One day's entry: bit 15 is the enable flag, bit 14 the repeat flag, bits 13 to 6 the hour
        * and bits 5 to 0 the minute.
        */
       class OrderInfo{
    	   boolean isOrder;
    	   boolean isRepeat;
    	   int hour;
    	   int min;
       }
       OrderInfo[]orderInfo;
       public Boolean mDataFormatError;
       /**
        * All seven entries are created here, so the day getters never see null even before any
        * decode.
        */
       public WeekTimeCalu(){
    	   mCmdStartIndex = 18;
    	   mCmd = "0384";
    	   mWeekActive = 0;
    	   orderInfo = new OrderInfo[7];
    	   for(int i=0;i<7;i++){
    		   orderInfo[i] = new OrderInfo();
    	   }
       }
       /**
        * Returns false and logs when the reply is not 12 header bytes plus seven two-byte entries,
        * and leaves the earlier entries untouched. Example: the pair 0x85 0x1E gives 0x851E, which
        * is enabled and not repeating, with hour 0x0500>>6 = 20 and minute 0x1E = 30.
        */
       public Boolean DecodeWeekTime(String weekTimeCmd){
    	   Boolean ret = true;
    	   byte[] order = YHCmd.hexStringToByte(weekTimeCmd);
    	   if(order.length != 26){
    		   Log.e("YHCMD","预约数据错误" );
    		   ret = false;
    	   }else{
    		   // seven 16-bit day entries follow the 12-byte header
    		   for(int i = 0,j=12;j<26;){
    			   int dayorderbyte=0;
    			   // The high byte comes first; masking with 0xff stops a negative byte from
    			   // sign-extending into the upper bits.
    			   dayorderbyte=(order[j]& 0xff)<<8; 
    			   j++;
    			   dayorderbyte |= (order[j]& 0xff)&0xff;
    			   orderInfo[i].isOrder = (dayorderbyte&0x8000)!=0?true:false;
    			   orderInfo[i].isRepeat = (dayorderbyte&0x4000)!=0?true:false;
    			   orderInfo[i].hour = (dayorderbyte&0x3fc0)>>6;
    			   orderInfo[i].min = (dayorderbyte&0x003f);
    			   j++;
    			   i++;
    		   }
    	   }
        return ret;
       }

     /**
      * Hour and minute become unpadded decimal strings, so 5 becomes "5"; the repeat flag is not
      * carried over.
      */
     public WeekTimeInfo getWeekTimeInfo(OrderInfo orderInfo) {
    	WeekTimeInfo timeInfo = new WeekTimeInfo();

		timeInfo.setActive(orderInfo.isOrder);
		timeInfo.setTimeHour("" + orderInfo.hour);
		timeInfo.setTimeMin("" + orderInfo.min);
		return timeInfo;
	}


    /**
     * Takes one entry as four hex digits; any other length returns null, and non-hex text throws
     * NumberFormatException. The hour comes from mask 0x1fc0 divided by 64, so "851E" gives 20:30.
     * An inactive entry leaves hour and minute unset.
     */
    public WeekTimeInfo getWeekTimeInfo(String oneDayTimeString){
    	WeekTimeInfo     timeInfo=new WeekTimeInfo();
    	if(oneDayTimeString.length()!=4){
    		timeInfo=null;
    	}else{
	    	 long timedata=Long.valueOf(oneDayTimeString,16);
	    	 if((timedata&0x8000)==0x8000){
	    		 timeInfo.setActive(true);
	    		 long hour=(timedata&0x1fc0)/64;
	    		 timeInfo.setTimeHour(Long.toString(hour));
			     timeInfo.setTimeMin(Long.toString(timedata&0x003f));
	    		 return timeInfo;
	    	 }else{
	    		 timeInfo.setActive(false);
	    		 return timeInfo;
	    	 }
    	}
	 return timeInfo;
    }
   
   /**
    * getSunInfo reads entry 0 and getSatInfo entry 6; setWeekDataActive likewise maps selection 0
    * to bit 0x80.
    */
   public WeekTimeInfo getSunInfo(){
 	   return getWeekTimeInfo(orderInfo[0]);
   }
   public WeekTimeInfo getMonInfo(){
 	  return getWeekTimeInfo(orderInfo[1]);
   }
   public WeekTimeInfo getTueInfo(){
 	 return getWeekTimeInfo(orderInfo[2]);
   }
   public WeekTimeInfo getWedInfo(){
 	  return getWeekTimeInfo(orderInfo[3]);
   }
   public WeekTimeInfo getThuInfo(){
 	   return getWeekTimeInfo(orderInfo[4]);
   }
   public WeekTimeInfo getFriInfo(){
 	  return getWeekTimeInfo(orderInfo[5]);
   }
   public WeekTimeInfo getSatInfo(){
 	  return getWeekTimeInfo(orderInfo[6]);
   }

   /**
    * Bit 0 is set by any selection; selections 1 to 6 set bits 1 to 6, and selection 0 sets bit 7.
    */
   public int mWeekActive;
   public final int mCmdStartIndex;
   public DeviceTime mDeviceTime = new DeviceTime();

   public final String mCmd;

   public void initWeekActive(){
      mWeekActive = 0;
   }   

   public int getWeekActive(){
      return mWeekActive;
   }
   
   /**
    * Seconds are fixed at 0, and the mask is read as it stands, so the days must already be
    * selected.
    */
   public String getSetConfigTimerCmd(int hour,int min){
      return YHCmd.setOrder(hour,min,0, getWeekActive());
   }

   /**
    * Bits only accumulate: selections 1 then 3 give 0x01|0x02|0x08 = 0x0B. A selection outside 0
    * to 6 still sets bit 0.
    */
   public void setWeekDataActive(int selection){

     
      mWeekActive |= 0x01;
      
      switch(selection){
         case 0:
               mWeekActive |= 0x80;//sun
            break;
         case 1:
               mWeekActive |= 0x02;//mon
            break;
         case 2:
               mWeekActive |= 0x04;//tue
            break;
         case 3:
               mWeekActive |= 0x08;//wed
            break;
         case 4:
               mWeekActive |= 0x10;//thu
            break;
         case 5:
               mWeekActive |= 0x20;//fri
            break;
         case 6:
               mWeekActive |= 0x40;//sat
            break;
      }
   }

   public String getCancelConfigTimeCmd(){
      // Masking with 0xFE drops bit 0, so a mask of 0x0B is sent as 0x0A.
      return YHCmd.cancelOrder(getWeekActive() & 0xFE);
   }

   /**
    * Left-pads with "0" up to length, so ("7", 2) gives "07"; longer input comes back unchanged,
    * not cut.
    */
   public String getLengthString(String srcStr, int length){
      String zero = "0";
      String str = "";
      if(srcStr.length() < length){
         int count = length - srcStr.length();
         for(int i = 0; i < count; i++){
            str += zero;
         }
         str += srcStr;
      }else{
         str = srcStr;
      }
      return str;
   }
  

   public String getAdjustTimeCmd(){
      Calendar c = Calendar.getInstance();

      int year = c.get(Calendar.YEAR);
      // Calendar months start at 0, so the +1 makes January 1. DAY_OF_WEEK starts at Sunday = 1,
      // so the -1 below gives Sunday 0 through Saturday 6.
      int month = c.get(Calendar.MONTH) + 1;
      int day = c.get(Calendar.DATE);
      int hour = c.get(Calendar.HOUR_OF_DAY);
      int min = c.get(Calendar.MINUTE);
      int sec = c.get(Calendar.SECOND);
      int wekday = (c.get(Calendar.DAY_OF_WEEK)-1);

		
		Log.d("YHCMD","year=" + year +";month=" + month + ";day=" + day + ";hour=" + hour + ";min=" + min+ ";sec=" + sec+ ";wekday=" + wekday  );

     return YHCmd.setTimeCmd(year,month,day,hour,min,sec,wekday);

   }

  

}
