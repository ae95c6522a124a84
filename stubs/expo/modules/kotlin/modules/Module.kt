/*
 * Stand-in for the Expo host, which loads the module in the app and cannot run here. The host
 * gives the module its AppContext, reads its definition and calls a function by its JavaScript
 * name with the call's arguments and a Promise.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

class ModuleDefinition(body: ModuleDefinition.() -> Unit) {
  var name = ""
  private val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

  init { body() }

  fun Name(name: String) { this.name = name }

  fun <T> AsyncFunction(name: String, body: (String) -> T) = settle(name) { args -> body(args[0] as String) }

  fun <T> AsyncFunction(name: String, body: (String, String) -> T) = settle(name) { args -> body(args[0] as String, args[1] as String) }

  fun AsyncFunction(name: String, body: (String, String, Promise) -> Unit) {
    functions[name] = { args, promise -> body(args[0] as String, args[1] as String, promise) }
  }

  /**
   * A function without a Promise resolves with what its body returns, and rejects when its body
   * throws, as the host turns a Kotlin exception into a JavaScript rejection.
   */
  private fun settle(name: String, body: (List<Any?>) -> Any?) {
    functions[name] = { args, promise ->
      try {
        promise.resolve(body(args))
      } catch (error: Exception) {
        promise.reject("CALL_FAILED", error.message, error)
      }
    }
  }

  fun call(name: String, args: List<Any?>, promise: Promise) = requireNotNull(functions[name]).invoke(args, promise)
}
