// Stand-in for Expo's module runtime (expo.modules.kotlin): the host app hands its modules these.
package expo.modules.kotlin

import android.app.Activity

import com.facebook.react.bridge.ReactContext

/** What a JS promise offers the native side: it settles once, resolved or rejected. */
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

/** The app as its modules see it; events go to the listener the app set. */
class AppContext(val reactContext: ReactContext?, val onEvent: (name: String, body: Map<String, Any?>) -> Unit) {
  // The activity in front, as the app tracks it
  var currentActivity: Activity? = null
}
