package expo.modules.fiveticket

import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

/**
 * Does the Expo host's part for the tests and the example: creates the module with the app context
 * and calls a function by its JavaScript name.
 */
class Host(context: Context) {
  private val definition = FiveTicketModule().apply { appContext = AppContext(context) }.definition()

  fun call(name: String, vararg args: String) = Outcome().also { definition.call(name, args.toList(), it) }
}

/**
 * What the app's JavaScript sees of a call: the resolved value, or the rejection's code and message.
 */
class Outcome : Promise {
  var value: Any? = null
  var rejection: String? = null

  override fun resolve(value: Any?) { this.value = value }

  override fun reject(code: String, message: String?, cause: Throwable?) { rejection = "$code: $message" }
}
