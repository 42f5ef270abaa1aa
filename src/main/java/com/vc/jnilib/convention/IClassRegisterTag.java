package com.vc.jnilib.convention;

/**
 * An engine callback object; the engine knows it by its tag.
 */
public interface IClassRegisterTag {
	String getTag();
}
