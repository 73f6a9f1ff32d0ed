/*
 * Holds one custom permission name as a string constant, reached through a nested holder class.
 */
package com.drarolia.burn;

public final class Manifest {
  public static final class permission {
    public static final java.lang.String JPUSH_MESSAGE ="com.drarolia.burn.permission.JPUSH_MESSAGE";
  }
}
