/*
 * DataBinderMapperImpl.convertBrIdToString maps these two ids back to their names.
 */
package com.norvevik.leui;

/** The data-binding ids of this app's layouts (normally generated): 0 is every property, vm the OAD screen's view model. */
public class BR {
  public static final int _all = 0;

  public static final int vm = 1;
}
