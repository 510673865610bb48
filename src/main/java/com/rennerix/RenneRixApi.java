/*
 * Static facade over RenneRixJNI. Contexts and algorithms travel as bare long handles, while
 * platforms and events are passed as wrapper objects whose handle is read with getCPtr. The handle
 * from createContext feeds createAlgo and getDevice, and the handle from createAlgo feeds every
 * parameter, event and execute call. Context handles have no finalizer, so destroyContext is the
 * shown way to release one.
 */
package com.rennerix;

import app.compute.AccelType;
import app.compute.ApiType;
import app.compute.ArchType;

import java.nio.ByteBuffer;

public class RenneRixApi {
  public static long createAlgo(final long contextPtr, final String algoName)                         { return RenneRixJNI.ICCreateAlgo(contextPtr, algoName); }
  public static long createContext(final Object appCtx)                                               { return RenneRixJNI.ICCreateContext(appCtx); }
  /**
   * The three enums reach native code as getOrdinal ints; the wrapper is built with memOwn true,
   * so its delete or finalize frees the platform.
   */
  public static ICPlatform createPlatform(final ArchType archType, final AccelType accelType, final ApiType apiType) {
    return new ICPlatform(
      RenneRixJNI.ICCreatePlatform(archType.getOrdinal(), accelType.getOrdinal(), apiType.getOrdinal()),
      true);
  }
  public static void destroyContext(final long ctxPtr)                                                { RenneRixJNI.ICDestroyContext(ctxPtr); }
  public static void executeAlgo(final long algoPtr)                                                  { RenneRixJNI.ICExecuteAlgo(algoPtr); }
  public static int getAlgoParamGLTexId(final long algoPtr, final int paramId)                        { return RenneRixJNI.ICGetAlgoParamGLTexId(algoPtr, paramId); }
  public static int getAlgoParami(final long algoPtr, final int paramId)                              { return RenneRixJNI.ICGetAlgoParami(algoPtr, paramId); }
  /**
   * A null platform becomes a 0 handle through getCPtr instead of throwing in Java.
   */
  public static long getDevice(final long contextPtr, final ICPlatform platformPtr)                   { return RenneRixJNI.ICGetDevice(contextPtr, ICPlatform.getCPtr(platformPtr), platformPtr); }
  public static void injectAlgoEvent(final long algoPtr, final ICAlgoEvent eventPtr)                  { RenneRixJNI.ICInjectAlgoEvent(algoPtr, ICAlgoEvent.getCPtr(eventPtr), eventPtr); }
  public static void setAlgoParamf(final long algoPtr, final int paramId, final float val)            { RenneRixJNI.ICSetAlgoParamf(algoPtr, paramId, val); }
  public static void setAlgoParami(final long algoPtr, final int paramId, final int val)              { RenneRixJNI.ICSetAlgoParami(algoPtr, paramId, val); }
  /**
   * size is forwarded as given, not taken from the buffer, so the caller keeps it consistent with
   * the region val holds.
   */
  public static void setAlgoParamp(final long algoPtr, final int paramId, final ByteBuffer val, final long size) { RenneRixJNI.ICSetAlgoParamp(algoPtr, paramId, val, size); }
}
