/*
 * Keeps an in-call session running in the background as a foreground service. Starting it posts an
 * ongoing call notification with open and leave actions, starts a headless JS task and takes a
 * partial wake lock. The caller learns the outcome through a ResultReceiver extra: 0 once all
 * steps succeed, 1 if any of them throws. The notification's leave action sends an intent back
 * into onStartCommand, which stops the service. onDestroy then broadcasts CALL_STOPPED with the
 * call id, ends the task, frees the lock and removes the notification.
 */
package expo.modules.orbitacall

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.ResultReceiver

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext

class OrbitaCallService : Service() {
  private var wakeLock: PowerManager.WakeLock? = null
  private var callId: String? = null
  private var taskContext: HeadlessJsTaskContext? = null
  private var taskId: Int? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Stopping here does no cleanup itself; it relies on onDestroy to end the task, release the
    // lock and send the stop broadcast.
    if (intent?.action == "$packageName.LEAVE_CALL") {
      stopSelf()
      return START_NOT_STICKY
    }
    // Both extras are optional: a missing receiver means no result is reported, and a missing id
    // makes the stop broadcast carry null.
    val receiver = intent?.getParcelableExtra<ResultReceiver>("receiver")
    callId = intent?.getStringExtra("id")
    try {
      val manager = getSystemService(NotificationManager::class.java)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        manager.createNotificationChannel(NotificationChannel("orbita-call", "Chamada em andamento", NotificationManager.IMPORTANCE_LOW))
      }
      // SINGLE_TOP with CLEAR_TOP brings the already running activity forward on tap instead of
      // stacking a new copy.
      val launch = packageManager.getLaunchIntentForPackage(packageName)!!
      launch.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
      val open = PendingIntent.getActivity(this, 0, launch, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
      val leave = PendingIntent.getService(this, 1, Intent(this, OrbitaCallService::class.java).setAction("$packageName.LEAVE_CALL"), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
      val notification: Notification = NotificationCompat.Builder(this, "orbita-call")
        .setSmallIcon(android.R.drawable.stat_sys_phone_call)
        .setContentTitle("Órbita · chamada em andamento")
        .setContentText("Toque para abrir os controles ou sair da chamada.")
        .setContentIntent(open)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(NotificationCompat.CATEGORY_CALL)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Sair da chamada", leave)
        .build()
      // The microphone type is added only from API 30 (R) on; older versions declare media
      // playback alone.
      ServiceCompat.startForeground(this, 1041, notification, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE else ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
      // Keep the JS runtime alive for the call through a headless task
      if (taskId == null) {
        // Throws when no React context is current; the catch then reports 1 and stops the service.
        val reactContext = checkNotNull((application as ReactApplication).reactHost?.currentReactContext)
        taskContext = HeadlessJsTaskContext.getInstance(reactContext)
        // The task key must match a headless task registered on the JS side; it is allowed to run
        // while the app is in the foreground.
        taskId = taskContext!!.startTask(HeadlessJsTaskConfig("OrbitaActiveCall", Arguments.createMap(), 0, true))
      }
      if (wakeLock?.isHeld != true) {
        val power = getSystemService(POWER_SERVICE) as PowerManager
        // With reference counting off, the single release in onDestroy frees the lock no matter
        // how often it was acquired; no timeout is given, so it is held until then.
        wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "orbita:active-call").apply {
          setReferenceCounted(false)
          acquire()
        }
      }
      receiver?.send(0, null)
    } catch (_: Exception) {
      receiver?.send(1, null)
      stopSelf()
    }
    return START_NOT_STICKY
  }

  override fun onDestroy() {
    // setPackage limits delivery to receivers inside this app.
    sendBroadcast(Intent("$packageName.CALL_STOPPED").setPackage(packageName).putExtra("id", callId))
    taskId?.let { taskContext?.finishTask(it) }
    taskId = null
    taskContext = null
    if (wakeLock?.isHeld == true) wakeLock?.release()
    wakeLock = null
    // REMOVE also dismisses the ongoing notification posted in onStartCommand.
    stopForeground(STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  /**
   * The service is only started, never bound.
   */
  override fun onBind(intent: Intent?): IBinder? = null
}
