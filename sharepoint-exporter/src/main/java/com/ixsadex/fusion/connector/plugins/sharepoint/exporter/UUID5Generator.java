/*
 * Hashes a string with SHA-1 after the namespace bytes, sets the version and variant bits as a
 * version 5 UUID would, then XORs the UUID's two 64-bit halves into one long.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Name-based (version 5, SHA-1) UUIDs of strings in the URL namespace, folded to a long.
 */
public class UUID5Generator {

  private static final byte[] URL_NAMESPACE = ByteBuffer.allocate(16)
      .putLong(0x6ba7b8119dad11d1L).putLong(0x80b400c04fd430c8L).array();

  public static long toLongUUID5(String name) {
    MessageDigest sha1;
    try {
      sha1 = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
    sha1.update(URL_NAMESPACE);
    byte[] hash = sha1.digest(name.getBytes(StandardCharsets.UTF_8));
    hash[6] = (byte) ((hash[6] & 0x0f) | 0x50);
    hash[8] = (byte) ((hash[8] & 0x3f) | 0x80);
    // Only the first 16 of SHA-1's 20 bytes form the UUID. The two getLong calls read bytes 0 to
    // 7, then 8 to 15.
    ByteBuffer uuid = ByteBuffer.wrap(hash, 0, 16);
    return uuid.getLong() ^ uuid.getLong();
  }
}
