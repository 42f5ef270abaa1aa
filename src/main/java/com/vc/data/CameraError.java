package com.vc.data;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A camera failure: the step that failed, with its text or the exception's stack trace.
 */
public class CameraError {
	private final String mSource;
	private String mErrorText;
	private String mExceptionStackTrace;

	public CameraError(String source) {
		mSource = source;
	}

	public void setErrorText(String errorText) {
		mErrorText = errorText;
	}

	public void setExceptionStackTrace(String exceptionStackTrace) {
		mExceptionStackTrace = exceptionStackTrace;
	}

	public static String getExceptionStackTrace(Exception e) {
		StringWriter writer = new StringWriter();
		e.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}
}
