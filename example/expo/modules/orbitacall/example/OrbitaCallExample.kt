/*
 * Drives the OrbitaCall module under Robolectric the way a host app would. ExampleApp supplies a
 * React context that reactStarted can hide. ExampleHost sets up a launcher activity and the mic
 * permission, then loads the module class named in expo-module.config.json. Each call either goes
 * to the module or fires the notification's leave action, and every promise outcome or event is
 * printed and added to log. After each call, runServices pumps the main looper and starts or
 * destroys OrbitaCallService until nothing is pending. OrbitaCallExample runs the calls listed in
 * a system property in order, then destroys the module.
 */
package expo.modules.orbitacall.example

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper

import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.bridge.ReactContext

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.ModuleHolder
import expo.modules.orbitacall.OrbitaCallService

import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

import java.io.File

class ExampleApp : Application(), ReactApplication {
  val reactContext by lazy { ReactContext(this) }
  var reactStarted = true
  override val reactHost =
    object : ReactHost {
      // Gives null while reactStarted is false, so a test can make React look not yet started.
      override val currentReactContext get() = reactContext.takeIf { reactStarted }
    }
}

class CallActivity : Activity()

/**
 * Plays the app that loads OrbitaCall, and the part of Android that Robolectric leaves out: it
 * runs the services the app starts and destroys them once stopped.
 */
class ExampleHost {
  /**
   * The cast fails unless Robolectric runs with ExampleApp as its application.
   */
  val app = RuntimeEnvironment.getApplication() as ExampleApp
  val log = mutableListOf<String>()
  val appContext = AppContext(app.reactContext) { name, body -> say("event $name $body") }
  val module: ModuleHolder
  /**
   * Non-null from the service's first start until runServices destroys it, so it shows whether the
   * service runs.
   */
  var service: ServiceController<OrbitaCallService>? = null
  /**
   * Incremented on every start, so each delivered start gets a new id.
   */
  private var startId = 0

  init {
    val launcher = ComponentName(app, CallActivity::class.java)
    // Registers CallActivity as the launcher, so a lookup of the app's launch intent resolves to
    // it.
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app.packageManager).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    // Granted up front; a test denies it to see start rejected.
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    appContext.currentActivity = Robolectric.buildActivity(CallActivity::class.java).setup().get()
    // The module that autolinking would load
    val config = JSONObject(File("expo-module.config.json").readText())
    // The path is relative to the working directory, so this must run from the module's root; only
    // the first listed module is loaded.
    module = ModuleHolder(config.getJSONObject("android").getJSONArray("modules").getString(0), appContext)
  }

  private fun say(line: String) = println(line).also { log += line }

  /** Calls a function as JS does; "leave" taps the notification's "Sair da chamada" action. */
  fun call(name: String, vararg args: Any?) {
    if (name == "leave") {
      // single() throws unless exactly one notification is posted, so leave needs a running call.
      val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
      notification.actions.single { it.title == "Sair da chamada" }.actionIntent.send()
    } else {
      module.call(
        name,
        args.toList(),
        object : Promise {
          // A null result prints nothing after "resolved ", which leaves a trailing space, as in
          // "start: resolved ".
          override fun resolve(value: Any?) = say("$name: resolved ${value ?: ""}")

          override fun reject(code: String, message: String?, cause: Throwable?) = say("$name: rejected $code $message")
        },
      )
    }
    // The module starts and stops its service only through intents that the shadow records, so
    // every call must be followed by this.
    runServices()
  }

  fun destroy() {
    module.destroy()
    runServices()
  }

  private fun runServices() {
    while (true) {
      // Runs posted work first, such as MAIN-queue function bodies and the broadcast sent by the
      // leave action.
      shadowOf(Looper.getMainLooper()).idle()
      val started = shadowOf(app).nextStartedService
      if (started != null) {
        // The first start creates the service and later starts reuse the same instance, as on
        // Android.
        val controller = service ?: Robolectric.buildService(OrbitaCallService::class.java, started).create().also { service = it }
        controller.withIntent(started).startCommand(0, ++startId)
      } else if (shadowOf(app).nextStoppedService != null || service?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
        service?.destroy()
        service = null
      } else {
        return
      }
    }
  }
}

/** Runs the calls given as -Dcalls="chime call-7; start call-7; stop", then destroys the module. */
@RunWith(RobolectricTestRunner::class)
class OrbitaCallExample {
  @Test
  fun run() {
    val host = ExampleHost()
    // For "chime call-7; start call-7; stop" this gives [chime, call-7], [start, call-7], [stop];
    // an unset property yields [""], which the filter drops.
    for (call in System.getProperty("calls", "").split(";").map { it.trim().split(" ") }.filter { it[0].isNotEmpty() }) {
      host.call(call[0], *call.drop(1).toTypedArray())
    }
    host.destroy()
  }
}
