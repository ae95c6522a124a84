package expo.modules.fiveticket

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Starts the module as the app does, with Robolectric as the Android host: for each invite:photo
 * pair in -Dtickets it copies the photo into the cache dir, then calls recognize, load and
 * sharedPhoto as the app's JavaScript does, and prints one line per call.
 */
@RunWith(RobolectricTestRunner::class)
class FiveTicketExample {
  @Test
  fun run() {
    val context = RuntimeEnvironment.getApplication()
    val host = Host(context)
    val line = { name: String, outcome: Outcome, shown: Any? -> println("$name ${outcome.rejection?.let { "rejected $it" } ?: shown}") }
    for (pair in System.getProperty("tickets").orEmpty().split(',').filter { it.isNotBlank() }) {
      val invite = pair.substringBefore(':')
      val photo = File(pair.substringAfter(':'))
      val copy = photo.copyTo(File(context.cacheDir, photo.name), overwrite = true)
      host.call("recognize", Uri.fromFile(copy).toString(), invite).let { line("recognize", it, it.value) }
      // sharedPhoto is skipped when load gave no draft.
      val draft = host.call("load", invite).also { line("load", it, it.value) }.value as String? ?: continue
      val shared = host.call("sharedPhoto", invite, JSONObject(draft).getString("fingerprint"))
      val bytes = (shared.value as String?)?.let { Base64.decode(it, Base64.DEFAULT) }?.also { File("target/$invite.shared.jpg").writeBytes(it) }
      val bitmap = bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
      line("sharedPhoto", shared, "${bytes?.size} bytes, ${bitmap?.width}x${bitmap?.height}")
    }
  }
}
