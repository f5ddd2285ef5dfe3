/*
 * Stand-in for the com.sun.image.codec.jpeg package, which is gone from the JDK: a small JPEG
 * encoder that hands the work on to javax.imageio.
 */
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public final class JPEGCodec {
  private JPEGCodec() {
  }

  public static JPEGImageEncoder createJPEGEncoder(OutputStream out) {
    return new JPEGImageEncoder(out);
  }
}
