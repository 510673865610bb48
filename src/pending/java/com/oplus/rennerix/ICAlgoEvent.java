/*
 * Wraps a native algorithm event held as a long handle: the public constructor allocates and owns
 * it, the setters write type, x and y through RenneRixJNI, and delete or finalize frees it at most
 * once.
 */
package com.oplus.rennerix;

import x7.d_2;

public class ICAlgoEvent {
  protected transient boolean owned;
  private transient long ptr;

  public ICAlgoEvent() {
    this(RenneRixJNI.new_ICAlgoEvent(), true);
  }

  protected ICAlgoEvent(long cPtr, boolean memoryOwn) {
    owned = memoryOwn;
    ptr = cPtr;
  }

  protected static long getCPtr(ICAlgoEvent obj) {
    return (obj == null) ? 0 : obj.ptr;
  }

  // Frees the native event only if this wrapper owns it.
  public synchronized void delete() {
    if(ptr != 0) {
      if(owned) {
        owned = false;
        RenneRixJNI.delete_ICAlgoEvent(ptr);
      }
      ptr = 0;
    }
  }

  @Override
  protected void finalize() {
    delete();
  }
  /**
   * Sends the int returned by value.a() as the native type field.
   */
  public void setType(d_2 value) {
    RenneRixJNI.ICAlgoEvent_type_set(ptr, this, value.a());
  }
  public void setX(int value) {
    RenneRixJNI.ICAlgoEvent_x_set(ptr, this, value);
  }
  public void setY(int value) {
    RenneRixJNI.ICAlgoEvent_y_set(ptr, this, value);
  }
}
