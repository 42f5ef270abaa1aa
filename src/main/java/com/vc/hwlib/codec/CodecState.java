/*
 * Holds four process-wide switches, one for each codec and direction, that say whether hardware
 * video encoding or decoding is on. Each starts false, so a codec stays off until its setter is
 * called.
 */
package com.vc.hwlib.codec;

/**
 * Whether hardware video encoding and decoding are on, per codec.
 */
public class CodecState {
	/**
	 * Volatile, so a value set on one thread is seen by reads on another without a lock.
	 */
	private static volatile boolean sHardwareVideoEncodeVP8;
	private static volatile boolean sHardwareVideoEncodeH264;
	private static volatile boolean sHardwareVideoDecodeVP8;
	private static volatile boolean sHardwareVideoDecodeH264;

	public static void setHardwareVideoEncode_VP8(boolean use) {
		sHardwareVideoEncodeVP8 = use;
	}

	public static void setHardwareVideoEncode_H264(boolean use) {
		sHardwareVideoEncodeH264 = use;
	}

	public static void setHardwareVideoDecode_VP8(boolean use) {
		sHardwareVideoDecodeVP8 = use;
	}

	public static void setHardwareVideoDecode_H264(boolean use) {
		sHardwareVideoDecodeH264 = use;
	}
}
