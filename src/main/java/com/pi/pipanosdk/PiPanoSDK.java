/*
 * Embeds a Unity player view in a host layout and drives it by sending string commands to a Unity
 * object named SDKService through UnityPlayerEx.UnitySendMessage. The constructor builds the
 * player and registers for UnityTransfer's ready callback. onUnitysReady then notifies the app,
 * registers for texture-ready and callback-message events, and pushes the initial input source and
 * horizontal flip. Raw H.264 buffers given to onRawFrame reach the PiDecoder singleton only once
 * UnityTransfer reports ready, and replies from Unity arrive as JSON in onUnityCallBackMsg.
 * Activity lifecycle calls are forwarded to the player.
 */
package com.pi.pipanosdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.pi.pidecoder.PiDecoder;
import com.pi.util.OnUnityCallBackListener;
import com.pi.util.UnityTransfer;

import org.json.JSONException;
import org.json.JSONObject;

public class PiPanoSDK implements UnityTransfer.OnUnityIsReadyListener, UnityTransfer.OnInputTextureIsReadyListener, OnUnityCallBackListener
{
    private static final String TAG = "PiPanoSDK";
    private static final String VERSION = "V1.1.1.BL.171220";
    private static final String EDITION = " custom";

    /**
     * Values for setShowMode, which passes them unchanged as the OnChangeMeshMode argument.
     */
    public static final String EPM_RAW = "EPM_RAW";
    public static final String EPM_CYLINDER = "EPM_CYLINDERPOLAR";
    public static final String EPM_HALFSPHEREUP = "EPM_HALFSPHEREUP";
    public static final String EPM_HALFSPHEREUPVR = "EPM_HALFSPHEREUPVR";
    public static final String EPM_RAWPOLARPLANE = "EPM_RAWPOLARPLANE";

    protected UnityPlayerEx mUnityPlayerEx = null;
    protected View mUnityView = null;

    /**
     * Pushed to Unity from onUnitysReady through setInputSrcType.
     */
    private String mInuptSrcType = "OneEye";
    /**
     * Only recorded; setCamDirection does not send it to Unity.
     */
    private int mCamDirectionType = 0;

    private OnSDKIsReadyListener mOnSDKIsReadyListener = null;
    private OnPreviewIsReadyListener mOnPreviewIsReadyListener = null;
    private OnCheckICListener mOnCheckICListener = null;


    /**
     * Throws if the player or its view cannot be created, and in that case nothing is added to
     * vgPreview.
     */
    public PiPanoSDK(Activity actvty, LinearLayout vgPreview, OnSDKIsReadyListener l) throws Exception
    {
        // Set before Unity is started so that the listener is already in place when onUnitysReady
        // fires.
        setSDKIsReadyListener(l);

        int ret = initUnity(actvty);
        if (0 != ret)
        {
            throw new Exception("Fail to create PanoPlayer!");
        }

        UnityTransfer.getInstance().setOnUnityIsReadyListener(this);

        View view = getPlayerView();
        if (null == view)
        {
            Log.e(TAG, "null == panoPlayerView");
            throw new Exception("Fail to create PanoPlayerView!");
        }
        //添加到自定义的边界中
        vgPreview.addView(view);
    }


    private void setSDKIsReadyListener(OnSDKIsReadyListener l)
    {
        mOnSDKIsReadyListener= l;
    }


    public interface OnSDKIsReadyListener
    {
        void onSDKIsReady();
    }


    @Override
    public void onUnitysReady()
    {
        // The app is told first; the listener registrations and initial settings follow in the
        // same call.
        if (null != mOnSDKIsReadyListener)
        {
            mOnSDKIsReadyListener.onSDKIsReady();
        }

        UnityTransfer.getInstance().setOnInputTextureIsReadyListener(this);
        UnityTransfer.getInstance().setOnUnityCallBackListener(this);

        setInputSrcType(mInuptSrcType);
        setCamDirection(mCamDirectionType);
        // Mirroring is the starting state; a caller can undo it afterwards with
        // setImageFlipHorizontal(false).
        setImageFlipHorizontal(true);
    }


    public interface OnPreviewIsReadyListener
    {
        void onPreviewIsReady();
    }

    public void setPreviewIsReadyListener(OnPreviewIsReadyListener l)
    {
        mOnPreviewIsReadyListener = l;
    }

    @Override
    public void onInputTextureIsReady()
    {
        Log.d(TAG, "onInputTextureIsReady()");

        // Fires each time UnityTransfer reports the input texture ready; the listener is optional.
        if (null != mOnPreviewIsReadyListener)
        {
            mOnPreviewIsReadyListener.onPreviewIsReady();
        }
    }

    public interface OnCheckICListener
    {
        void onCheckIC(int resultcode);
    }

    /**
     * Private, so the check listener can only be installed through setCheckICPort.
     */
    private void setOnCheckICListener(OnCheckICListener l)
    {
        mOnCheckICListener = l;
    }


    @Override
    public void onUnityCallBackMsg(String msg)
    {
        Log.d(TAG, "onUnityCallBackMsg() = " + msg);

        JSONObject jsonObject = null;
        try
        {
            // Expects an object with a string cmd; for example
            // {"cmd":"CB_OnCheckIC","resultcode":0} passes 0 to the check listener.
            jsonObject = new JSONObject(msg);
            String cmd = "";

            cmd = (String) (jsonObject.get("cmd"));

            switch (cmd)
            {
                case "CB_OnCheckIC":
                    {
                        int resultCode = 0;
                        resultCode = jsonObject.getInt("resultcode");
                        if (null != mOnCheckICListener)
                        {
                            mOnCheckICListener.onCheckIC(resultCode);
                        }
                    }
                    break;
                // Other commands are ignored; malformed JSON or a missing field only prints a
                // stack trace, and the message is dropped.
                default:

                    break;

            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    public int onRawFrame(byte[] buff, int size)
    {
        // Returns -1200 while Unity is not ready; otherwise it returns PiDecoder's codes: 0
        // success, -2 stored SPS/PPS, -3 no decoder instance or codec yet, -4 buffer under 5
        // bytes.
        if (!UnityTransfer.isReady())
        {
            return -1200;
        }

        return PiDecoder.OnVideoData(buff, size);
    }


    public void setCheckICPort(int port, OnCheckICListener l)
    {
        // The listener is stored before the port is sent, so the CB_OnCheckIC reply reaches it;
        // the port goes as decimal text, e.g. 8080 is sent as "8080".
        setOnCheckICListener(l);
        String strPort = String.valueOf(port);
        UnityPlayerEx.UnitySendMessage("SDKService", "OnSetCheckICPort", strPort);
    }

    public View getPlayerView()
    {
        return mUnityView;
    }


    public int startPreview()
    {
        // Always returns 0; the result of the command is not reported back here.
        UnityPlayerEx.UnitySendMessage("SDKService", "OnStartPreview", "");

        return 0;
    }

    public int stopPreview()
    {
        UnityPlayerEx.UnitySendMessage("SDKService", "OnStopPreview", "");

        return 0;
    }

    public void setShowMode(String strMode)
    {
        UnityPlayerEx.UnitySendMessage("SDKService", "OnChangeMeshMode", strMode);
    }


    public void setImageFlipHorizontal(boolean isFlip)
    {

        String strFlip = "true";
        if (!isFlip)
        {
            strFlip = "false";
        }

        UnityPlayerEx.UnitySendMessage("SDKService", "OnFlipXRenderMesh", strFlip);
    }

    public void setInputImageContentSize(int mediaWidth, int mediaHeight, int contentWidth, int contentHeight)
    {
        String strWidth = String.valueOf(mediaWidth);
        String strHeigth = String.valueOf(mediaHeight);
        String strCntWith = String.valueOf(contentWidth);
        String strCntHeight = String.valueOf(contentHeight);
        // Packed as colon-separated text, so (1920, 960, 1920, 960) is sent as 1920:960:1920:960.
        String strSize = strWidth + ":" + strHeigth +":" + strCntWith + ":" + strCntHeight;
        Log.d(TAG, "setInputImageContentSize(): size = " + strSize);
        UnityPlayerEx.UnitySendMessage("SDKService", "OnSetMediaContentSize", strSize);
    }



    public void openVideo(String videoUrl)
    {

        UnityPlayerEx.UnitySendMessage("SDKService", "OnPlayVideo", videoUrl);
    }


    public void pause()
    {
        UnityPlayerEx.UnitySendMessage("SDKService", "OnPauseVideo", "");
    }

    public void resume()
    {
        UnityPlayerEx.UnitySendMessage("SDKService", "OnResumeVideo", "");
    }

    public void stop()
    {
        UnityPlayerEx.UnitySendMessage("SDKService", "OnStopVideo", "");
    }


    public void seek(double second)
    {
       // String.valueOf on a double always includes a fraction, so 10 is sent as 10.0.
       String strValue = String.valueOf(second);

        UnityPlayerEx.UnitySendMessage("SDKService", "OnSeekVideo", strValue);
    }

    public double getVideoProgress()
    {
        // The request is sent but not awaited; the returned value is whatever UnityTransfer holds
        // at this moment.
        UnityPlayerEx.UnitySendMessage("SDKService", "OnRequestVideoProgress", "");
        return UnityTransfer.getInstance().getPlaySeek();
    }

    public void openPhoto(String path)
    {
        UnityPlayerEx.UnitySendMessage("SDKService", "OnPlayPhoto", path);
    }




    public static String getVersion()
    {
        return VERSION;
    }

    public static String getEdition()
    {
        return EDITION;
    }


    public void setScreenOrientation(int nMode)
    {
        // Only modes 1 to 5 are forwarded; 0, 6 or negative values are ignored without notice.
        boolean atLeastOne = (1 <= nMode);
        boolean atMostFive = (5 >= nMode);
        if (atLeastOne && atMostFive)
        {
            String strOrientation = String.valueOf(nMode);
            UnityPlayerEx.UnitySendMessage("SDKService", "OnChangeScreenOrientation", strOrientation);
        }
    }

    private void setInputSrcType(String strSrcType)
    {
        mInuptSrcType = strSrcType;
        UnityPlayerEx.UnitySendMessage("SDKService", "OnSetInputSrc", strSrcType);
    }



    private void setCamDirection(int nCamDirection)
    {
        mCamDirectionType = nCamDirection;
    }



    public void onDestroy()
    {
        UnityTransfer.destroy();
        mUnityPlayerEx.quit();
    }

    public void onPause()
    {
        mUnityPlayerEx.pause();
    }

    public void onResume()
    {
        mUnityPlayerEx.resume();
    }

    public void onConfigurationChanged(Configuration newConfig)
    {
        mUnityPlayerEx.configurationChanged(newConfig);
    }


    public void onWindowFocusChanged(boolean hasFocus)
    {
         mUnityPlayerEx.windowFocusChanged(hasFocus);
    }

    private boolean isReady()
    {
        return UnityTransfer.isReady();
    }


    private int initUnity(Activity actvty)
    {
        Log.d(TAG, "initUnity(): actvty = " + actvty);
        // One input image source is declared before the player is constructed.
        UnityTransfer.setInputImageSrcCount(1);

        //完成 Unity 的初始化
        mUnityPlayerEx = null;
        mUnityPlayerEx = new UnityPlayerEx(actvty);
        if (null == mUnityPlayerEx)
        {
            // A nonzero result makes the constructor throw; -1000 below means the player produced
            // no view.
            return -1001;
        }

        mUnityView = null;
        mUnityView = mUnityPlayerEx.getView();
        if (null == mUnityView)
        {
            return -1000;
        }

        return 0;
    }
}
