/*
 * Wraps a native platform handle; RenneRixApi.createPlatform builds it with ownership, delete or
 * finalize releases it once, and useAndroidGLContext passes the wrapper along so it stays
 * reachable during the native call.
 */
package com.rennerix;

public class ICPlatform {
  private transient long nativePtr;
  protected transient boolean memOwn;

  protected ICPlatform(final long ptr, final boolean memOwn) {
    this.memOwn = memOwn;
    nativePtr = ptr;
  }

  protected static long getCPtr(final ICPlatform obj) {
    return (obj == null) ? 0 : obj.nativePtr;
  }

  @Override
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (nativePtr != 0) {
      if (memOwn) {
        memOwn = false;
        RenneRixJNI.delete_ICPlatform(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public void useAndroidGLContext() {
    RenneRixJNI.ICPlatform_useAndroidGLContext(nativePtr, this);
  }
}
