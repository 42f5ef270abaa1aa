package com.vc.jnilib.data;

/**
 * One of the device's video codecs, handed to the engine.
 */
public class VCodecDescriptor {
	public String name;
	public String tag;
	public int fourCC;
	public boolean isEncoder;
	public int colourFormat;
	public boolean decodeToSurface;
}
