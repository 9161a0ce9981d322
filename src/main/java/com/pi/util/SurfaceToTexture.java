/*
 * Creates an OpenGL external-OES texture and a SurfaceTexture bound to it, so a producer can
 * render frames into a texture that GL code can sample. init() frees any previous SurfaceTexture
 * and texture, generates a new texture, wraps it, and registers this object as its own frame
 * listener. Each onFrameAvailable then latches the newest frame into that texture. release()
 * undoes init(), and isReady() reports whether a SurfaceTexture currently exists. init() and
 * release() issue GL calls, so they need a current GL context on the calling thread.
 */
package com.pi.util;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

public class SurfaceToTexture implements SurfaceTexture.OnFrameAvailableListener{

	private static final String TAG = "SurfaceToTexture";

	/**
	 * -1 marks that no texture is held; init() and release() delete the texture only when this
	 * differs from -1.
	 */
	private int mSurfaceTextureID = -1;
	private SurfaceTexture mCameraTexture = null;
	private int mWidth = 1920;
	private int mHeight = 960;
	
	public boolean init(){
		Log.d(TAG, "init()");
		boolean res = false;
		// Releasing first lets init() run again without keeping the previous SurfaceTexture or
		// texture alive.
		if(mCameraTexture != null){
			mCameraTexture.release();
			mCameraTexture = null;
		}
		
		if(mSurfaceTextureID != -1){
			int[] textures = new int[]{mSurfaceTextureID};
			GLES20.glDeleteTextures(1, textures, 0);
			int error= GLES20.glGetError();
			if(error != GLES20.GL_NO_ERROR){
				Log.e(TAG,"glDeleteTextures : error " + error);
			}
			mSurfaceTextureID = -1;
		}
		
		mSurfaceTextureID = getCameraTexture();
		
		// A texture name of 0 is treated as failure, so no SurfaceTexture is made, init() returns
		// false and isReady() stays false.
		if(mSurfaceTextureID != 0){
			Log.d(TAG, "init(): mSurfaceTextureID = " + mSurfaceTextureID);
			mCameraTexture = new SurfaceTexture(mSurfaceTextureID);
			// Frames that arrive on this SurfaceTexture are latched by onFrameAvailable below.
			mCameraTexture.setOnFrameAvailableListener(this);
			res = true;
		}
		else{
			Log.e(TAG, "getCameraTexture return 0!");
		}
		return res;
	}
	
	public boolean release() {
		
		Log.d(TAG, "release()");
		
		if(mCameraTexture != null){
			mCameraTexture.release();
			mCameraTexture = null;
		}
		
		if(mSurfaceTextureID != -1){
			int[] textures = new int[]{mSurfaceTextureID};
			GLES20.glDeleteTextures(1, textures, 0);
			int error= GLES20.glGetError();
			if(error != GLES20.GL_NO_ERROR){
				Log.e(TAG,"glDeleteTextures : error " + error);
			}
			mSurfaceTextureID = -1;
		}
		
		return true;
	}

	public boolean isReady(){
		return (mCameraTexture != null);
	}
	
	public SurfaceTexture getSurfaceTexture(){
		return mCameraTexture;
	}
	
	/**
	 * Polls isReady() up to 10 times at 100 ms, so it waits at most about one second. It then
	 * returns the current ID whether or not a SurfaceTexture exists.
	 */
	public int getSurfaceTextureID(){
		Log.d(TAG, "getTextureID()");
		
		for(int i = 0; i < 10 && !isReady(); i++){
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return mSurfaceTextureID;
	}
	
	public int getVideoWidth(){
		Log.d(TAG, "getInputVideoWidth()");
		return mWidth;
	}
	
	public void setVideoWidth(int width){
		Log.d(TAG, "SetVideoWidth(): width = " + width);
		// A width of zero or less falls back to the 1920 default, e.g. setVideoWidth(-5) stores
		// 1920.
		if(width <= 0){
			width = 1920;
		}
		mWidth = width;
	}
	
	public void setVideoHeight(int height){
		Log.d(TAG, "SetVideoHeight(): height = " + height);
		// A height of zero or less falls back to the 960 default.
		if(height <= 0){
			height = 960;
		}
		mHeight = height;
	}
	
	public int getVideoHeight(){
		Log.d(TAG, "getInputVideoHeight()");
		return mHeight;
	}
	
	/**
	 * Generates one texture, binds it to the external OES target that SurfaceTexture needs, and
	 * sets linear filtering with edge clamping. GL errors are logged but not acted on, so the
	 * generated name is returned either way.
	 */
	private int getCameraTexture(){

		int glTextureType = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
		
		int[] textures = new int[1];
		GLES20.glGenTextures(1, textures, 0);
		int error=GLES20.glGetError();
		if(error != GLES20.GL_NO_ERROR){
			Log.e(TAG,"glGenTextures : error " + error);
		}
		
		int texture = textures[0];
		
		GLES20.glBindTexture(glTextureType, texture);
		error=GLES20.glGetError();
		if(error != GLES20.GL_NO_ERROR){
			Log.e(TAG,"glBindTexture : error " + error);
		}
		
		GLES20.glTexParameterf(glTextureType, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameterf(glTextureType, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		
		GLES20.glTexParameteri(glTextureType, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(glTextureType, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		error=GLES20.glGetError();
		if(error != GLES20.GL_NO_ERROR){
			Log.e(TAG,"glTexParameteri : error " + error);
		}
		return texture;
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
		// updateTexImage latches the newest frame into the texture; any exception is printed and
		// swallowed so it does not escape the callback.
		if(surfaceTexture != null){
			try{
				surfaceTexture.updateTexImage();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
	}
}
