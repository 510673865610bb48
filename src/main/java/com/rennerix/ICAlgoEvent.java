/*
 * Wraps a native algorithm event as a Java object. The public constructor allocates the event and
 * takes ownership of it. The setters write an id, type and coordinates into it, and
 * RenneRixApi.injectAlgoEvent hands it to an algorithm. delete, which finalize also runs, frees
 * the native event at most once.
 */
package com.rennerix;

import app.compute.EventType;

public class ICAlgoEvent {
  private transient long nativePtr;
  protected transient boolean memOwn;

  protected ICAlgoEvent(final long ptr, final boolean memOwn) {
    this.memOwn = memOwn;
    nativePtr = ptr;
  }

  protected static long getCPtr(final ICAlgoEvent obj) {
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
        RenneRixJNI.delete_ICAlgoEvent(nativePtr);
      }
      nativePtr = 0;
    }
  }

  public ICAlgoEvent() {
    this(RenneRixJNI.new_ICAlgoEvent(), true);
  }

  public void setId(final int val) {
    RenneRixJNI.ICAlgoEvent_id_set(nativePtr, this, val);
  }

  public void setType(final EventType val) {
    // getOrdinal turns the enum into the int that the native side stores, and a null val throws
    // NullPointerException before any native call.
    RenneRixJNI.ICAlgoEvent_type_set(nativePtr, this, val.getOrdinal());
  }

  public void setX(final float val) {
    RenneRixJNI.ICAlgoEvent_x_set(nativePtr, this, val);
  }

  public void setY(final float val) {
    RenneRixJNI.ICAlgoEvent_y_set(nativePtr, this, val);
  }
}
