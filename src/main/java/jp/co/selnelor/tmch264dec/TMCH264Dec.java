/*
 * Wraps a native H.264 decoder behind a license check. Init runs LicenseAuthTask, spins until it
 * finishes, accepts only AUTH_CORRECT or WITHIN_LIMIT, parses the hex auth number and passes a
 * value derived from it to InitNative, which fills the native handle in mNative. SetStream splits
 * the byte data at 00 00 00 01 start codes and feeds each NAL to the native decoder until one
 * yields a picture, which it copies into mImage with its size in mWidth and mHeight for the
 * getters. The order is Init, then SetStream and the getters, then Final.
 */
package jp.co.selnelor.tmch264dec;

import android.content.Context;
import android.util.Log;

public final class TMCH264Dec {

	// Wrapper for TMCH264DecNative.

	// Const Value.
	public static final int TMCH264DEC_STATUS_OK         = 0x00000000;
	/**
	 * A decoded picture is ready to fetch.
	 */
	public static final int TMCH264DEC_STATUS_OUT_IMAGE  = 0x00000001;

	public static final int TMCH264DEC_ERROR_LISENCE = -1000;
	public static final int TMCH264DEC_ERROR_MEMORY  = -1001;
	public static final int TMCH264DEC_ERROR_INIT    = -1002;
	public static final int TMCH264DEC_ERROR_DECODE  = -1003;

	/**
	 * Single-element arrays act as out-parameters for the native calls.
	 */
	private long[] mNative  = new long[1]; /// TMCH264DecNative Handle.
	private byte[] mImage   = null;        /// Temp Image.
	private int[]  mWidth   = {0};         /// Image Width
	private int[]  mHeight  = {0};         /// Image Height

	// License Related.
	private Context     mContext = null;
	private long        mLicense = 0;
	/**
	 * Only the first Init on an instance forces online authentication; later ones may use the
	 * offline cache.
	 */
	private boolean     mFirstInit = true;
	private boolean     mInit = false;
	private LicenseAuthTask authTask = null;
	private String authState = "";

	// Load the native library.
	static {
		System.loadLibrary("TMCH264DecNative");
	}

	public TMCH264Dec(Context context) {
		mContext = context;
	}

	// Versionの取得
	public final int GetVersion() {
		return GetVersionNative();
	}

	// 初期化
	public final int Init(String licenseID) {

		if (mInit) {
			Log.e("TMCH264Dec", "Multiple Initialize.");
			return TMCH264DEC_ERROR_INIT;
		}
		
		// ライセンス認証
		authTask = new LicenseAuthTask(mContext, mFirstInit);
		mFirstInit = false;
		
		// Blocks the calling thread, polling every 1 ms until doInBackground finishes; an
		// interrupt is logged and polling goes on.
		authTask.execute(licenseID, "SNJP");
		
		while (!authTask.isDone()) {
			
			try {
				Thread.sleep(1);
			} catch(InterruptedException e) {
				e.printStackTrace();
			}
		}
		authState = authTask.resolveResult();
		
		//結果の判定
		if (!(authState.equals(authTask.AUTH_CORRECT) || authState.equals(authTask.WITHIN_LIMIT))) {
			return TMCH264DEC_ERROR_LISENCE;
		}
		
		// ライセンスキーの取得
		mLicense = Long.parseLong(authTask.getResult(), 16);

		// 初期化
		byte[] pmImage = new byte[1];
		int status = InitNative(mLicense ^ 0x6e7d8c9aL, pmImage, 0 /* Default Image Space */, mNative);
		if (status == TMCH264DEC_STATUS_OK) {
			// mInit is set only on OK, so a failed Init can be retried.
			mInit = true;
		}
		return status;
	}

	// 終了処理
	public final int Final() {
		if (mInit) {
			FinalNative(mNative[0]);
			// Repeated calls after the first do nothing.
			mInit = false;
		}
		return TMCH264DEC_STATUS_OK;
	}

	// NALをDecoderに流しこむ
	// pmStream の offset から length バイトだけを走査する。
	public final int SetStream(byte[] pmStream, int offset, int length) {

		if (!mInit) {
			Log.e("TMCH264Dec", "No Initialize.");
			return TMCH264DEC_ERROR_INIT;
		}

		int head    = 0;
		int tail    = 0;
		int end     = offset + length;
		int status  = TMCH264DEC_STATUS_OK;
		
		// head is the first start code at or after offset, or end if none.
		head = findNalBoundary(pmStream, offset, end);
		
		// Each NAL runs from its start code up to the next one or to end; fewer than five
		// remaining bytes are not decoded.
		while (head < end - 4) {
			
			tail = findNalBoundary(pmStream, head + 1, end);
			status = DecodeNALNative(mNative[0], pmStream, head, tail - head);
			head = tail;
			
			if (status == TMCH264DEC_STATUS_OUT_IMAGE) {
				
				GetSizeNative(mNative[0], mWidth, mHeight);
				// Computed as long with 3/2 bytes per pixel, so overflow is caught: 1920x1080
				// gives 3,110,400 bytes.
				long frameSize = (long) mWidth[0] * mHeight[0] * 3/2;
				if (mWidth[0] <= 0 || mHeight[0] <= 0 || frameSize > Integer.MAX_VALUE) {
					Log.e("TMCH264Dec", "Invalid Image Size.");
					status = TMCH264DEC_ERROR_DECODE;
					break;
				}
				mImage = new byte[(int) frameSize];
				GetImageNative(mNative[0], mImage);
				// Stops at the first picture; later NALs in the buffer are not decoded in this
				// call.
				break;
			}
		}
		
		return status;
	}
	
	// end より前の次のスタートコード(00 00 00 01)の先頭位置を返す。見つからなければ end を返す。
	private static int findNalBoundary(byte[] data, int start, int end) {
		// Scans for the 01 byte and checks the three bytes before it. A nonzero byte can only end
		// a start code, so the scan jumps 4; a zero may belong to one, so it steps 1.
		int index = start + 3;
		byte[] start_code = {0,0,0,1};
		
		while (index < end) {
			if (data[index] == start_code[3]) {
				if (data[index-1] == start_code[2] &&
					data[index-2] == start_code[1] &&
					data[index-3] == start_code[0]) {
					index = index - 3;
					break;
				}
				index = index + 4;
				
			} else if (data[index] == start_code[2]) {
				index = index + 1;
				
			} else {
				index = index + 4;
			}
		}
		// Jumps can pass end, so the result is clamped to end.
		return Math.min(index, end);
	}

	// デコードされたImageを取り出す。
	public final byte [] GetImage() {
		// Returns the last decoded picture, or null until one is decoded; each picture gets a new
		// array.
		return mImage;
	}

	// 画像の幅を取得。
	public final int GetWidth() {
		return mWidth[0];
	}

	// 画像の高さを取得
	public final int GetHeight() {
		return mHeight[0];
	}

	// Declaration of JNI.

	private native int GetVersionNative();
	private native int InitNative(long pmLicense, byte[] pmImage, int pmImageSize, long[] pmNative);
	private native int FinalNative(long pmNative);
	private native int DecodeNALNative(long pmNative, byte[] pmNAL, int offset, int length);
	private native int GetSizeNative(long pmNative, int[] pmWidth, int[] pmHeight);
	private native int GetImageNative(long pmNative, byte[] image);
}
