package com.ixsadex.connector.plugins.sharepoint.fetcher.resolver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Compares a SharePoint item's {@code FileDirRef} (folder path) with a list's root folder path.
 * Both sides are normalized the same way (trailing slashes dropped, remaining {@code %HH} escapes
 * decoded, lowercased), so they can be compared directly.
 */
public final class ListRootPath {

	private ListRootPath() {
	}

	/**
	 * Whether {@code directory} is the root folder of a list discovered through {@code listRootPath}.
	 * Both sides are normalized first, so a percent-bearing root folder still matches.
	 */
	public static boolean isRoot(String directory, String listRootPath) {
		// A blank root means the list root is unknown, so nothing is ever reported as the root.
		if (directory == null || listRootPath == null || listRootPath.trim().isEmpty()) {
			return false;
		}
		return normalize(directory).equals(normalize(listRootPath));
	}

	/**
	 * Normalizes a folder path for comparison only: drops trailing slashes, decodes the remaining
	 * percent-escapes, and lowercases.
	 */
	public static String normalize(String path) {
		String text = path.trim();
		// Strips every trailing slash, e.g. "/sites/a/Docs//" becomes "/sites/a/Docs".
		while (text.endsWith("/")) {
			text = text.substring(0, text.length() - 1);
		}
		// Lowercasing after decoding makes escaped and literal forms equal, e.g.
		// "Shared%20Documents" and "shared documents" both become "shared documents".
		return decode(text).toLowerCase(Locale.ROOT);
	}

	/**
	 * Decodes the {@code %HH} escapes one level, leaving everything else untouched; a literal
	 * {@code +} stays {@code +}. An escaped separator ({@code %2F}/{@code %5C}) is kept as-is rather
	 * than decoded into a slash.
	 */
	private static String decode(String text) {
		if (text.indexOf('%') < 0) {
			return text;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < text.length(); ) {
			char c = text.charAt(i);
			// A '%' not followed by two hex digits, including one near the end, is copied
			// literally. Bytes are decoded one at a time, so "%C3%A9" is rebuilt as "é".
			if (c == '%' && i + 2 < text.length() && isHexPair(text, i + 1)) {
				int value = hex(text.charAt(i + 1)) * 16 + hex(text.charAt(i + 2));
				// The kept triplet is lowercased later, so "%2F" and "%2f" still compare equal.
				if (value == '/' || value == '\\') {
					// An escaped path separator: decoding it would turn one name into two path
					// segments, so keep the triplet as literal text.
					writeUtf8(bytes, text.substring(i, i + 3));
					i += 3;
				} else {
					// A single decoded byte; invalid UTF-8 becomes U+FFFD when the bytes are read back.
					bytes.write(value);
					i += 3;
				}
			} else {
				// Pass the character through whole, including a surrogate pair.
				int length = Character.isHighSurrogate(c) && i + 1 < text.length() ? 2 : 1;
				writeUtf8(bytes, text.substring(i, i + length));
				i += length;
			}
		}
		// Only one level is decoded: "%2520" becomes "%20", not a space.
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void writeUtf8(ByteArrayOutputStream bytes, String text) {
		byte[] encoded = text.getBytes(StandardCharsets.UTF_8);
		bytes.write(encoded, 0, encoded.length);
	}

	private static boolean isHexPair(String text, int at) {
		return hex(text.charAt(at)) >= 0 && hex(text.charAt(at + 1)) >= 0;
	}

	private static int hex(char c) {
		return Character.digit(c, 16);
	}
}
