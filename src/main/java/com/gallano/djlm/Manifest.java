/*
 * Declares one custom permission name as a string constant.
 */
package com.gallano.djlm;

public final class Manifest {
  public static final class permission {
    public static final String MIPUSH_RECEIVE="com.gallano.weidaijia.permission.MIPUSH_RECEIVE";
  }
}
