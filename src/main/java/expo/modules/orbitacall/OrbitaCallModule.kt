/*
 * Exposes call controls to JavaScript as the OrbitaCall Expo module: a chime, a screen
 * presentation mode, and a foreground call service. "start" checks that an activity is live and
 * the microphone is granted, then starts OrbitaCallService and settles its promise only when the
 * service answers through a ResultReceiver. A broadcast receiver, registered in OnCreate and
 * unregistered in OnDestroy, turns the service's stop broadcasts into "stopped" events. "stop" and
 * OnDestroy both silence the chime and stop the service.
 */
package expo.modules.orbitacall

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver

import androidx.core.content.ContextCompat

import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class OrbitaCallModule : Module() {
  private val chime = CallChime()
  private val screenPresentation = ScreenPresentation()
  private var receiverContext: Context? = null
  /**
   * Forwards the broadcast's "id" extra as the event payload, so the id is null when the sender
   * put none.
   */
  private val stoppedReceiver =
    object : BroadcastReceiver() {
      override fun onReceive(context: Context, intent: Intent) {
        sendEvent("stopped", mapOf("id" to intent.getStringExtra("id")))
      }
    }

  override fun definition() =
    ModuleDefinition {
      Name("OrbitaCall")
      Events("stopped")

      AsyncFunction("chime") { id: String -> chime.play(id) }
      AsyncFunction("stopChime") { chime.stop() }

      // "inline" undoes any earlier presentation; any other value is applied to the current
      // activity, and nothing happens when there is none.
      AsyncFunction("setScreenPresentation") { presentation: String ->
        if (presentation == "inline") {
          screenPresentation.restore()
        } else {
          appContext.currentActivity?.let { screenPresentation.set(it, presentation) }
        }
      }.runOnQueue(Queues.MAIN)

      // The action is prefixed with the package name and the receiver is not exported, so only
      // this app's broadcasts reach it.
      OnCreate {
        appContext.reactContext?.let { context ->
          ContextCompat.registerReceiver(
            context,
            stoppedReceiver,
            IntentFilter("${context.packageName}.CALL_STOPPED"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
          )
          // Kept so OnDestroy unregisters from the same context, and only when registration
          // happened.
          receiverContext = context
        }
      }

      AsyncFunction("start") { id: String, promise: Promise ->
        val context = appContext.reactContext
        val activity = appContext.currentActivity
        if (context == null || activity == null || activity.isFinishing || activity.isDestroyed) {
          promise.reject("APP_NOT_ACTIVE", "Volte ao aplicativo para iniciar a chamada.", null)
          return@AsyncFunction
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
          promise.reject("MIC_PERMISSION", "Permita o microfone para iniciar a chamada.", null)
          return@AsyncFunction
        }
        // The service reports back through this receiver whether it could go to the foreground
        val result =
          object : ResultReceiver(Handler(Looper.getMainLooper())) {
            override fun onReceiveResult(code: Int, data: Bundle?) {
              // Code 0 means success; every other code rejects, so the promise waits for the
              // service rather than for startForegroundService to return.
              if (code == 0) {
                promise.resolve(null)
              } else {
                promise.reject("CALL_SERVICE", "Não foi possível manter a chamada em segundo plano.", null)
              }
            }
          }
        try {
          ContextCompat.startForegroundService(
            context,
            Intent(context, OrbitaCallService::class.java).putExtra("id", id).putExtra("receiver", result),
          )
        } catch (error: Exception) {
          promise.reject("CALL_SERVICE", "Abra o aplicativo para iniciar a chamada.", error)
        }
      }
      AsyncFunction("stop") {
        chime.stop()
        appContext.reactContext?.let { it.stopService(Intent(it, OrbitaCallService::class.java)) }
      }

      OnDestroy {
        // Posted to the main looper because setScreenPresentation touches screenPresentation on
        // the main queue too.
        Handler(Looper.getMainLooper()).post { screenPresentation.restore() }
        chime.stop()
        receiverContext?.unregisterReceiver(stoppedReceiver)
        receiverContext = null
        appContext.reactContext?.let { it.stopService(Intent(it, OrbitaCallService::class.java)) }
      }
    }
}
