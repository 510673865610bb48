/*
 * Base for ContextSource implementations that keep the Context given at construction.
 */
package provider2

import android.content.Context

abstract class ContextHolder(val context: Context): ContextSource
