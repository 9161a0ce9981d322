/*
 * Shares decoded video with a consumer through per-source external textures, held by one
 * process-wide instance from getInstance(). Callers set the source count, and optionally the
 * sizes, through the static setters and then call init(). init() builds one SurfaceToTexture per
 * source, wraps the first one's SurfaceTexture in a Surface for PiDecoder, and then fires the
 * input-texture listener. Consumers query readiness, textures and IDs through the getters, and
 * isInputTextureSizeChange() copies the decoder's current video size into the stored input sizes.
 * release() or destroy() frees the decoder first, then the Surface, then the textures.
 */
package com.pi.util;

import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;

import com.pi.pidecoder.PiDecoder;

public class UnityTransfer implements PiDecoder.OnUpdataListener{

	private static final String TAG = "UnityTransfer";
	
	public static interface OnUnityIsReadyListener
	{
		public void onUnitysReady();
	}
	
	public static interface OnInputTextureIsReadyListener
	{
		public void onInputTextureIsReady();
	}
	
	public static UnityTransfer mSingle = null;
	
	/**
	 * Number of sources init() builds textures for; 0 makes init() return false. It is static, so
	 * it outlives destroy().
	 */
	private static int mInputImageSrcCount = 0;
	/**
	 * Sized for two sources, so every method that indexes these arrays needs index 0 or 1; other
	 * values throw ArrayIndexOutOfBoundsException.
	 */
	private static int[] mInputWidth = new int[2];
	private static int[] mInputHeight = new int[2];
	
	private SurfaceToTexture[] mSurfaceToTexture = null;
	private Surface[] mSurface = null;
	public PiDecoder mDecoder = null;
	private OnUnityIsReadyListener mOnUnityIsReadyListener = null;
	private OnInputTextureIsReadyListener mOnInputTextureIsReadyListener = null;
	private OnUnityListener mOnUnityListener = null;
	private OnUnityCallBackListener mOnUnityCallBackListener = null;
	private boolean mIsInputTextureSizeChange = false;
	private double mVideoSeek = 0.0;
	/**
	 * Set once init() has built the textures and started the decoder. While it is true, init()
	 * returns true without rebuilding; release() clears it.
	 */
	private boolean mSurfaceIsReady = false;
	
	public int mOutputWidth = 1920;
	public int mOutputHeight = 960;
	
	public void setOnUnityIsReadyListener(OnUnityIsReadyListener l)
	{
		this.mOnUnityIsReadyListener = l;
	}
	
	public void setOnInputTextureIsReadyListener(OnInputTextureIsReadyListener l)
	{
		this.mOnInputTextureIsReadyListener = l;
	}
	
	public static void setInputImageSrcCount(int count){
		mInputImageSrcCount = count;
	}
	
	/**
	 * Stores the sizes as given, with no check for zero or negative values.
	 */
	public static void setInputTextureSize(int index, int width, int height){
		mInputWidth[index] = width;
		mInputHeight[index] = height;
	}
	
	/**
	 * Creates the instance on the first call and returns that same one until destroy() clears it.
	 */
	public static UnityTransfer getInstance(){
		Log.i(TAG, "GetInstance()");
		if(mSingle == null){
			mSingle = new UnityTransfer();
			Log.i(TAG, "new single over");
		}
		return mSingle;
	}
	
	public void setOnUnityListener(OnUnityListener l){
		mOnUnityListener = l;
	}
	public OnUnityListener getOnUnityListener(){
		return mOnUnityListener;
	}
	public void setOnUnityCallBackListener(OnUnityCallBackListener l){
		mOnUnityCallBackListener = l;
	}
	public int getInputImageSrcCount(){
		return mInputImageSrcCount;
	}
	
	/**
	 * Releases and drops the instance, so the next getInstance() builds a fresh one with no
	 * listeners. The static source count and sizes are kept.
	 */
	public static void destroy(){
		Log.i(TAG,"destroy()");
		if(mSingle!=null){
			mSingle.release();
			mSingle = null;
		}
	}
	
	/**
	 * True only when an instance exists, its textures are built, and each of them holds a
	 * SurfaceTexture.
	 */
	public static boolean isReady(){
		if(mSingle == null ||mSingle.mSurfaceToTexture == null){
			return false;
		}
		
		boolean res = true;
		for(int i = 0; i < mSingle.mSurfaceToTexture.length; i++){
			if(!mSingle.mSurfaceToTexture[i].isReady()){
				res = false;
				break;
			}
		}
		return res;
		
	}
	
	/**
	 * Returns null when there is no instance, but throws when the textures are not built or index
	 * is past the last source, e.g. with two sources index 2 throws.
	 */
	public static SurfaceTexture getInputSurfaceTexture(int index) throws Exception{
		if(mSingle == null){
			return null;
		}
		
		if(mSingle.mSurfaceToTexture == null){
			Log.e(TAG,"mSurfaceToTexture = null");
			throw new java.lang.Exception("mSurfaceToTexture = null");
		}
		else if(index >= mSingle.mSurfaceToTexture.length){
			Log.e(TAG, "getPreviewSurfaceTexture() index illegal");
			throw new java.lang.Exception("index illegal");
		}
		else{
			return mSingle.mSurfaceToTexture[index].getSurfaceTexture();
		}
	}
	
	/**
	 * Forwards readiness to the registered listener, if any, and returns true in every case.
	 */
	public boolean unityIsReady(){
		if(this.mOnUnityIsReadyListener!=null){
			Log.d(TAG, "onUnitysReady");
			this.mOnUnityIsReadyListener.onUnitysReady();
		}
		return true;
	}
	
	public void setOutputVideoSize(int width,int height){
		this.mOutputWidth = width;
		this.mOutputHeight = height;
	}
	
	/**
	 * Uses the same checks as getInputSurfaceTexture, but on this instance. The call may block for
	 * up to about a second inside SurfaceToTexture.getSurfaceTextureID().
	 */
	public int getInputSurfaceTextureID(int index) throws Exception{
		Log.d(TAG, "getTextureID()");
		
		if(mSurfaceToTexture == null){
			Log.e(TAG, "mSurfaceToTexture = null");
			throw new java.lang.Exception("mSurfaceToTexture = null");
		}
		else if(index >= mSurfaceToTexture.length){
			Log.e(TAG, "getInputSurfaceTextureID() index illegal");
			throw new java.lang.Exception("index illegal");
		}
		else{
			return mSurfaceToTexture[index].getSurfaceTextureID();
		}
	}
	
	public boolean init()
	{
		Log.d(TAG,"init() begin");
		Log.d(TAG,"init() : mInputImageSrcCount = " + mInputImageSrcCount);
		boolean res = true;
		
		if(!mSurfaceIsReady){
			mSurfaceIsReady = false;
			
			if(mInputImageSrcCount == 0){
				return false;
			}
			
			mSurfaceToTexture = null;
			mSurfaceToTexture = new SurfaceToTexture[mInputImageSrcCount];
			
			if(mSurfaceToTexture.length != mInputImageSrcCount){
				Log.e(TAG, "init() : mSurfaceToTexture.length = " + mSurfaceToTexture.length);
				return false;
			}

			for(int i=0;i<mSurfaceToTexture.length;i++){
				mSurfaceToTexture[i] = new SurfaceToTexture();
			}
			
			// Stops at the first texture whose init() fails, leaving res false.
			for(int i=0;i<mSurfaceToTexture.length;i++){
				res = mSurfaceToTexture[i].init();
				if(!res){
					break;
				}
			}
			// A failed texture has no SurfaceTexture to build the decoder's Surface from.
			if(!res){
				return false;
			}

			// only the first texture is handed to the decoder
			mSurface = new Surface[mSurfaceToTexture.length];
			mSurface[0] = new Surface(mSurfaceToTexture[0].getSurfaceTexture());
			// The listener is registered with the decoder before InitDecoder receives the Surface.
			mDecoder = PiDecoder.GetInstance();
			PiDecoder.GetInstance().RegisterListener(this);
			PiDecoder.InitDecoder(mSurface[0]);
			// Marked ready before the listener fires, so a listener that calls init() again gets
			// true without a rebuild.
			mSurfaceIsReady = true;			
			
			if(this.mOnInputTextureIsReadyListener!=null){
				Log.d(TAG, " mOnInputTextureIsReadyListener.onInputTextureIsReady()");
				this.mOnInputTextureIsReadyListener.onInputTextureIsReady();
			}
			
			Log.d(TAG,"init() : res = " + res);
			Log.d(TAG,"init() over");
		}
		
		return res;
	}
	
	public boolean release()
	{
		Log.d(TAG,"release()");
				
		// Runs only once init() has created the Surface array; the decoder is released before the
		// Surface and textures it renders into.
		if(mSurfaceToTexture != null && mSurface != null){
			PiDecoder.DecoderRelease();
			if(mSurface[0] != null){
				mSurface[0].release();
				mSurface = null;
			}
			mSurfaceIsReady =false;
			for(int i=0;i<mSurfaceToTexture.length;i++){
				mSurfaceToTexture[i].release();
				mSurfaceToTexture[i]=null;
			}
			mSurfaceToTexture = null;
		}
		return true;
	}
	
	public int getInputVideoWidth(int index)
	{
		Log.d(TAG, "getInputVideoWidth(): index = " + index);
		return mInputWidth[index];
	}
	
	public int getInputVideoHeight(int index)
	{
		Log.d(TAG, "getInputVideoHeight(): index = " + index);
		return mInputHeight[index];
	}	
	
	/**
	 * Only stores the value for getPlaySeek().
	 */
	public void setPlaySeek(double seek){
		mVideoSeek = seek;
	}
	public double getPlaySeek(){
		return mVideoSeek;
	}
	
	@Override
	public void onUpdata() {
		
	}
	
	/**
	 * Asks PiDecoder whether the size changed and, if so, writes its current width and height into
	 * both input slots. For example, a decoder reporting 3840 by 1920 makes getInputVideoWidth(0)
	 * and getInputVideoWidth(1) both return 3840.
	 */
	public boolean isInputTextureSizeChange(){
		mIsInputTextureSizeChange = PiDecoder.IsTextureSizeChange();
		if(mIsInputTextureSizeChange){
			Log.d(TAG,"--------isInputTextureSizeChange--------");
			for(int i=0;i<mInputWidth.length;i++){
				mInputWidth[i] = PiDecoder.GetVideoWidth();
				mInputHeight[i] = PiDecoder.GetVideoHeight();
				Log.d(TAG, "mWidth[" + i + "] = " + mInputWidth[i]);
				Log.d(TAG, "mHeight[" + i + "] = " + mInputHeight[i]);
			}
		}
		
		return mIsInputTextureSizeChange;
	}
	
	/**
	 * Sets the flag only; the next isInputTextureSizeChange() overwrites it with the decoder's
	 * answer.
	 */
	public void setInputTextureSizeChange()
	{
		this.mIsInputTextureSizeChange = true;
	}
	 
	
	/**
	 * Passes the message to the callback listener, and drops it when none is set.
	 */
	public void U2NMsg(String msg){
		if(mOnUnityCallBackListener!=null){
			mOnUnityCallBackListener.onUnityCallBackMsg(msg);
		}
	}
}
