package com.vc.jnilib.data;

/**
 * A deep link as the engine parsed it.
 */
public class URLProtocolForVisicall {
}
