package com.vc.utils.file;

import java.io.File;

/**
 * Lists a directory tree, one line per file with its size in bytes.
 */
public class ListFilesUtils {
	public static String listFiles(File dir) {
		StringBuilder sb = new StringBuilder();
		appendFiles(sb, dir);
		return sb.toString();
	}

	private static void appendFiles(StringBuilder sb, File dir) {
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				sb.append(file.getAbsolutePath()).append("/\n");
				appendFiles(sb, file);
			} else {
				sb.append(file.getAbsolutePath()).append(' ').append(file.length()).append('\n');
			}
		}
	}
}
