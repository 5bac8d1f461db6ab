// Stand-in for Expo's module runtime (expo.modules.kotlin.modules): a module's definition, and the
// host's part that creates a module, calls its functions by name as JS does and destroys it.
package expo.modules.kotlin.modules

import android.os.Handler
import android.os.Looper

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)
}

class AsyncFunctionComponent(private val body: Function<Any?>) {
  private var queue: Queues? = null

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }

  // A body with one parameter more than JS passes takes the promise last and settles it itself.
  @Suppress("UNCHECKED_CAST")
  fun call(args: List<Any?>, promise: Promise) {
    val run = Runnable {
      try {
        // Bodies with three or more parameters still get two arguments; Expo's AsyncFunction
        // accepts more.
        val arity = if (body is Function0<*>) 0 else if (body is Function1<*, *>) 1 else 2
        val all = if (arity == args.size + 1) args + promise else args
        val value = when (arity) {
          0 -> (body as () -> Any?)()
          1 -> (body as (Any?) -> Any?)(all[0])
          else -> (body as (Any?, Any?) -> Any?)(all[0], all[1])
        }
        if (all === args) promise.resolve(value.takeUnless { it == Unit })
      } catch (error: Exception) {
        promise.reject(error.javaClass.simpleName, error.message, error)
      }
    }
    // Without MAIN the body runs at once on the caller's thread, while Expo runs it on a
    // background queue.
    if (queue == Queues.MAIN) Handler(Looper.getMainLooper()).post(run) else run.run()
  }
}

class ModuleDefinitionData {
  var name = ""
  val functions = mutableMapOf<String, AsyncFunctionComponent>()
  var onCreate = {}
  var onDestroy = {}

  fun Name(name: String) {
    this.name = name
  }

  // JS subscribes by name; every event reaches the app's listener.
  fun Events(vararg names: String) = Unit

  fun AsyncFunction(name: String, body: Function<Any?>) = AsyncFunctionComponent(body).also { functions[name] = it }

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)

/** The host's hold on one module: created with the app's context, called by name, destroyed. */
class ModuleHolder(className: String, appContext: AppContext) {
  private val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
  private val definition = module.also { it.appContext = appContext }.definition().also { it.onCreate() }

  fun call(name: String, args: List<Any?>, promise: Promise) = definition.functions.getValue(name).call(args, promise)

  fun destroy() = definition.onDestroy()
}
