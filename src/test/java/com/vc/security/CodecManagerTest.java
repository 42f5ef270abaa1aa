/*
 * Registers codec entries with Robolectric's codec list, then lets the application start, and that
 * start runs the codec inquiry. The test checks which codecs reach the engine through
 * SetMediaCodecs and the per-codec codec calls, which encoder and decoder the codec helper reports
 * afterwards, and what the first launch writes into the preferences. LazyApplication delays
 * creating the application until it is first asked for, so addCodec runs before the inquiry.
 */
package com.vc.security;

import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import com.vc.app.App;
import com.vc.data.preference.PreferencesManager;
import com.vc.interfaces.ICodecHelper;
import com.vc.testing.EngineRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineRecorder.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class CodecManagerTest {

	/**
	 * Builds one codec info for the given mime with a 640x480 video format, a single color format
	 * and an AVC baseline profile at level 3.1, whatever the mime.
	 */
	private static void addCodec(String name, String mime, boolean encoder, int colorFormat) {
		CodecProfileLevel level = new CodecProfileLevel();
		level.profile = CodecProfileLevel.AVCProfileBaseline;
		level.level = CodecProfileLevel.AVCLevel31;
		MediaCodecInfo info = MediaCodecInfoBuilder.newBuilder()
				.setName(name)
				.setIsEncoder(encoder)
				.setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
						.setMediaFormat(MediaFormat.createVideoFormat(mime, 640, 480))
						.setIsEncoder(encoder)
						.setColorFormats(new int[]{colorFormat})
						.setProfileLevels(new CodecProfileLevel[]{level})
						.build())
				.build();
		ShadowMediaCodecList.addCodec(info);
	}

	@Test
	public void devicesCodecsReachTheEngine() {
		addCodec("hw.vp8.encoder", CodecManager.CODEC_TAG_VP8, true, CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		addCodec("hw.avc.decoder", CodecManager.CODEC_TAG_MP4, false, CodecCapabilities.COLOR_FormatYUV420Planar);
		addCodec("hw.avc.decoder.secure", CodecManager.CODEC_TAG_MP4, false, CodecCapabilities.COLOR_FormatYUV420Planar);
		addCodec("hw.avc.noformat", CodecManager.CODEC_TAG_MP4, true, CodecCapabilities.COLOR_FormatSurface);

		// the start makes the codec inquiry
		RuntimeEnvironment.getApplication();
		ICodecHelper codecs = App.getManagers().getAppLogic().getCodecHelper();

		// the preset's hwencsteps (3) comes with the codecs
		assertTrue(EngineRecorder.called("SetMediaCodecs", 2, 3, false));
		assertTrue(EngineRecorder.called("codec", "hw.vp8.encoder", CodecManager.CODEC_TAG_VP8, true));
		assertTrue(EngineRecorder.called("codec", "hw.avc.decoder", CodecManager.CODEC_TAG_MP4, false));
		// the engine chose encoder 0
		assertEquals(CodecManager.CODEC_TAG_VP8, codecs.getEcoderMime());
		// The decoder found for the MP4 mime is the plain one, not the one whose name ends in
		// secure.
		assertEquals("hw.avc.decoder", codecs.getDecoderByMime(CodecManager.CODEC_TAG_MP4).getName());
		assertEquals(CodecManager.CODEC_TAG_MP4, codecs.getDecoderMime());

		// the first launch takes the preset's white list into the settings
		PreferencesManager pm = new PreferencesManager(App.getAppContext());
		assertTrue(pm.isUseHardwareEncoded_H264());
		assertTrue(pm.isUseHardwareDecoded_VP8());
		// The first-launch flag reads false once the start has copied the preset's list.
		assertFalse(pm.isFirstAppLaunch());
	}
}
