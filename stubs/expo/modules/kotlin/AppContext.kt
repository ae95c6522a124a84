/*
 * Stand-in for the Expo host, which loads the module in the app and cannot run here. AppContext
 * hands the module the Android context, and the caller of a function hands it a Promise that
 * settles the JavaScript call.
 */
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
