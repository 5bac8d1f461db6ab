/*
 * Switches an activity into a full-screen presentation and back. A presentation forces an
 * orientation, keeps the screen on and hides the system bars, which the user can reveal by
 * swiping. The first set() on an activity snapshots its orientation, keep-on flag, bar visibility
 * and bar behavior. restore() writes that snapshot back and forgets the activity. The "inline"
 * mode is simply a restore.
 */
package expo.modules.orbitacall

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.WindowManager

import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import java.lang.ref.WeakReference

class ScreenPresentation {
  /**
   * Held weakly so a remembered activity can still be garbage-collected after it finishes.
   */
  private var activity: WeakReference<Activity>? = null
  private var keptAwake = false
  private var orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
  private var statusVisible = true
  private var navigationVisible = true
  private var behavior = WindowInsetsControllerCompat.BEHAVIOR_DEFAULT

  fun set(current: Activity, mode: String) {
    // Any other mode throws IllegalArgumentException.
    require(mode in arrayOf("inline", "fullscreen", "landscape", "portrait"))
    if (mode == "inline") return restore()
    // Remember the activity's original state so restore() can put it back
    if (activity?.get() !== current) {
      restore()
      activity = WeakReference(current)
      orientation = current.requestedOrientation
      keptAwake = current.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
      val bars = ViewCompat.getRootWindowInsets(current.window.decorView)
      // If insets are not available yet, the bars are taken as visible.
      statusVisible = bars?.isVisible(WindowInsetsCompat.Type.statusBars()) ?: true
      navigationVisible = bars?.isVisible(WindowInsetsCompat.Type.navigationBars()) ?: true
      behavior = WindowCompat.getInsetsController(current.window, current.window.decorView).systemBarsBehavior
    }
    current.requestedOrientation = when (mode) {
      "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
      "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
      else -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
    }
    current.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    val controller = WindowCompat.getInsetsController(current.window, current.window.decorView)
    controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    controller.hide(WindowInsetsCompat.Type.systemBars())
  }

  fun restore() {
    val current = activity?.get()?.takeIf { !it.isDestroyed }
    if (current != null) {
      current.requestedOrientation = orientation
      // The flag is cleared only if the activity did not already have it before the presentation.
      if (!keptAwake) current.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
      val controller = WindowCompat.getInsetsController(current.window, current.window.decorView)
      controller.systemBarsBehavior = behavior
      // Only bars that were visible are shown again; nothing is hidden here.
      if (statusVisible) controller.show(WindowInsetsCompat.Type.statusBars())
      if (navigationVisible) controller.show(WindowInsetsCompat.Type.navigationBars())
    }
    activity = null
  }
}
