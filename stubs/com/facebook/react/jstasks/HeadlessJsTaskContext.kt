// Stand-in for React Native (com.facebook.react.jstasks): headless JS tasks that keep the JS runtime
// busy while no activity is in front; a task stays active from startTask until finishTask.
package com.facebook.react.jstasks

import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap

import java.util.WeakHashMap

class HeadlessJsTaskConfig(val taskKey: String, val data: WritableMap, val timeout: Long, val isAllowedInForeground: Boolean)

class HeadlessJsTaskContext private constructor() {
  private var lastId = 0
  val activeTasks = mutableMapOf<Int, HeadlessJsTaskConfig>()

  /**
   * Ignores timeout and isAllowedInForeground; React Native's version enforces both and runs the
   * task in JS.
   */
  fun startTask(config: HeadlessJsTaskConfig) = (++lastId).also { activeTasks[it] = config }

  fun finishTask(taskId: Int) = activeTasks.remove(taskId)

  companion object {
    // One per React context, whose JS runtime runs the tasks
    private val instances = WeakHashMap<ReactContext, HeadlessJsTaskContext>()

    @JvmStatic
    fun getInstance(context: ReactContext) = instances.getOrPut(context, ::HeadlessJsTaskContext)
  }
}
