/*
 * Single-method hook that binds a key and value to a Uniform, given an Android Context.
 */
package player;

import android.content.Context;

import com.oplus.vfxsdk.common.Uniform;

public interface UniformBinder<T, K, V> {
   void bindUniform(Context context, K key, V value, Uniform uniform);
}
