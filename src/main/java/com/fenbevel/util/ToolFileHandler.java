/*
 * Static helpers for files on the device: the external storage root, deletion, existence and size
 * checks, and an MD5 digest streamed from a file in 8 KB reads.
 */
package com.fenbevel.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ToolFileHandler {

	public static String getSDRootPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static boolean deleteFile(String path) {
		File file = new File(path);
		// Only regular files are deleted. A directory or a missing path gives false and is left
		// untouched.
		return file.isFile() && file.delete();
	}

	/**
	 * True for directories as well as files.
	 */
	public static boolean fileIsExists(String path) {
		return new File(path).exists();
	}

	/**
	 * Size in bytes, 0 when the file is missing.
	 */
	public static long getFileSizes(String path) {
		return new File(path).length();
	}

	/**
	 * Lower-case hex MD5 of the file, or null when it can't be read.
	 */
	public static String md5sum(String path) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			InputStream is = new FileInputStream(path);
			byte[] buf = new byte[8192];
			int n;
			while ((n = is.read(buf)) != -1) {
				md.update(buf, 0, n);
			}
			is.close();
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				// %02x pads each byte to two digits and prints negative bytes unsigned: 10 becomes
				// 0a and -1 becomes ff. A 16-byte digest therefore yields 32 characters.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (IOException | NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}
}
