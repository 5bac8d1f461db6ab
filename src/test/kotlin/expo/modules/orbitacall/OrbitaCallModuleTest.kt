/*
 * Checks the OrbitaCall module end to end through ExampleHost. Each test calls module functions by
 * name, then reads Robolectric shadows for tones, window flags and insets, the foreground service
 * and its notification, the wake lock and headless JS tasks. The call helper returns only the log
 * lines that one call added, so a test can match that call's promise outcome and events exactly.
 */
package expo.modules.orbitacall

import android.Manifest
import android.app.Notification
import android.content.ComponentName
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.content.pm.ServiceInfo
import android.media.ToneGenerator
import android.view.WindowInsets
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON

import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat

import com.facebook.react.jstasks.HeadlessJsTaskContext

import expo.modules.orbitacall.example.CallActivity
import expo.modules.orbitacall.example.ExampleHost

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class OrbitaCallModuleTest {
  private val host = ExampleHost()
  private val activity = host.appContext.currentActivity!!
  /**
   * Headless JS tasks started in the app's React context; a started call should hold exactly one,
   * and a stopped call none.
   */
  private val tasks get() = HeadlessJsTaskContext.getInstance(host.app.reactContext).activeTasks

  // What one call printed: its outcome, then any event
  private fun call(name: String, vararg args: Any?): List<String> {
    // Lines logged before this call are skipped, so the result is the promise outcome followed by
    // any events the call sent.
    val from = host.log.size
    host.call(name, *args)
    return host.log.drop(from)
  }

  /**
   * Infix and binds tighter than !=, so this tests just the keep-on bit.
   */
  private fun keptOn() = activity.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0

  @Test
  fun chimeRingsOncePerCallUntilStopped() {
    // Tones start for a, then b, then b after stopChime, then b after stop; the repeated a is
    // kept. That makes four, so stop must also silence the chime, or the last b would be kept.
    for (id in listOf("a", "a", "b")) call("chime", id)
    call("stopChime")
    call("chime", "b")
    call("stop")
    call("chime", "b")
    assertEquals(List(4) { ToneGenerator.TONE_SUP_RINGTONE }, ShadowToneGenerator.getPlayedTones().map { it.type() })
  }

  @Test
  fun landscapeHidesBarsAndInlinePutsBackTheActivity() {
    val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
    val insets = { activity.window.decorView.rootWindowInsets }
    // Starting from portrait rather than a default shows that inline restores the orientation the
    // activity had before.
    activity.requestedOrientation = SCREEN_ORIENTATION_PORTRAIT
    call("setScreenPresentation", "landscape")
    assertEquals(SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
    assertTrue(keptOn())
    assertEquals(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.systemBarsBehavior)
    assertFalse(insets().isVisible(WindowInsets.Type.statusBars()))
    call("setScreenPresentation", "inline")
    assertEquals(SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    assertFalse(keptOn())
    assertEquals(WindowInsetsControllerCompat.BEHAVIOR_DEFAULT, controller.systemBarsBehavior)
    assertTrue(insets().isVisible(WindowInsets.Type.statusBars()))
  }

  @Test
  fun screenPresentationRules() {
    // An unknown presentation name rejects the promise rather than being ignored.
    assertTrue(call("setScreenPresentation", "sideways")[0].startsWith("setScreenPresentation: rejected"))
    // A keep-on flag the activity had stays; moving to another activity puts back the first
    activity.window.addFlags(FLAG_KEEP_SCREEN_ON)
    call("setScreenPresentation", "fullscreen")
    val second = Robolectric.buildActivity(CallActivity::class.java).setup().get()
    host.appContext.currentActivity = second
    call("setScreenPresentation", "portrait")
    // The first activity gets back UNSPECIFIED, its orientation before fullscreen, and keeps the
    // flag it had set itself.
    assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    assertTrue(keptOn())
    assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, second.requestedOrientation)
    // Without a current activity nothing changes
    host.appContext.currentActivity = null
    call("setScreenPresentation", "landscape")
    assertEquals(SCREEN_ORIENTATION_SENSOR_PORTRAIT, second.requestedOrientation)
  }

  @Test
  fun startRunsTheCallInTheForeground() {
    // A null result from start prints as "resolved " with nothing after it.
    assertEquals(listOf("start: resolved "), call("start", "c3"))
    val service = host.service!!.get()
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals(1041, shadowOf(service).lastForegroundNotificationId)
    assertEquals("orbita-call", notification.channelId)
    assertEquals("Órbita · chamada em andamento", notification.extras.getString(Notification.EXTRA_TITLE))
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertEquals("Sair da chamada", notification.actions.single().title)
    // Tapping the notification opens the launcher activity that ExampleHost registered.
    assertEquals(ComponentName(host.app, CallActivity::class.java), shadowOf(notification.contentIntent).savedIntent.component)
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE, service.foregroundServiceType)
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    assertEquals("OrbitaActiveCall", tasks.values.single().taskKey)
  }

  @Test
  fun startRejectsWhenTheCallCannotRun() {
    // The checks run in this order; each precondition is restored before the next call so that it
    // reaches the next check.
    host.appContext.currentActivity = null
    assertTrue(call("start", "c")[0].startsWith("start: rejected APP_NOT_ACTIVE"))
    host.appContext.currentActivity = activity
    shadowOf(host.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
    assertTrue(call("start", "c")[0].startsWith("start: rejected MIC_PERMISSION"))
    shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    host.app.reactStarted = false
    // With React not started the service cannot run the call's JS task, so start fails with
    // CALL_SERVICE.
    assertTrue(call("start", "c")[0].startsWith("start: rejected CALL_SERVICE"))
    // No service is left running after a rejected start.
    assertNull(host.service)
  }

  @Test
  fun stopEndsTheCall() {
    call("start", "c4")
    val service = shadowOf(host.service!!.get())
    // The stopped event carries the call id as its body.
    assertEquals("event stopped {id=c4}", call("stop").last())
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    // Leaving the foreground removes the ongoing notification.
    assertTrue(service.notificationShouldRemoved)
    assertTrue(tasks.isEmpty())
  }

  @Test
  fun leaveFromTheNotificationStopsTheCall() {
    call("start", "c5")
    // Leave goes through the notification, not the module, so no promise line appears; only the
    // event does.
    assertEquals(listOf("event stopped {id=c5}"), call("leave"))
    // The service stopped itself, so runServices destroyed it.
    assertNull(host.service)
  }

  @Test
  fun destroyPutsEverythingBack() {
    call("chime", "a")
    call("start", "c6")
    call("setScreenPresentation", "landscape")
    // Unregistered once: a second destroy does not throw, and the service's broadcast finds no receiver
    host.destroy()
    host.destroy()
    // Destroy restores the orientation the activity had before landscape.
    assertEquals(SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    assertNull(host.service)
    assertFalse(host.log.last().startsWith("event"))
    // The chime was stopped, so the same call rings anew
    call("chime", "a")
    assertEquals(2, ShadowToneGenerator.getPlayedTones().size)
  }
}
