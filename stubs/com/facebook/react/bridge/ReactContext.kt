// Stand-in for React Native (com.facebook.react.bridge): the JS runtime's context and its maps.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper

open class ReactContext(base: Context) : ContextWrapper(base)

/**
 * Lacks React Native's put methods.
 */
interface WritableMap

object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = object : WritableMap {}
}
