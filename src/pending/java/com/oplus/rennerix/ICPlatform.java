/*
 * Wraps a native platform handle under the same ownership rules as ICAlgoEvent; with memoryOwn
 * false, the protected constructor gives a view that delete only detaches.
 */
package com.oplus.rennerix;

public class ICPlatform {
  protected transient boolean owned;
  private transient long ptr;

  public ICPlatform() {
    this(RenneRixJNI.new_ICPlatform(), true);
  }

  protected ICPlatform(long cPtr, boolean memoryOwn) {
    owned = memoryOwn;
    ptr = cPtr;
  }

  /**
   * A null wrapper maps to handle 0.
   */
  protected static long getCPtr(ICPlatform obj) {
    return (obj == null) ? 0 : obj.ptr;
  }

  // Frees the native platform only if this wrapper owns it.
  public synchronized void delete() {
    if(ptr != 0) {
      if(owned) {
        owned = false;
        RenneRixJNI.delete_ICPlatform(ptr);
      }
      ptr = 0;
    }
  }

  @Override
  protected void finalize() {
    delete();
  }
  public void useAndroidGLContext() {
    RenneRixJNI.ICPlatform_useAndroidGLContext(ptr, this);
  }
}
