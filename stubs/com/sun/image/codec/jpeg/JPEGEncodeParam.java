/*
 * Stand-in for the com.sun.image.codec.jpeg package, which is gone from the JDK: the encoding
 * parameters, of which only the quality is used.
 */
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam {
  private float quality = 0.75f;

  /** Quality from 0 to 1; the table flag is accepted as the old call passes it (javax.imageio builds its tables from the quality). */
  public void setQuality(float quality, boolean forceBaseline) {
    this.quality = Math.max(0f, Math.min(1f, quality));
  }

  public float getQuality() {
    return quality;
  }
}
