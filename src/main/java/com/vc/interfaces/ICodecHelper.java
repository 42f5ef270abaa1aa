/*
 * Declares how the device's video codecs are looked up by MIME type for encoding and decoding,
 * with support checks and white and black list checks.
 */
package com.vc.interfaces;

import android.media.MediaCodecInfo;

/**
 * The device's video codecs handed to the engine.
 */
public interface ICodecHelper extends IManager {

	void inquiryInstalledCodecList();

	MediaCodecInfo getEncoderByMime(String mime);

	MediaCodecInfo getDecoderByMime(String mime);

	boolean isEncodingSupported();

	boolean isDecodingSupported();

	String getEcoderMime();

	String getDecoderMime();

	boolean isInWhiteList();

	boolean isInBlackList();
}
