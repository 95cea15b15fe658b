/*
 * Holds one permission name string as the constant C2D_MESSAGE.
 */
package com.ralvirex.premium;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.ralvirex.taxibooker.gemini.egham.permission.C2D_MESSAGE";
  }
}
