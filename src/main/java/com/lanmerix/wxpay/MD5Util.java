/*
 * Computes MD5 digests as lower-case hex; an unknown charset name surfaces as
 * IllegalArgumentException.
 */
package com.lanmerix.wxpay;

import java.security.MessageDigest;

public class MD5Util {
  // lower-case hex MD5 of origin's bytes in the charset charsetname
  public static String MD5Encode(String origin, String charsetname) {
    try {
      byte[] digest = MessageDigest.getInstance("MD5").digest(origin.getBytes(charsetname));
      StringBuffer sb = new StringBuffer();
      for (byte b : digest) {
        // Masking keeps a byte such as -1 at 255, which prints as ff.
        sb.append(String.format("%02x", b & 0xff));
      }
      return sb.toString();
    } catch (Exception e) {
      throw new IllegalArgumentException(e);
    }
  }
}
