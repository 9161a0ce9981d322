/*
 * Feeds H.264 data into a hardware MediaCodec decoder that renders straight to a Surface. The
 * decoder lives in one process-wide singleton reached through static methods, and the fifth byte
 * of each buffer is read as the NAL header. InitDecoder stores the Surface, and OnVideoData hands
 * each buffer to DecodeFrame. DecodeFrame first collects an SPS and then a PPS, starts the codec
 * on the next buffer, then queues input and drains at most one output buffer per call. A rendered
 * frame fires the listener, and an output format change updates the size and raises a one-shot
 * flag.
 */
package com.pi.pidecoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class PiDecoder
{
	private static final String TAG = "Decoder";
	private static final String VERSION = "V0_0_0_170608_beta";

	/**
	 * Created lazily by GetInstance and never reset to null, so every static method works on this
	 * one instance; the static size getters return -1 until it exists.
	 */
	public static PiDecoder mSingle = null;

	private Surface mSurface	= null;

	/**解码器*/
	private MediaCodec mMediaCodec = null;
	/**是否已经开始解码*/
	private boolean mStartDec = false;

    /**
     * Set when the codec reports a new output format; IsTextureSizeChange clears it on read, so
     * each change is reported once.
     */
    private boolean mIsTextureSizeChange = false;

	public OnUpdataListener mOnUpdataListener;

	//
	//	返回值
	//
	public static final int FAIL = -1;
	public static final int SUCCESS = 0;
	/**
	 * These codes come from DecodeFrame, and VALUE_NULL also from OnVideoData when no instance
	 * exists yet.
	 */
	public static final int SET_SPS_OR_PPS = -2;
	public static final int VALUE_NULL = -3;
	public static final int INSUFFICIENT_DATA = -4;

	/**视频输出分辨率宽*/
	private int mWidth = 1920;
	/**视频输出分辨率高*/
	private int mHeight = 960;

	/**SPS标识*/
	private byte[] mSPS = null;
	/**PPS标识*/
	private byte[] mPPS = null;

	public String getVersion()
	{
		return VERSION;
	}

	/**
	 * 注册监听
	 * @param l 监听对象
	 */
	public void RegisterListener(PiDecoder.OnUpdataListener l) {
		mOnUpdataListener = l;
	}

	public interface OnUpdataListener {
		void onUpdata();
	}

	public static PiDecoder GetInstance()
	{
		if (mSingle == null)
		{
			Log.i(TAG, "GetInstance()");
			mSingle = new PiDecoder();
			Log.i(TAG, "new single over");
		}

		return mSingle;
	}


	public static int GetVideoWidth()
	{
		if (mSingle == null)
			return -1;
		return mSingle.mWidth;
	}

	public static int GetVideoHeight()
	{
		if (mSingle == null)
			return -1;
		return mSingle.mHeight;
	}

	/**
	 * Read-and-clear: returns true only on the first poll after a format change, so a caller
	 * resizes its texture once per change.
	 */
	public static boolean IsTextureSizeChange()
	{
		boolean ret = false;


		if (mSingle !=null && mSingle.mIsTextureSizeChange)
		{
            mSingle.mIsTextureSizeChange = false;
			ret = true;
		}

		return ret;
	}


	//
	//初始化，解码器
	//需要传入surface
	public static int InitDecoder(Surface surface)
	{
		// Only stores the surface; the codec is configured later inside DecodeFrame, so the
		// surface must be set before the buffer following the PPS arrives.
		GetInstance().SetSurface(surface);
		return SUCCESS;
	}

	//
	//传入一帧数据，需要数据buff与buff长度
	public static int OnVideoData(byte[] buff, int len)
	{
		if (mSingle == null)
		{
			return PiDecoder.VALUE_NULL;
		}

		return mSingle.DecodeFrame(buff, len);
	}
	//
	//反初始化，解码器
	//
	public static void DecoderRelease()
	{
		if (mSingle != null)
			mSingle.Destroy();
	}


	//
	//设置解码输出的surface
	//
	private void SetSurface(Surface surface)
	{
		mSurface = surface;
	}

	/**
	 * 视频解码实现函数，开始启动解码
	 */
	private void VideoDecodeStart()
	{
		Log.i(TAG, "videoDecodeStart");
		// Runs once; while mMediaCodec stays non-null, later calls do nothing.
		if(mMediaCodec == null)
		{
			try
			{
				mMediaCodec = MediaCodec.createDecoderByType("video/avc");
			}
			catch (Exception e)
			{
				//不支持该解码类型或者无解码器
				Log.e(TAG, "createDecoderByType failed : " + e.toString());
				// Leaves mMediaCodec null, so DecodeFrame returns VALUE_NULL and, with mStartDec
				// still true, tries again on the next buffer.
				return;
			}
			// Built from the current mWidth and mHeight, which are 1920x960 unless an earlier
			// format change updated them; the decoder's real size arrives through
			// INFO_OUTPUT_FORMAT_CHANGED.
			MediaFormat mediaFormat = MediaFormat.createVideoFormat("video/avc", mWidth, mHeight);
			// csd-0 and csd-1 are the codec-specific data keys MediaCodec reads the H.264 SPS and
			// PPS from.
			ByteBuffer bb_sps = ByteBuffer.wrap(mSPS);
			mediaFormat.setByteBuffer("csd-0", bb_sps);
			ByteBuffer bb_pps = ByteBuffer.wrap(mPPS);
			mediaFormat.setByteBuffer("csd-1", bb_pps);

			int width = mediaFormat.getInteger(MediaFormat.KEY_WIDTH);
			int height = mediaFormat.getInteger(MediaFormat.KEY_HEIGHT);

			Log.e(TAG, "VideoDecodeStart: width = " + width + ", height = " + height);

			mMediaCodec.configure(mediaFormat, mSurface, null, 0);
			mMediaCodec.start();
			Log.i(TAG, "-----videoDecodeStart end");
		}
	}

	/**
	 * 解码一帧视频数据，解码器启动前先收集SPS和PPS
	 */
	private int DecodeFrame(byte[] frameData, int frameSize)
	{
		if (mMediaCodec == null)
		{
			// Byte index 4 is read below, so shorter buffers are refused first.
			if (frameSize < 5)
			{
				Log.e(TAG, "length < 5");
				return INSUFFICIENT_DATA;
			}
			if (!mStartDec)
			{
				Log.d(TAG, "mStartDec = false-----");
				// The low five bits give the NAL type, for example 0x67 & 0x1f = 7 (SPS) and 0x68
				// & 0x1f = 8 (PPS); other buffers before the pair is complete fall through to
				// VALUE_NULL.
				int type = frameData[4] & 0x1f;
				if (7 == type)
				{
					Log.d(TAG, "sps");
					//这里得到的sps和pps都带了帧头
					mSPS = Arrays.copyOf(frameData, frameSize);
					return SET_SPS_OR_PPS;
				}
				// A PPS counts only after an SPS, and a later SPS replaces the stored one; because
				// Destroy keeps mSPS, a PPS alone starts decoding again after a release.
				if ((null != mSPS) && (8 == type))
				{
					Log.d(TAG, "pps");
					//这里得到的sps和pps都带了帧头
					mPPS = Arrays.copyOf(frameData, frameSize);
					mStartDec = true;
					return SET_SPS_OR_PPS;
				}
			}
			else
			{
				// On the first buffer after the PPS, the codec is created here and this same
				// buffer is then queued below.
				VideoDecodeStart();
			}
		}
		if ((mMediaCodec == null))
		{
			Log.e(TAG, "null == mMediaCodec");
			return VALUE_NULL;
		}

		ByteBuffer[] codecInputBuffers  = mMediaCodec.getInputBuffers();
		// A timeout of 0 makes this non-blocking; with no free input buffer the data is not
		// queued, yet SUCCESS is still returned.
		int inputBufferIndex = mMediaCodec.dequeueInputBuffer(0);
		if (inputBufferIndex >= 0)
		{
			ByteBuffer inputBuffer = codecInputBuffers[inputBufferIndex];
			inputBuffer.clear();

			// 然后通过 put()往这个ByteBuffer对象中填充数据
			inputBuffer.put(frameData, 0, frameSize);
			mMediaCodec.queueInputBuffer(inputBufferIndex, 0, frameSize, 0, 0);
		}
		MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
		// Also non-blocking, and only one output buffer is handled per call.
		int outputBufferIndex = mMediaCodec.dequeueOutputBuffer(bufferInfo, 0);
		if ((MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED == outputBufferIndex))
		{
			Log.i(TAG, "INFO_OUTPUT_BUFFERS_CHANGED");
		}
		else if ((MediaCodec.INFO_OUTPUT_FORMAT_CHANGED == outputBufferIndex))
		{
			MediaFormat format_pre = mMediaCodec.getOutputFormat();
			int width_pre = format_pre.getInteger(MediaFormat.KEY_WIDTH);
			int height_pre = format_pre.getInteger(MediaFormat.KEY_HEIGHT);
			mWidth = width_pre;
			mHeight = height_pre;
            mIsTextureSizeChange = true;
			Log.e(TAG, "INFO_OUTPUT_FORMAT_CHANGED width=" + width_pre + " height=" + height_pre);

		}
		else if (MediaCodec.INFO_TRY_AGAIN_LATER == outputBufferIndex)
		{
			//暂无可用的输出数据
		}
		else
		{
			if (outputBufferIndex < 0)
			{
				Log.e(TAG,"outputBufferIndex < 0");
			}
			else
			{
				if (outputBufferIndex >= 0)
				{
					// Passing true renders the buffer to the configured Surface before returning
					// it to the codec.
					mMediaCodec.releaseOutputBuffer(outputBufferIndex, true);
					mOnUpdataListener.onUpdata();
				}
			}
		}
		return SUCCESS;
	}
	/**
	 * 销毁解码器对象
	 */
	public void Destroy()
	{
		Log.i(TAG, "Destroy");
		if (null != mMediaCodec)
		{
			mMediaCodec.stop();
			mMediaCodec.release();
			mMediaCodec = null;
		}
		// mSPS and mPPS are kept, and clearing mStartDec means the next codec is built only after
		// another PPS.
		mStartDec = false;
	}
}
