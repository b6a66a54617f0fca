/*
 * Holds the custom permission name string as a code constant.
 */
package com.calmetec.katamba;

public final class Manifest
{
  
  public static final class permission
  {
    public static final String C2D_MESSAGE = "com.calmetec.katamba.permission.C2D_MESSAGE";
  }
}
