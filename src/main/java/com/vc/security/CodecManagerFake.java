/*
 * Stands in for the codec helper and reports no codecs at all: inquiry does nothing, lookups and
 * MIME getters return null, the support and list checks return false, and the lifecycle calls are
 * no-ops. The holder class creates one shared instance on the first getInstance call.
 */
package com.vc.security;

import android.media.MediaCodecInfo;

import com.vc.interfaces.ICodecHelper;

public class CodecManagerFake implements ICodecHelper {
	
	public static CodecManagerFake getInstance() {
		return SingletonHolder.HOLDER_INSTANCE;
	}
	
	private static class SingletonHolder {
		public static final CodecManagerFake HOLDER_INSTANCE = new CodecManagerFake();
	}
	
	
	@Override
	public void inquiryInstalledCodecList() {}

	@Override
	public MediaCodecInfo getEncoderByMime(String mime) {return null;}

	@Override
	public MediaCodecInfo getDecoderByMime(String mime) {return null;}

	@Override
	public boolean isEncodingSupported() {return false;}

	@Override
	public boolean isDecodingSupported() {return false;}

	@Override
	public String getEcoderMime() {return null;}

	@Override
	public String getDecoderMime() {return null;}

	@Override
	public void configureManager() {}

	@Override
	public void startManager() {}

	@Override
	public void stopManager() {}

	@Override
	public boolean isInWhiteList() {return false;}

	@Override
	public boolean isInBlackList() {return false;}

}
