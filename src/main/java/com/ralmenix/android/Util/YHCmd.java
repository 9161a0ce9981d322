/*
 * Builds and parses hex-string frames made of a 12-byte header and a payload. The header holds a
 * two-byte checksum at bytes 4 and 5 and a little-endian payload length at bytes 8 and 9. Each
 * setX builder decodes a fixed template with hexStringToByte, writes its arguments into payload
 * bytes, fills the checksum with addCheckSum, re-encodes the frame with hexByteToString and logs
 * it. For incoming data, parseData reads a command type from bytes 6 and 7 and hands the same
 * string to parseStatus or parseOrder. All fields are constants, so calls share no changing state.
 */
package com.ralmenix.android.Util;

import android.text.format.Time;
import android.util.Log;

public class YHCmd
{
    /**
     * Ready-made command strings used as they stand; the builders below instead fill a template
     * and compute the checksum at run time.
     */
    public static final String CMD_QUERY_STATE = "AA55A55A17FDE10900000100";
    public static final String CMD_QUERY_ORDER = "AA55A55A28FDD20700000100";

    public static final String CMD_RUN_BACK =    "AA55A55A0BFDE20906000100030000020000";
    public static final String CMD_RUN_FRONT =   "AA55A55A0CFDE20906000100030000010000";
    public static final String CMD_RUN_LEFT =    "AA55A55A0AFDE20906000100030000030000";
    public static final String CMD_RUN_RIGHT =   "AA55A55A09FDE20906000100030000040000";
    public static final String CMD_RUN_STOP =    "AA55A55A08FDE20906000100030000050000";

    public static final String CMD_WIND_HIGH =   "AA55A55A0AFDE20906000100030003000000";
    public static final String CMD_WIND_NORMAL = "AA55A55A0BFDE20906000100030002000000";
    public static final String CMD_WIND_STOP =   "AA55A55A0CFDE20906000100030001000000";

    public static final String CMD_MODE_AUTO =   "AA55A55A09FDE20906000100020500000000";
    public static final String CMD_MODE_RAND =   "AA55A55A0DFDE20906000100020100000000";
    public static final String CMD_MODE_EDGE =   "AA55A55A0BFDE20906000100020300000000";
    public static final String CMD_MODE_FOCUS =  "AA55A55A0AFDE20906000100020400000000";
    public static final String CMD_MODE_ARC =    "AA55A55A0CFDE20906000100020200000000";

    public static final String CMD_PAUSE =       "AA55A55A0DFDE20906000100030000000000";
    public static final String CMD_CHARGE =      "AA55A55A0FFDE20906000100010000000000";
    public static final String CMD_AREA50=       "AA55A55A0DFDE20906000100020000000100";
    public static final String CMD_AREA80=       "AA55A55A0CFDE20906000100020000000200";
    public static final String CMD_AREA120=      "AA55A55A0BFDE20906000100020000000300";

    public static final String CMD_VOICE_ON=     "AA55A55A0AFDE20906000100040000000002";
    public static final String CMD_VOICE_OFF=    "AA55A55A0BFDE20906000100040000000001";

    private static final String TAG="YHCMD";

    /**
     * Byte offsets in a decoded frame: payload length low and high at 8 and 9, checksum low and
     * high at 4 and 5, payload from 12 onward.
     */
    private static final int CMD_LENL_POS= 8;
    private static final int CMD_LENH_POS= 9;
    private static final int CMD_CHKL_POS= 4;
    private static final int CMD_CHKH_POS= 5;
    private static final int CMD_HEADER_LEN= 12;
    /**
     * Upper-case nibble lookup used by hexByteToString.
     */
    private static final char[] mChars = "0123456789ABCDEF".toCharArray();

    /**
     * Sums every frame byte as unsigned, except the two checksum bytes, and returns 0x10000 minus
     * that sum, low byte first. Example: a sum of 0x0123 gives 0xFEDD, returned as {0xDD, 0xFE}. A
     * sum above 0x10000 makes the value negative, but the byte casts keep only the low 16 bits, so
     * the result is still the two's complement of the sum modulo 65536. Bytes 4 and 5 are skipped,
     * so their old contents do not matter.
     */
    public static byte[] checkSum(byte[] cmd){
        int length=(((int)cmd[CMD_LENH_POS])<<8)&0xff00;
        length|=(((int)cmd[CMD_LENL_POS])&0x00ff);
        // The declared payload length plus the 12 header bytes must equal the array length; this
        // is checked only when Java assertions are enabled.
        assert(cmd.length==length+CMD_HEADER_LEN);
        int checkSum=0;
        for(int nPos=0;nPos<cmd.length;nPos++){
            if(nPos==CMD_CHKL_POS||nPos==CMD_CHKH_POS)
                continue;
            checkSum+=(((int)cmd[nPos]&0xff));
        }
        checkSum=0x10000-checkSum;
        return new byte[]{(byte)checkSum,(byte)(checkSum>>8)};
    }
    /**
     * Writes the checksum into bytes 4 and 5 of the same array and returns that array, so callers
     * can pass it straight to hexByteToString.
     */
    public static byte[] addCheckSum(byte[] cmd){
        byte[] checkval=checkSum(cmd);
        cmd[CMD_CHKL_POS]=checkval[0];
        cmd[CMD_CHKH_POS]=checkval[1];
        return cmd;
    }
    /**
     * Spaces anywhere are removed and case is ignored, so "aa 55" gives {0xAA, 0x55}. Each
     * character pair goes through Integer.decode with a "0x" prefix, so a non-hex character throws
     * NumberFormatException. With assertions off, an odd trailing character is dropped because
     * iLen rounds down.
     */
    public static byte[] hexStringToByte(String cmd){
        //
        //    The length of cmd must % 2 == 0
        //
        String nosplitStr=cmd.trim().replace(" ","").toUpperCase();

        assert nosplitStr.length()%2 ==0;
        int iLen = nosplitStr.length() / 2;
        byte []ret = new byte[iLen];
        for(int i = 0;i < iLen; i++){
            ret[i] = (byte)(0xff & (Integer.decode("0x"+ nosplitStr.substring(i * 2, i * 2 + 1) + nosplitStr.substring(i * 2 + 1, i * 2 + 2))));
        }
        return ret;
    }

    /**
     * Writes each byte as two upper-case digits, high nibble first; the &0xff keeps negative bytes
     * from indexing below zero. An empty array gives "".
     */
    public static String hexByteToString(byte []cmd){
        StringBuilder sb = new StringBuilder();
        for(int n=0;n<cmd.length;n++)
        {
            sb.append(mChars[(cmd[n]&0xff) >> 4]);
            sb.append(mChars[cmd[n]&0x0f]);
        }
        return sb.toString().trim().toUpperCase();
    }

    /**
     * Only payload byte 12 is set here, to 3; addCheckSum then overwrites the template's bytes 4
     * and 5.
     */
    public static String setPause(){
        String str="AA55A55A0AFDE20906000100000000000000";
        byte []bt=hexStringToByte(str);
        bt[CMD_HEADER_LEN]=0x03;
        String strcmd=hexByteToString(addCheckSum(bt));
        Log.d(TAG,"Pause CMD = "+strcmd);
        return strcmd;
    }

    public static String setCharge(){
        String str="AA55A55A0AFDE20906000100000000000000";
        byte []bt=hexStringToByte(str);
        bt[CMD_HEADER_LEN]=0x01;

        String strcmd=hexByteToString(addCheckSum(bt));
        Log.d(TAG,"Charge CMD = "+strcmd);
        return strcmd;
    }

    /**
     * The mode goes in byte 13 under a byte-12 value of 2; setArea below uses the same byte-12
     * value but writes byte 16. Arguments above 255 keep only their low 8 bits, so 258 is sent as
     * 2.
     */
    public static String setMode(int nMode){
        String strcmd;
        String str="AA55A55A0AFDE20906000100000000000000";

        byte []bt=hexStringToByte(str);
        bt[CMD_HEADER_LEN]=2;
        bt[CMD_HEADER_LEN+1]=(byte)nMode;

        strcmd=hexByteToString(addCheckSum(bt));
        Log.d(TAG,"Mode CMD = "+strcmd);
        return strcmd;
    }
    public static String setArea(int nArea){
        String str="AA55A55A0AFDE20906000100000000000000";
        byte []bt=hexStringToByte(str);
        bt[CMD_HEADER_LEN]=2;
        bt[CMD_HEADER_LEN+4]=(byte)nArea;

        String strcmd=hexByteToString(addCheckSum(bt));
        Log.d(TAG,"Area CMD = "+strcmd);
        return strcmd;
    }
    /**
     * Byte 12 is 3, as in setPause, with the power level in byte 14.
     */
    public static String setWindPower(int nWindPower){
        String str="AA55A55A0AFDE20906000100000000000000";
        byte []bt=hexStringToByte(str);
        bt[CMD_HEADER_LEN]=3;
        bt[CMD_HEADER_LEN+2]=(byte)nWindPower;

        String strcmd=hexByteToString(addCheckSum(bt));
        Log.d(TAG,"Wind CMD = "+strcmd);
        return strcmd;
    }

    /**
     * Both the byte-12 command and the direction number come from the caller; the number goes in
     * byte 15.
     */
    public static String setRunDirection(int nDirCmd,int nDirNum){
        String str="AA55A55A0AFDE20906000100000000000000";

        byte []bt=hexStringToByte(str);
        bt[CMD_HEADER_LEN]=(byte)nDirCmd;
        bt[CMD_HEADER_LEN+3]=(byte)nDirNum;

        String strcmd=hexByteToString(addCheckSum(bt));
        Log.d(TAG,"Direction CMD = "+strcmd);
        return strcmd;
    }
    /**
     * Byte 12 is 4, with the voice setting in byte 17.
     */
    public static String setVoice(int nVoice){
        String str="AA55A55A0AFDE20906000100000000000000";
        byte []bt=hexStringToByte(str);
        bt[CMD_HEADER_LEN]=4;
        bt[CMD_HEADER_LEN+5]=(byte)nVoice;

        String strcmd=hexByteToString(addCheckSum(bt));
        Log.d(TAG,"Voice CMD = "+strcmd);
        return strcmd;
    }

    /**
     * The 19-byte template has seven payload bytes, 12 to 18. WeekTimeCalu passes its day mask
     * here with seconds 0. A mask with bit 7 set, such as 0x80, becomes byte value -128 but is
     * still encoded as "80".
     */
    public static String setOrder(int nHour,int nMin,int nSec,int nWeekDay){
       final String CMD_CONFIGTIME ="AA55A55A0000D1070700010000000000000000";
       byte []bt=hexStringToByte(CMD_CONFIGTIME);

       // three fixed leading bytes, then hour, minute, second and the weekday mask
       bt[CMD_HEADER_LEN]=116;
       bt[CMD_HEADER_LEN+1]=12;
       bt[CMD_HEADER_LEN+2]=12;
       bt[CMD_HEADER_LEN+3]=(byte)nHour;
       bt[CMD_HEADER_LEN+4]=(byte)nMin;
       bt[CMD_HEADER_LEN+5]=(byte)nSec;
       bt[CMD_HEADER_LEN+6]=(byte)nWeekDay;
       String strcmd=hexByteToString(addCheckSum(bt));
       Log.d(TAG,"Order CMD = "+strcmd);
       return strcmd;
    }
    /**
     * Uses setOrder's template: bytes 12 to 17 are all 0x0f and byte 18 carries the day mask,
     * which WeekTimeCalu sends with bit 0 cleared.
     */
    public static String cancelOrder(int nWeekDay){
        final String CMD_CONFIGTIME ="AA55A55A0000D1070700010000000000000000";
        byte []bt=hexStringToByte(CMD_CONFIGTIME);

        bt[CMD_HEADER_LEN]=(byte)(0x0f);
        bt[CMD_HEADER_LEN+1]=(byte)(0x0f);
        bt[CMD_HEADER_LEN+2]=(byte)(0x0f);
        bt[CMD_HEADER_LEN+3]=(byte)(0x0f);
        bt[CMD_HEADER_LEN+4]=(byte)(0x0f);
        bt[CMD_HEADER_LEN+5]=(byte)(0x0f);
        bt[CMD_HEADER_LEN+6]=(byte)nWeekDay;
       String strcmd=hexByteToString(addCheckSum(bt));
       Log.d(TAG,"Cancel Order CMD = "+strcmd);
       return strcmd;
    }
    /**
     * Forwards the Time fields unchanged, in the parameter order of the int overload.
     */
    public static String setTimeCmd(Time t){
        return setTimeCmd(t.year,
                          t.month,
                          t.monthDay,
                          t.hour,
                          t.minute,
                          t.second,
                          t.weekDay);
    }

    /**
     * Payload order is year offset, second, minute, hour, weekday, day, month. The year is stored
     * as year minus 1900 in one byte, so 2024 becomes 124 (0x7C), and results past 255 wrap. Month
     * and weekday are written as given; WeekTimeCalu passes months counted from 1 and Sunday as 0.
     */
    public static String setTimeCmd(int year,int month,int day,int hour,int min,int sec,int weekday){
      String CMD_TIME="AA55A55A0000D4070700010000000000000000";
      String strcmd;
      byte []bt=hexStringToByte(CMD_TIME);
      bt[CMD_HEADER_LEN]=(byte)(year-1900);
      bt[CMD_HEADER_LEN+1]=(byte)sec;
      bt[CMD_HEADER_LEN+2]=(byte)min;
      bt[CMD_HEADER_LEN+3]=(byte)hour;
      bt[CMD_HEADER_LEN+4]=(byte)weekday;

      bt[CMD_HEADER_LEN+5]=(byte)day;
      bt[CMD_HEADER_LEN+6]=(byte)month;
      
      strcmd=hexByteToString(addCheckSum(bt));
      Log.d(TAG,"TimeCMD = "+strcmd);  
      return strcmd;
    }

    public static String respTimeQuery(Time t){
        return respTimeQuery(
            t.year,
            t.month,
            t.monthDay,
            t.hour,
            t.minute,
            t.second,
            t.weekDay);
    }

    /**
     * The byte layout matches setTimeCmd; only the template differs.
     */
    public static String respTimeQuery(int year,int month,int day,int hour,int min,int sec,int weekday){
        String CMD_TIME="AA55A55A0000D9070700010000000000000000";
        String strcmd;
        byte []bt=hexStringToByte(CMD_TIME);
        bt[CMD_HEADER_LEN]=(byte)(year-1900);
        bt[CMD_HEADER_LEN+1]=(byte)sec;
        bt[CMD_HEADER_LEN+2]=(byte)min;
        bt[CMD_HEADER_LEN+3]=(byte)hour;
        bt[CMD_HEADER_LEN+4]=(byte)weekday;

        bt[CMD_HEADER_LEN+5]=(byte)day;
        bt[CMD_HEADER_LEN+6]=(byte)month;

        strcmd=hexByteToString(addCheckSum(bt));
        Log.d(TAG,"Resp TimeCMD = "+strcmd);
        return strcmd;
    }
    /**
     * Needs at least 23 bytes, the 12-byte header plus 11, or it logs and returns. It reads bytes
     * 12 and 13 whole, bit 1 of byte 14 and bytes 15 and 16 whole. It then splits byte 17 with
     * masks 0x30, 0x0c and 0x03, and byte 18 with masks 0x70 and 0x0f.
     */
    public static void parseStatus(String status){
        byte []bt=hexStringToByte(status);
        if(bt.length<23){
            Log.e(TAG,"状态数据错误");
            return;
        }

        int CmdID=bt[CMD_HEADER_LEN]&0x000000ff;
        switch(CmdID){
        case 0x00:
            CmdID = CmdID;
            break;
        default:
            CmdID = CmdID;
        }
        int error=bt[CMD_HEADER_LEN+1]&0x000000ff;
        switch(error){
        case 0x00:
            error = error;
            break;
        default:
            error = error;
        }
        int isCharging=bt[CMD_HEADER_LEN+2]&0x2;
        switch(isCharging){
        case 0x02:
            isCharging=isCharging;
            break;
        case 0x00:
            isCharging=isCharging;
            break;
        }
        int RunStatus=bt[CMD_HEADER_LEN+3]&0x000000ff;
        switch(RunStatus){
        case 0x00:
            RunStatus=RunStatus;
            break;
        case 0x01:
            RunStatus=RunStatus;
            break;
        case 0x02:
            RunStatus=RunStatus;
            break;
        case 0x06:
            RunStatus = RunStatus;
            break;
        default:
            RunStatus = RunStatus;
        }
        int CurMode=bt[CMD_HEADER_LEN+4]&0x000000ff;
        switch(CurMode){
        case 0x01:
            CurMode=CurMode;
            break;
        case 0x02:
            CurMode=CurMode;
            break;
        case 0x03:
            CurMode=CurMode;
            break;
        case 0x04:
            CurMode=CurMode;
            break;
        case 0x05:
            CurMode=CurMode;
            break;
        default:
            CurMode = CurMode;
        }
        // Masked values are not shifted down, so a byte 17 of 0x24 yields 0x20, 0x04 and 0x00 from
        // the three masks.
        int BrushStatus=bt[CMD_HEADER_LEN+5]&0x00000030;
        switch(BrushStatus){
        case 0x00:
            BrushStatus=BrushStatus;
            break;
        case 0x10:
            BrushStatus = BrushStatus;
            break;
        case 0x20:
            BrushStatus = BrushStatus;
            break;
        case 0x30:
            BrushStatus = BrushStatus;
            break;
        default:
            BrushStatus = BrushStatus;
        }
        int side1Info=bt[CMD_HEADER_LEN+5]&0x0000000c;
        switch(side1Info){
        case 0x00:
            side1Info=side1Info;
            break;
        case 0x01:
            side1Info = side1Info;
            break;
        case 0x02:
            side1Info = side1Info;
            break;
        case 0x03:
            side1Info = side1Info;
            break;
        default:
            side1Info = side1Info;
        }
        int side2Info=bt[CMD_HEADER_LEN+5]&0x00000003;
        switch(side1Info){
        case 0x00:
            side2Info=side2Info;
            break;
        case 0x01:
            side2Info = side2Info;
            break;
        case 0x02:
            side2Info = side2Info;
            break;
        case 0x03:
            side2Info = side2Info;
            break;
        default:
            side2Info = side2Info;

        }
        int brushInfo=bt[CMD_HEADER_LEN+6]&0x00000070;
        switch(brushInfo){
        case 0x00:
            brushInfo=brushInfo;
            break;
        case 0x01:
            brushInfo = brushInfo;
            break;
        case 0x02:
            brushInfo = brushInfo;
            break;
        case 0x03:
            brushInfo=brushInfo;
            break;
        case 0x04:
            brushInfo=brushInfo;
            break;
        case 0x05:
            brushInfo=brushInfo;
            break;
        case 0x06:
            brushInfo=brushInfo;
            break;
        case 0x07:
            brushInfo=brushInfo;
            break;
        default:
            brushInfo=brushInfo;
        }
        int dustboxInfo=bt[CMD_HEADER_LEN+6]&0x0000000f;
        switch(brushInfo){
        case 0x03:
            dustboxInfo=dustboxInfo;
            break;
        case 0x04:
            dustboxInfo=dustboxInfo;
            break;
        case 0x08:
            dustboxInfo=dustboxInfo;
            break;
        default:
            dustboxInfo=dustboxInfo;
        }
   }

   /**
    * Accepts only 26 bytes, the 12-byte header plus seven two-byte entries, which is the same
    * layout DecodeWeekTime expects; returns true for that length.
    */
   public static Boolean parseOrder(String cmd){
       byte []bt=hexStringToByte(cmd);
       if(bt.length!=26){
           Log.e(TAG,"预约数据错误");
           return false;
       }
       for(int i=CMD_HEADER_LEN;i<bt.length;i+=2){
           // Shifting the sign-extended byte and masking with 0xffff leaves just the high byte in
           // bits 15 to 8, so 0x85 0x1E gives 0x851E, hour 20 and minute 30.
           int orderInfo=(bt[i]<<8)&0xffff;
           orderInfo |=bt[i+1]&0xff;
           int OrderHour=(orderInfo&0x3fc0)>>6;
           int OrderMin=(orderInfo&0x003f);
       }
       return true;
   }


   /**
    * Byte 6 is the low half of the type and byte 7 the high half, so 0xE3 then 0x09 give 0x09E3 =
    * 2531, which routes to parseStatus; the full string, not the bytes, is passed on. Frames
    * shorter than 8 bytes throw ArrayIndexOutOfBoundsException, and unknown types are ignored.
    */
   static public void parseData(String data){
        final int CMD_TYPE_POS=6;
        final int CMD_QUERY_STATE_SEND=2531;
        final int CMD_QUERY_STATE_ACK =1272;
        final int CMD_QUERY_ORDER     =2003; // 预约查询
        byte []bt= hexStringToByte(data);

        int CmdType=((int)bt[CMD_TYPE_POS+1]<<8)&0xffff;
        CmdType |= bt[CMD_TYPE_POS]&0xff;
        switch(CmdType){
            case CMD_QUERY_STATE_ACK:
            case CMD_QUERY_STATE_SEND:
                parseStatus(data);
                break;
            case CMD_QUERY_ORDER:
                parseOrder(data);
                break;
            default:
                break;
        }
    }


    /**
     * Builds one of each command with sample arguments. Each builder's only visible effect is its
     * Log.d line, so the results are read from the log; setOrder gets day mask 0x7.
     */
    static public void UnitTest(){
        setPause();
        setCharge();
        setArea(1);
        setArea(2);
        setArea(3);
        setRunDirection(2,1);
        setRunDirection(2,2);
        setRunDirection(2,3);
        setRunDirection(2,4);
        setRunDirection(2,5);
        setMode(1);
        setMode(2);
        setMode(3);
        setMode(4);
        setMode(5);
        setWindPower(1);
        setWindPower(2);
        setWindPower(3);
        setVoice(1);
        setVoice(2);
        Time t=new Time();
        t.setToNow();
        setTimeCmd(t);
        respTimeQuery(t);
        setOrder(19,24,00,0x7);
    }


}
