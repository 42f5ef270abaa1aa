/*
 * Builds a DevicePreset for the running device from the bundled devices.json asset. fillPresetData
 * reads the asset, then parseLevel walks the JSON tree one key per level using the device's
 * manufacturer, board and model, matching keys ignoring case. At each level a "parents" array is
 * applied first. Then parseLevel recurses into the next matched level, or applies the reached
 * object's own keys and a "*" default through setPreset and setPresetByName. The root object, the
 * lookup path and a text log are kept in static fields that each fillPresetData call resets, so
 * absolute parent links can restart from the root.
 */
package com.vc.model;

import android.content.Context;
import android.os.Build;

import com.vc.app.App;
import com.vc.data.enums.DevicePropertyType;
import com.vc.hwlib.DevicePreset;
import com.vc.utils.txt.FormatHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonDeviceDataParser {
  private final static String TAG = App.class.getSimpleName();

  private static final String UNKNOWN_PRESET = "unknown preset ";
  // configure data
  private static final String JSON_OBJECT_COMMENT = "__comment";
  private static final String DEFAULT_PRESET_JSON_OBJECT = "default-preset";
  private static final String DEFAULT_PRESET_ASTERISK_JSON_OBJECT = "*";
  private static final String PARENTS_JSON_OBJECT = "parents";

  /**
   * Keys from here to decsurface map onto DevicePropertyType values in setPresetByName. enc, dec,
   * encformat, decformat and decsurface take effect only inside an "h264" or "vp8" object.
   */
  private static final String PRESET_IGNORE_PROXIMITY_JSON = "ignore-proxmity";

  private static final String PRESET_FORCE_AEC_JSON = "force-aec";
  private static final String PRESET_MAX_WINDOW_GEOMETRY_JSON = "max-window-geometry";
  private static final String PRESET_CHECK_BAD_ECHO_JSON = "check-bad-echo";
  private static final String PRESET_EXTERNAL_CAMERA_JSON = "external-camera";
  private static final String PRESET_CAMERA_API_OVERRIDE_JSON = "cameraApiOverride";


  private static final String PRESET_HWENCSTEPS = "hwencsteps";
  private static final String PRESET_ECHO_OFFSET = "echo-offset";
  private static final String H264_VIDEOCODEC_JSON_OBJECT = "h264";
  private static final String VP8_VIDEOCODEC_JSON_OBJECT = "vp8";
  private static final String PRESET_ENC = "enc";
  private static final String PRESET_DEC = "dec";
  private static final String PRESET_ENC_FORMAT = "encformat";
  private static final String PRESET_DEC_FORMAT = "decformat";
  private static final String PRESET_DECSURFACE ="decsurface";

  private static final String IGNORELIST_JSON_ARRAY = "ignorelist";
  private static final String DEFAULT_VALUE = "default";
  /**
   * Codec state words read by parseCodecState, compared ignoring case.
   */
  private static final String VCODEC_STATE_WHITE = "white";
  private static final String VCODEC_STATE_BLACK = "black";
  private static final String VCODEC_STATE_DEFAULT = "default";

  /**
   * Root of the parsed file, kept so a parent link containing "/" can be resolved from the top in
   * applyParentPresets.
   */
  private static JSONObject mainJsonObj = null;
  private static String manufacturer = "";
  private static String hwPlatform = "";
  private static String model = "";
  /**
   * Collects the text of "__comment" objects and "parent is empty" notes, one per line, and is
   * reset by each fillPresetData call.
   */
  private static String parseJobInfo = "";

  /**
   * Lookup path in nesting order: manufacturer, then board, then model; each parseLevel call
   * consumes one element.
   */
  private static String[] deviceInfo;



  /**
   * Reads devices.json fully, resets the static state and returns the preset for this device. If
   * the text is not valid JSON, the error is printed and the DevicePreset is returned with nothing
   * set by this class.
   */
  public static DevicePreset fillPresetData(Context context) {
    InputStream is = null;
    try {
      is = context.getAssets().open("devices.json");
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Resetting first keeps the root and comments of an earlier call out of this run.
    mainJsonObj = null;
    parseJobInfo = "";
    manufacturer = Build.MANUFACTURER;
    model = Build.MODEL;
    hwPlatform = Build.BOARD;
    // The order must match the nesting in devices.json, with manufacturer at the top.
    deviceInfo = new String[]{manufacturer, hwPlatform, model};

    ByteArrayOutputStream result = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int length = 0;
    String data = "";
    // Copies the stream in 1024-byte chunks until read returns -1.
    while (true) {
      try {
        if ((length = is.read(buffer)) != -1) {
          result.write(buffer, 0, length);
        } else {
          break;
        }
      } catch (IOException e) {
        e.printStackTrace();
        result.write(buffer, 0, length);
      }
    }
    try {
      is.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Bytes are decoded with the platform default charset.
    data = result.toString();
    DevicePreset ddata = new DevicePreset();

    try {
      mainJsonObj = new JSONObject(data);
      // prevLevelObject is null at the root, so a "default-preset" key there has no upper "*" to
      // fall back to.
      parseLevel(ddata, null, mainJsonObj, deviceInfo);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return ddata;
  }

  /**
   * Applies each key of object except the three skipped ones, with an empty codecString. As a
   * result, codec-only keys outside an h264 or vp8 object are ignored. Keys naming no property,
   * such as "*" or nested device names, reach the default branch and set nothing.
   */
  private static void setPreset(DevicePreset ddata, JSONObject object) {
    String key;
    for (Iterator<String> iter = object.keys(); iter.hasNext(); ) {
      key = iter.next();
      switch (key) {
        case JSON_OBJECT_COMMENT:
        case PARENTS_JSON_OBJECT:
        case DEFAULT_PRESET_JSON_OBJECT:
          break;

        default:
          setPresetByName(ddata, key, object, "");
          break;
      }
    }
  }

  /**
   * Applies one key, matched case-sensitively. codecString is "h264" or "vp8" inside a codec
   * object and picks which property a codec-only key sets. Any exception from reading or
   * converting the value is swallowed, including the debug-mode IllegalStateException from
   * parseCodecState or setCodecFormat. That key is then skipped and the remaining keys still
   * apply.
   */
  private static void setPresetByName(DevicePreset ddata, String key, JSONObject object, String codecString) {
    try {
      switch (key) {
        case PRESET_IGNORE_PROXIMITY_JSON:
          ddata.setBoolean(DevicePropertyType.IGNORE_PROXIMITY, object.getString(PRESET_IGNORE_PROXIMITY_JSON));
          break;
        case PRESET_FORCE_AEC_JSON:
          ddata.setBoolean(DevicePropertyType.FORCE_AEC, object.getString(PRESET_FORCE_AEC_JSON));
          break;
        case PRESET_MAX_WINDOW_GEOMETRY_JSON:
          ddata.setBoolean(DevicePropertyType.MAX_WINDOW_GEOMETRY, object.getString(PRESET_MAX_WINDOW_GEOMETRY_JSON));
          break;

        case PRESET_CHECK_BAD_ECHO_JSON:
          ddata.setBoolean(DevicePropertyType.CHECK_BAD_ECHO, object.getString(PRESET_CHECK_BAD_ECHO_JSON));
          break;

        case PRESET_EXTERNAL_CAMERA_JSON:
          ddata.setBoolean(DevicePropertyType.EXTERNAL_CAMERA, object.getString(PRESET_EXTERNAL_CAMERA_JSON));
          break;

        // decsurface, enc, dec, encformat and decformat do nothing when codecString is empty,
        // which is how setPreset calls this.
        case PRESET_DECSURFACE:
          if (codecString.equalsIgnoreCase(H264_VIDEOCODEC_JSON_OBJECT)) {
            ddata.setBoolean(DevicePropertyType.H264_DECSURFACE, object.getString(PRESET_DECSURFACE));
          } else if (codecString.equalsIgnoreCase(VP8_VIDEOCODEC_JSON_OBJECT)) {
            ddata.setBoolean(DevicePropertyType.VP8_DECSURFACE, object.getString(PRESET_DECSURFACE));
          }
          break;

        case PRESET_ENC:
          if (codecString.equalsIgnoreCase(H264_VIDEOCODEC_JSON_OBJECT)) {
            // enc and dec store 1, 2 or 3 from parseCodecState; for example, "Black" gives 1.
            ddata.setInteger(DevicePropertyType.H264_ENC, parseCodecState(object.getString(PRESET_ENC)));
          } else if (codecString.equalsIgnoreCase(VP8_VIDEOCODEC_JSON_OBJECT)) {
            ddata.setInteger(DevicePropertyType.VP8_ENC, parseCodecState(object.getString(PRESET_ENC)));
          }
          break;
        case PRESET_DEC:
          if (codecString.equalsIgnoreCase(H264_VIDEOCODEC_JSON_OBJECT)) {
            ddata.setInteger(DevicePropertyType.H264_DEC, parseCodecState(object.getString(PRESET_DEC)));
          } else if (codecString.equalsIgnoreCase(VP8_VIDEOCODEC_JSON_OBJECT)) {
            ddata.setInteger(DevicePropertyType.VP8_DEC, parseCodecState(object.getString(PRESET_DEC)));
          }
          break;

        case PRESET_ENC_FORMAT:
          if (codecString.equalsIgnoreCase(H264_VIDEOCODEC_JSON_OBJECT)) {
            setCodecFormat(ddata, DevicePropertyType.H264_ENC_FORMAT, object.getString(PRESET_ENC_FORMAT));
          } else if (codecString.equalsIgnoreCase(VP8_VIDEOCODEC_JSON_OBJECT)) {
            setCodecFormat(ddata, DevicePropertyType.VP8_ENC_FORMAT, object.getString(PRESET_ENC_FORMAT));
          }
          break;

        case PRESET_DEC_FORMAT:
          if (codecString.equalsIgnoreCase(H264_VIDEOCODEC_JSON_OBJECT)) {
            setCodecFormat(ddata, DevicePropertyType.H264_DEC_FORMAT, object.getString(PRESET_DEC_FORMAT));
          } else if (codecString.equalsIgnoreCase(VP8_VIDEOCODEC_JSON_OBJECT)) {
            setCodecFormat(ddata, DevicePropertyType.VP8_DEC_FORMAT, object.getString(PRESET_DEC_FORMAT));
          }
          break;

        case PRESET_HWENCSTEPS:
          // getInt throws when the value cannot be read as an int, and the outer catch then drops
          // only this key.
          ddata.setInteger(DevicePropertyType.HWENCSTEPS, object.getInt(PRESET_HWENCSTEPS));
          break;

        case PRESET_ECHO_OFFSET:
          ddata.setInteger(DevicePropertyType.ECHO_OFFSET, object.getInt(PRESET_ECHO_OFFSET));
          break;

        case PRESET_CAMERA_API_OVERRIDE_JSON:
          ddata.setInteger(DevicePropertyType.CAMERA_API_OVERRIDE, object.getInt(PRESET_CAMERA_API_OVERRIDE_JSON));
          break;

        // Each key of the codec object is applied with codecString set, so
        // {"h264":{"enc":"white"}} sets H264_ENC to 3.
        case H264_VIDEOCODEC_JSON_OBJECT:
          JSONObject h264Obj = object.getJSONObject(H264_VIDEOCODEC_JSON_OBJECT);
          Iterator<String> iterH264 = h264Obj.keys();
          String property;
          while (iterH264.hasNext()) {
            property = iterH264.next();
            setPresetByName(ddata, property, h264Obj, H264_VIDEOCODEC_JSON_OBJECT);
          }
          break;

        case VP8_VIDEOCODEC_JSON_OBJECT:
          JSONObject vp8Obj = object.getJSONObject(VP8_VIDEOCODEC_JSON_OBJECT);
          Iterator<String> iterVp8 = vp8Obj.keys();
          while (iterVp8.hasNext()) {
            property = iterVp8.next();
            setPresetByName(ddata, property, vp8Obj, VP8_VIDEOCODEC_JSON_OBJECT);
          }
          break;

        case IGNORELIST_JSON_ARRAY:
          JSONArray jsonArray = object.getJSONArray(IGNORELIST_JSON_ARRAY);
          String[] ignoreListString = null;
          // An empty array stores null rather than a zero-length array.
          if (jsonArray.length() != 0) {
            ignoreListString = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
              ignoreListString[i] = jsonArray.getString(i);
            }
          }
          ddata.setStringList(DevicePropertyType.IGNORE_LIST, ignoreListString);
          break;

        default:
          break;
      }
    } catch (Exception ex) {

    }
  }

  /**
   * Returns the value of the first key equal to device ignoring case, or null when none matches. A
   * matching key whose value is not an object throws JSONException, which parseLevel catches and
   * treats as no match.
   */
  private static JSONObject findNextLevelForDevice(JSONObject obj, String device) throws JSONException {
    String key;
    for (Iterator<String> iter = obj.keys(); iter.hasNext(); ) {
      key = iter.next();
      if (device.equalsIgnoreCase(key)) {
        return obj.getJSONObject(key);
      }
    }
    return null;
  }

  /**
   * Resolves one level of the device path. When a fragment remains and matches a key, it recurses
   * with that fragment removed. When the path is used up, the object's own keys are set. Whenever
   * no deeper level is entered, the innermost "*" of this level is applied afterwards. Lacking
   * that, a "default-preset" key pulls in the innermost "*" of prevLevelObject.
   */
  private static void parseLevel(DevicePreset ddata, JSONObject prevLevelObject, JSONObject jsonObject, String[] deviceInfo) {
    boolean hasCommentObject = jsonObject.has(JSON_OBJECT_COMMENT);
    boolean hasParentObject = jsonObject.has(PARENTS_JSON_OBJECT);
    boolean hasAsteriskObject = jsonObject.has(DEFAULT_PRESET_ASTERISK_JSON_OBJECT);
    boolean hasDefaultPreset = jsonObject.has(DEFAULT_PRESET_JSON_OBJECT);
    String[] deviceInfoFragment = deviceInfo;
    JSONObject nextLevelObject = null;
    boolean findNextLevel = false;

    if (hasCommentObject) {
      try {
        // Reads the "__comment" nested inside the "__comment" object. A plain string value throws
        // here, and the error is only printed.
        parseJobInfo += jsonObject.getJSONObject(JSON_OBJECT_COMMENT).get(JSON_OBJECT_COMMENT) + "\n";
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    if (hasParentObject) {
      applyParentPresets(ddata, jsonObject);
    }

    // With fragments left, look up the next key; with none left, this object is the device's own
    // entry.
    if (deviceInfoFragment.length > 0) {
      try {
        nextLevelObject = findNextLevelForDevice(jsonObject, deviceInfoFragment[0]);
        if (nextLevelObject != null) {
          findNextLevel = true;
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    } else {
      findNextLevel = false;
      setPreset(ddata, jsonObject);
    }
    if (findNextLevel) {
      // Drops the matched fragment, e.g. {"HTC","b1","M7"} becomes {"b1","M7"} for the next call.
      deviceInfoFragment = Arrays.copyOfRange(deviceInfoFragment, 1, deviceInfoFragment.length);
      parseLevel(ddata, jsonObject, nextLevelObject, deviceInfoFragment);
    } else {
      // Example: for {"HTC","b1","M7"} where the HTC object has no "b1" key, the HTC level's "*"
      // is applied and the model is never consulted.
      if (hasAsteriskObject) {
        try {
          JSONObject asteriskObject = jsonObject.getJSONObject(DEFAULT_PRESET_ASTERISK_JSON_OBJECT);
          // descend to the innermost "*" object
          do {
            hasAsteriskObject = asteriskObject.has(DEFAULT_PRESET_ASTERISK_JSON_OBJECT);
            if (hasAsteriskObject) {
              asteriskObject = asteriskObject.getJSONObject(DEFAULT_PRESET_ASTERISK_JSON_OBJECT);
            }
          } while (hasAsteriskObject);
          setPreset(ddata, asteriskObject);
        } catch (JSONException e) {
          hasAsteriskObject = false;
          e.printStackTrace();
        }
      } else {
        if (!hasAsteriskObject) {
          // The defaults come from the upper level's "*". Parent resolution and the root pass a
          // null prevLevelObject, so nothing is applied there.
          if (hasDefaultPreset && prevLevelObject != null) {
            try {
              JSONObject defaultJsonObject = prevLevelObject.getJSONObject(DEFAULT_PRESET_ASTERISK_JSON_OBJECT);

              do {
                hasAsteriskObject = defaultJsonObject.has(DEFAULT_PRESET_ASTERISK_JSON_OBJECT);
                if (hasAsteriskObject) {
                  defaultJsonObject = defaultJsonObject.getJSONObject(DEFAULT_PRESET_ASTERISK_JSON_OBJECT);
                }
              } while (hasAsteriskObject);
              setPreset(ddata, defaultJsonObject);
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
        }
      }
    }

  }

  /**
   * Applies each entry of the "parents" array in order. An entry containing "/" loses its first
   * "/" and is split into a path resolved from mainJsonObj, so "/HTC/b1" becomes {"HTC","b1"}. Any
   * other entry names a child key of the current object. Returns false and logs "parent is empty"
   * when the array is missing or empty.
   */
  private static boolean applyParentPresets(DevicePreset ddata, JSONObject curJsonObj) {
    JSONArray parentLinkArray = null;
    try {
      parentLinkArray = curJsonObj.getJSONArray(PARENTS_JSON_OBJECT);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    if (parentLinkArray != null && parentLinkArray.length() > 0) {
      String delimeter = "/";
      String[] tempFragmentInfo;
      for (int i = 0; i < parentLinkArray.length(); i++) {
        String link = null;
        try {
          link = parentLinkArray.getString(i);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        if (link != null && link.contains(delimeter)) {
          // absolute path from the root object, e.g. /HTC/board/model
          link = link.replaceFirst("/", "");
          tempFragmentInfo = link.split(delimeter);
          // prevLevelObject is null here, so a "default-preset" at the end of a parent path does
          // not reach an upper level.
          parseLevel(ddata, null, mainJsonObj, tempFragmentInfo);
        } else {
          try {
            // An empty path makes parseLevel apply the child's own parents and keys, then its "*"
            // if present.
            parseLevel(ddata, null, curJsonObj.getJSONObject(link), new String[0]);
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      }
    } else {
      parseJobInfo += "parent is empty\n";
      return false;
    }
    return true;
  }

  /**
   * Maps "white" to 3, "black" to 1, and "default" or any other word to 2, ignoring case. In debug
   * config an unrecognised word throws instead, and setPresetByName's catch then skips the key.
   */
  private static final int parseCodecState(final String strstate) {
    int codecState = 2; // default
    if (strstate.equalsIgnoreCase(VCODEC_STATE_WHITE)) {
      codecState = 3; // whitelist
    } else if (strstate.equalsIgnoreCase(VCODEC_STATE_BLACK)) {
      codecState = 1; // blacklist
    } else if (!strstate.equalsIgnoreCase(VCODEC_STATE_DEFAULT) && App.getConfig().isDebug) {
      throw new IllegalStateException("Unknown codec state: " + strstate);
    }
    return codecState;
  }

  /**
   * Устанавливаем значения для VRend или VEnc формата.
   *
   * @param property DevicePropertyType
   * @param value    String
   */
  private static final void setCodecFormat(final DevicePreset ddata, final DevicePropertyType property, final String value) {
    // null or "default" in any case removes the property instead of setting it.
    if (value != null && !value.equalsIgnoreCase(DEFAULT_VALUE)) {
      int val;
      val = FormatHelper.parseIntSafe(value, -1);
      // The value counts as unparsed only when the first call gives -1 and the second gives -2,
      // i.e. each call returns its own fallback. Text that yields -1 on both calls is stored as
      // -1.
      if (val == -1 && FormatHelper.parseIntSafe(value, -2) == -2) {
        if (App.getConfig().isDebug) {
          throw new IllegalStateException("Wrong encoder format: " + value + " prop " + property);
        } else {
          //for rel mode not damage format
          val = 0;
        }
      }
      ddata.setInteger(property, val);
    } else {
      ddata.clearProperty(property);
    }
  }

}
