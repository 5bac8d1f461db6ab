// Stand-in for React Native (com.facebook.react): how a service finds the app's JS runtime.
package com.facebook.react

import com.facebook.react.bridge.ReactContext

interface ReactApplication {
  val reactHost: ReactHost?
}

interface ReactHost {
  // Null until React has started
  val currentReactContext: ReactContext?
}
