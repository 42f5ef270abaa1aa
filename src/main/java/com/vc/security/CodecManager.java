/*
 * Finds the device's hardware VP8 and H.264 codecs through MediaCodecList, filters them with the
 * device preset, and hands them to the native layer. inquiryInstalledCodecList drives the whole
 * process: it clears the parallel encoder and decoder lists, lets selectCodec fill them, turns
 * each entry into a VCodecDescriptor, passes the array to SetMediaCodecs, and stores the index
 * that call returns. It then seeds the hardware encode and decode preferences on first launch and
 * copies them into CodecState. The MIME and support getters only read the lists and indexes, so
 * they give results only after inquiryInstalledCodecList has succeeded.
 */
package com.vc.security;

import android.annotation.TargetApi;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;

import com.vc.app.App;
import com.vc.data.enums.DevicePropertyType;
import com.vc.data.preference.PreferencesManager;
import com.vc.hwlib.DevicePreset;
import com.vc.hwlib.codec.CodecState;
import com.vc.interfaces.ICodecHelper;
import com.vc.jnilib.data.VCodecDescriptor;

import java.lang.reflect.Array;
import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class CodecManager implements ICodecHelper {
	public static final String TAG = CodecManager.class.getSimpleName();
	
	/**
	 * MIME types as reported by MediaCodecInfo.getSupportedTypes; these are also the only tags
	 * fourccByTag accepts and the values stored in the tag lists.
	 */
	public static final String CODEC_TAG_VP8 = "video/x-vnd.on2.vp8";
	public static final String CODEC_TAG_MP4 = "video/avc";
	
	/**
	 * Codec names containing this substring are skipped during discovery; names are lowercased
	 * before the check.
	 */
	private static final String SECURE_SUBSTR = ".secure";
	
	private static final boolean PRINT_LOG = false;
	
	/**
	 * Position of the encoder chosen by the native layer within the encoder lists, or -1 when
	 * there is none; it is set from the SetMediaCodecs return value.
	 */
	private int encoderIndex = -1;
	/**
	 * The six encoder lists are parallel: selectCodec appends to all of them together, so one
	 * index names one codec/MIME pair across every list, and a codec supporting both MIME types
	 * appears twice.
	 */
	private ArrayList<MediaCodecInfo> encoderList = new ArrayList<MediaCodecInfo>();
	private ArrayList<String> encoderNameList = new ArrayList<String>();
	private ArrayList<String> encoderTagList = new ArrayList<String>();
	private ArrayList<Integer> encoderProfileList = new ArrayList<Integer>();
	private ArrayList<Integer> encoderLevelList = new ArrayList<Integer>();
	private ArrayList<Integer> encoderColorList = new ArrayList<Integer>();
	
	/**
	 * Set to 0 whenever at least one decoder was found and to -1 otherwise, so getDecoderMime
	 * reports the first decoder found.
	 */
	private int decoderIndex = -1;
	private ArrayList<MediaCodecInfo> decoderList = new ArrayList<MediaCodecInfo>();
	private ArrayList<String> decoderNameList = new ArrayList<String>();
	private ArrayList<String> decoderTagList = new ArrayList<String>();
	private ArrayList<Integer> decoderProfileList = new ArrayList<Integer>();
	private ArrayList<Integer> decoderLevelList = new ArrayList<Integer>();
	private ArrayList<Integer> decoderColorList = new ArrayList<Integer>();
	
	/**
	 * MIME types that discovery accepts, filled by the constructor with VP8 and then H.264;
	 * matching against this list ignores case.
	 */
	private ArrayList<String> supportedMimeList = new ArrayList<String>();

		
	public CodecManager() {
		supportedMimeList.add(CODEC_TAG_VP8);
		supportedMimeList.add(CODEC_TAG_MP4);
	}
	
	private <T> T[] concatenate (T[] a, T[] b) {
	    int aLen = a.length;
	    int bLen = b.length;

	    @SuppressWarnings("unchecked")
		T[] c = (T[]) Array.newInstance(a.getClass().getComponentType(), aLen+bLen);
	    System.arraycopy(a, 0, c, 0, aLen);
	    System.arraycopy(b, 0, c, aLen, bLen);

	    return c;
	}
	
	/**
	 * Maps a MIME tag to the fourcc used by the native layer and the preset. The match ignores
	 * case, and any other tag throws, which inquiryInstalledCodecList turns into a
	 * RuntimeException after resetting its state.
	 */
	public static int fourccByTag(String codecTag) {
		if (codecTag.equalsIgnoreCase(CODEC_TAG_VP8)) {
			return 809006704; // VP8 fourcc
		}
		else if (codecTag.equalsIgnoreCase(CODEC_TAG_MP4)) {
			return 875980918; // H264 fourcc
		}
		else {
			throw new IllegalStateException("Unknown codec tag " + codecTag);
		}
	}
	
	public void inquiryInstalledCodecList() {
		try {
			// State is reset first so that a repeated inquiry starts from empty lists instead of
			// appending to the previous results.
			encoderIndex = -1;
			encoderList.clear();
			encoderNameList.clear();
			encoderTagList.clear();
			encoderProfileList.clear();
			encoderLevelList.clear();
			encoderColorList.clear();
			decoderIndex = -1;
			decoderList.clear();
			decoderNameList.clear();
			decoderTagList.clear();
			decoderProfileList.clear();
			decoderLevelList.clear();
			decoderColorList.clear();
			
			
			VCodecDescriptor[] vcdescArr = null;
			// Defaults sent to the native layer when the API level is below 17 or no codec was
			// found: a null descriptor array, one encoder step and no maximum window geometry.
			int hwEncSteps = 1;
			boolean useMaxWinGeom = false;
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

				selectCodec();
				
				int encodersNum = encoderNameList.size();
				int decodersNum = decoderNameList.size();
				decoderIndex = decodersNum > 0 ? 0 : -1;
				int totalCount = encodersNum+decodersNum;
				
				if (totalCount > 0) {
					DevicePreset preset = App.getDevPreset();
					
					// Encoders take the first slots and decoders follow them; with 2 encoders and
					// 1 decoder, totalCount is 3 and the decoder lands at index 0+2 = 2.
					vcdescArr = new VCodecDescriptor[totalCount];
					for (int i=0; i < encodersNum; i++) {
						VCodecDescriptor descr = new VCodecDescriptor();
						descr.name = encoderNameList.get(i);
						descr.tag = encoderTagList.get(i);
						descr.fourCC = fourccByTag(descr.tag);
						descr.isEncoder = true;
						// The preset may replace the colour format that selectColorSpaceFromArray
						// picked for this codec.
						descr.colourFormat = preset.getColourFormat(descr.fourCC, descr.isEncoder, encoderColorList.get(i));
						// Encoders never decode to a surface; for decoders the preset decides this
						// per fourcc.
						descr.decodeToSurface = false;
						vcdescArr[i] = descr;
					}
					for (int i=0; i < decodersNum; i++) {
						VCodecDescriptor descr = new VCodecDescriptor();
						descr.name = decoderNameList.get(i);
						descr.tag = decoderTagList.get(i);
						descr.fourCC = fourccByTag(descr.tag);
						descr.isEncoder = false;
						descr.colourFormat = preset.getColourFormat(descr.fourCC, descr.isEncoder, decoderColorList.get(i));
						descr.decodeToSurface = preset.getDecodeToSurface(descr.fourCC);
						vcdescArr[i+encodersNum] = descr;
					}	
					
					// Preset values override the defaults only when at least one codec was found.
					hwEncSteps = preset.getInteger(DevicePropertyType.HWENCSTEPS, hwEncSteps);
					useMaxWinGeom = preset.getBoolean(DevicePropertyType.MAX_WINDOW_GEOMETRY, useMaxWinGeom);
				}
			}

			// This call runs on every API level, so below 17 the native layer still receives the
			// null array and the defaults. getEcoderMime treats the returned value as a position
			// in encoderTagList.
			encoderIndex = App.getManagers().getAppLogic().getJniManager().SetMediaCodecs(vcdescArr, hwEncSteps, useMaxWinGeom);
			
			// Runs only after the native call has succeeded; a failure in either call goes to the
			// catch below.
			updateCodecStates(new PreferencesManager(App.getAppContext()));
		}
		catch(Exception ex) {
			// Discovery results are dropped and the exception is rethrown as a RuntimeException
			// that carries only the original message.
			encoderIndex = -1;
			encoderList.clear();
			encoderNameList.clear();
			encoderTagList.clear();
			encoderProfileList.clear();
			encoderLevelList.clear();
			encoderColorList.clear();
			decoderIndex = -1;
			decoderList.clear();
			decoderNameList.clear();
			decoderTagList.clear();
			
			throw new RuntimeException(ex.getMessage());
		}
	}
	
	/**
	 * On the first launch the preferences are seeded from the preset before being read. On every
	 * call the four stored flags are copied into CodecState, so values stored later are the ones
	 * applied.
	 */
	private void updateCodecStates(PreferencesManager pm) {
		if (pm.isFirstAppLaunch()) {
			firstInit(pm);
			pm.firstLaunchOccurred();
		}
		
		// sets static variable
		CodecState.setHardwareVideoEncode_VP8(pm.isUseHardwareEncoded_VP8());
		CodecState.setHardwareVideoEncode_H264(pm.isUseHardwareEncoded_H264());
		CodecState.setHardwareVideoDecode_VP8(pm.isUseHardwareDecoded_VP8());
		CodecState.setHardwareVideoDecode_H264(pm.isUseHardwareDecoded_H264());
		
	}
	
	/**
	 * Each hardware flag becomes true only when the preset reports the whitelisted state for that
	 * fourcc and direction; any other state, including blacklisted, stores false.
	 */
	private void firstInit(PreferencesManager pm){
		DevicePreset preset = App.getDevPreset();
        
        pm.putUseHardwareEncoded_VP8(isWhiteListed(preset.getVCodecState(809006704, true)));
        pm.putUseHardwareEncoded_H264(isWhiteListed(preset.getVCodecState(875980918, true)));
        
        pm.putUseHardwareDecoded_VP8(isWhiteListed(preset.getVCodecState(809006704, false)));
        pm.putUseHardwareDecoded_H264(isWhiteListed(preset.getVCodecState(875980918, false)));
	}
	
	// codec state 3 means the codec is whitelisted
	private static boolean isWhiteListed(int codecState) {
		return codecState == 3;
	}
	
	/**
	 * Appends one entry per accepted codec/MIME pair to either the encoder lists or the decoder
	 * lists, and relies on the caller having cleared them first.
	 */
	private void selectCodec() 
	{
		int numCodecs = 0;
		MediaCodecInfo[] codecInfos = null;
		
		try {
			// API 21 and above enumerate all codecs through a MediaCodecList instance, while older
			// levels use the static count and index accessors. If enumeration throws, numCodecs
			// stays 0 and nothing is added.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				MediaCodecList codecList = new MediaCodecList(MediaCodecList.ALL_CODECS);
				codecInfos = codecList.getCodecInfos();
				numCodecs = codecInfos.length;
			}
			else {
				numCodecs = MediaCodecList.getCodecCount();
			}
		}
		catch(Exception ex) {
			numCodecs = 0;
		}
		
		DevicePreset preset = App.getDevPreset();

		for (int ix = 0; ix < numCodecs; ++ix) {
			MediaCodecInfo codecInfo = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? codecInfos[ix] : MediaCodecList.getCodecInfoAt(ix);
			// Lowercased so that neither the preset ignore check nor the secure-name check depends
			// on case.
			String lcCodecName = codecInfo.getName().toLowerCase();
			
			if (!preset.isVideoCodecIgnored(lcCodecName)) {
				// ignore secure codecs here
				if (!lcCodecName.contains(SECURE_SUBSTR)) {
					// need to enumerate supported types here and test them for a supported colorspace.
					String[] supportedTypes = codecInfo.getSupportedTypes();
					for (String mimeType : supportedTypes) {
						try {
							// A failure while fetching capabilities for one MIME type skips only
							// that type; the catch below moves on to the next one.
							MediaCodecInfo.CodecCapabilities testCaps = codecInfo.getCapabilitiesForType( mimeType );

							// A negative result means no acceptable colour format, so the pair is
							// rejected before any MIME check.
							int color = selectColorSpaceFromArray(testCaps.colorFormats);
							if (0 <= color) {
								for (String supportedMime : supportedMimeList) {
									if (mimeType.equalsIgnoreCase(supportedMime)) {
										MediaCodecInfo.CodecProfileLevel profileLevelToSelectFor = null;
										
										boolean isVP8 = mimeType.equals(CODEC_TAG_VP8);
										boolean isH264 = !isVP8 && mimeType.equals(CODEC_TAG_MP4);
										
										boolean isEnc = codecInfo.isEncoder();
										// This fourcc is looked up in the preset to see whether
										// the codec is blacklisted for this direction.
										int fourcc = isVP8 ? 809006704 : isH264 ? 875980918 :-1;
										int vcodecState = preset.getVCodecState(fourcc, isEnc);
										// codec state 1 means the codec is blacklisted
										if (vcodecState == 1) {
											continue;
										}
										
										if (isH264) {
											profileLevelToSelectFor = SelectCodecTypeProfile264(testCaps.profileLevels);
										}
										else if (isVP8) {
											profileLevelToSelectFor = SelectCodecTypeProfileVP8(testCaps.profileLevels);
										}
										// A pair is accepted even without a matching
										// profile/level; in that case -1 is recorded for both
										// profile and level.
										if (profileLevelToSelectFor != null){
											if (isEnc)
											{
												encoderList.add(codecInfo);
												encoderNameList.add(codecInfo.getName());
												encoderTagList.add(mimeType);
												encoderProfileList.add(profileLevelToSelectFor.profile);
												encoderLevelList.add(profileLevelToSelectFor.level);
												encoderColorList.add(color);
												Log("Found encoder " + codecInfo.getName() + " " + mimeType);
											}
											else
											{
												decoderList.add(codecInfo);
												decoderNameList.add(codecInfo.getName());
												decoderTagList.add(mimeType);
												decoderProfileList.add(profileLevelToSelectFor.profile);
												decoderLevelList.add(profileLevelToSelectFor.level);
												decoderColorList.add(color);
												Log("Found decoder " + codecInfo.getName() + " " + mimeType);
											}
										}
										else {
											if (isEnc) {
												encoderList.add(codecInfo);
												encoderNameList.add(codecInfo.getName());
												encoderTagList.add(mimeType);
												encoderProfileList.add(-1);
												encoderLevelList.add(-1);
												encoderColorList.add(color);
												Log("Found encoder " + codecInfo.getName() + " " + mimeType);
											}
											else {
												decoderList.add(codecInfo);
												decoderNameList.add(codecInfo.getName());
												decoderTagList.add(mimeType);
												decoderProfileList.add(-1);
												decoderLevelList.add(-1);
												decoderColorList.add(color);
												Log("Found decoder " + codecInfo.getName() + " " + mimeType);
											}
										}
									}
								}
							}
						}
						catch (Exception ex) {
							Log("Codec " + mimeType + " capabilities failed, search next.");
						}
					}
				}
			}
		}
	}
	
	/**
	 * Exact, case-sensitive match on the stored MIME, where the first matching entry wins; a null
	 * or unknown MIME returns null.
	 */
	public MediaCodecInfo getEncoderByMime(String mime) {
		int index = mime==null ? -1 : encoderTagList.indexOf(mime);
		return index != -1  ? encoderList.get(index) : null;
	}
	
	public MediaCodecInfo getDecoderByMime(String mime) {
		int index = mime==null ? -1 : decoderTagList.indexOf(mime);
		return index != -1 ? decoderList.get(index) : null;
	}
	
	/**
	 * True only after the native layer returned a non-negative encoder index.
	 */
	public boolean isEncodingSupported() {
		return encoderIndex > -1;
	}
	
	public boolean isDecodingSupported() {
		return decoderIndex > -1;
	}
	
	public String getEcoderMime() {
		return isEncodingSupported() ? encoderTagList.get(encoderIndex) : null;
	}
	
	public String getDecoderMime() {
		return isDecodingSupported() ? decoderTagList.get(decoderIndex) : null;
	}
	
	// Here we select the Baseline profile at the highest Level not above 3.2
	private MediaCodecInfo.CodecProfileLevel SelectCodecTypeProfile264(MediaCodecInfo.CodecProfileLevel[] profiles) { 				 		
		// Non-Baseline entries are ignored. Given Baseline at AVCLevel4, then AVCLevel31, then
		// AVCLevel32: AVCLevel4 is taken first; AVCLevel31 replaces it because the held level is
		// above 3.2 and AVCLevel31 is lower; AVCLevel32 then replaces AVCLevel31 as a higher level
		// not above 3.2. With no Baseline entry the result is null.
		MediaCodecInfo.CodecProfileLevel result = null; 		
		for (MediaCodecInfo.CodecProfileLevel profile : profiles) { 
			if (profile.profile == MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline) {
				if (null == result) {
					result = profile; 
				}
				else if (profile.level > result.level && profile.level <= MediaCodecInfo.CodecProfileLevel.AVCLevel32) {
					result = profile; 
				}
				else if (result.level > MediaCodecInfo.CodecProfileLevel.AVCLevel32 && profile.level < result.level) {
					result = profile;
				}
			} 
		} 
 
		return result; 
	}   
	
	/**
	 * Accepts only an exact VP8ProfileMain / VP8Level_Version0 entry; otherwise returns null.
	 */
	private MediaCodecInfo.CodecProfileLevel SelectCodecTypeProfileVP8(MediaCodecInfo.CodecProfileLevel[] profiles) { 				 		
		MediaCodecInfo.CodecProfileLevel main = null;
		
		for (MediaCodecInfo.CodecProfileLevel profile : profiles) { 
			if (profile.profile == MediaCodecInfo.CodecProfileLevel.VP8ProfileMain &&  profile.level == MediaCodecInfo.CodecProfileLevel.VP8Level_Version0) {
				main = profile; // we prefer Level_Version0
				break;
			} 
		}
				
		return main;
	}
   
	private int[] convertPrimitive(ArrayList<Integer> left, ArrayList<Integer> right) {
        int[] intArray = new int[left.size() + right.size()];
        int j = 0;
        for (Integer i : left) {
            intArray[j++] = i;
        }
        for (Integer i : right) {
            intArray[j++] = i;
        }
        return intArray;
    }

	private int selectColorSpaceFromArray(int[] colorFlags) {
		// this function iterates through the colors to match what we want
		// we preferentially want to find COLOR_FormatYUV420Planar (19)
		// and return it at once; otherwise we pick COLOR_FormatYUV420SemiPlanar (21),
		// also mapping vendor flags 0x7F000xxx (except 0x789) to 21.

		int colorFormat = -1;
		// A null array yields -1, which rejects the codec. Examples: {21, 19} returns 19 at once,
		// {21} returns 21, and {0x7F000789} returns -1.
		if (null != colorFlags) {
			for (int i : colorFlags) {
				if (i == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
					colorFormat = i;
				}
				if (i == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) { // the main YUV420 planar flag is used right away
					return i;
				}
				// Vendor formats are those whose value shifted right by 12 equals 0x7F000:
				// 0x7F000100 gives major 0x7F000 and minor 0x100, so it maps to 21. Minor 0x789
				// leaves colorFormat unchanged.
				int minor = i & 0xFFF;
				int major = i >> 12;
				if (major == 0x7F000) {
					if (minor != 0x789) {
						colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
					}
				}
			}
		}
		return colorFormat;
	}

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Discards every message, so the discovery logging in selectCodec produces no output.
     */
    void Log(String msg) {
    }
    
    
    /*************************/
	/* ICodecHelper methods */
    
	@Override
	public void configureManager() {}
	
	@Override
	public void startManager() {}

	@Override
	public void stopManager() {}

	/**
	 * Constant answers: this helper always reports itself whitelisted and never blacklisted,
	 * whatever discovery found; the lifecycle hooks above do nothing.
	 */
	@Override
	public boolean isInWhiteList() {return true;}
	
	@Override
	public boolean isInBlackList() {return false;}

}
