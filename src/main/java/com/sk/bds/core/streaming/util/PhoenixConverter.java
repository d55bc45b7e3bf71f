/*
 * Static helpers that rewrite numbers at the bit level by flipping the sign bit, with extra
 * arithmetic for floating point.
 */
package com.sk.bds.core.streaming.util;

import java.io.Serializable;

public class PhoenixConverter implements Serializable {

  private static final long serialVersionUID = 2L;



  public static double convertDouble(double value) {
      long bitmask = 0x8000000000000000L;
      long complement = 0xffffffffffffffffL;
      long valBit = Double.doubleToRawLongBits(value);
      long result = 0;
      // complement is -1, so complement - x + 1 equals -x; a negative input's sign-flipped bits
      // are negated and then flipped again. -0.0 is not below zero, so it takes the other branch.
      if (value < 0) {
          result = ((complement - (valBit ^ bitmask)) + 1) ^ (bitmask);
      } else {
          // Example: 0.0 has all-zero bits and becomes 0x8000000000000001.
          result = (valBit ^ bitmask) + 1;
      }
      return Double.longBitsToDouble(result);
  }

    public static float convertFloat(float value) {
        int bitmask = 0x80000000;
        int complement = 0xffffffff;
        int valBit = Float.floatToRawIntBits(value);
        int result = 0;
        if (value < 0) {
            result = ((complement - (valBit ^ bitmask)) + 1) ^ (bitmask);
        } else {
            result = (valBit ^ bitmask) + 1;
        }
        return Float.intBitsToFloat(result);
    }

    /**
     * Flipping the sign bit maps MIN_VALUE to 0, -1 to 0x7fffffff and 0 to 0x80000000, so the
     * unsigned order of results matches the signed order of inputs.
     */
    public static int convertInteger(int value) {
      int bitmask = 0x80000000;
      return value ^ bitmask;
    }

    public static long convertLong(long value) {
        long bitmask = 0x8000000000000000L;
        return value ^ bitmask;
    }
}
