/*
 * Keeps one ticket draft per invite on the device. recognize copies a photo from the app cache
 * into a private folder, names it by the SHA-256 of its bytes and saves draft.json with empty
 * text. It then runs ML Kit Latin text recognition and saves the draft again with the recognized
 * text. load returns that draft JSON, and sharedPhoto needs a photo that recognize already stored
 * under the same invite and fingerprint.
 */
package expo.modules.fiveticket

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.util.Base64
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import kotlin.math.max
import org.json.JSONObject

class FiveTicketModule : Module() {
  /**
   * Gives 64 lowercase hex characters, the form that sharedPhoto requires of a fingerprint.
   */
  private fun hash(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { byte -> "%02x".format(byte) }

  private fun folder(scope: String): File {
    require(scope.length in 1..400)
    // Hashing the scope keeps path separators out of the folder name and always maps one invite to
    // the same folder.
    return File(requireNotNull(appContext.reactContext).noBackupFilesDir, "five-tickets/${hash(scope.toByteArray())}").apply { mkdirs() }
  }

  /**
   * Writes to draft.tmp and then renames it onto the target, so a reader sees the old draft or the
   * whole new one; check throws if the rename fails.
   */
  private fun persist(dir: File, value: JSONObject, target: File) = File(dir, "draft.tmp").run {
    writeText(value.toString())
    check(renameTo(target))
  }

  override fun definition() = ModuleDefinition {
    Name("FiveTicket")

    AsyncFunction("load") { inviteId: String ->
      val file = File(folder(inviteId), "draft.json")
      // Null until recognize has saved a draft for this invite.
      if (file.exists()) file.readText() else null
    }

    AsyncFunction("sharedPhoto") { inviteId: String, fingerprint: String ->
      require(Regex("[0-9a-f]{64}").matches(fingerprint))
      val original = File(folder(inviteId), "$fingerprint.jpg")
      require(original.exists() && original.length() in 1..20_000_000)
      val shared = File(folder(inviteId), "$fingerprint.shared.jpg")
      if (!shared.exists()) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(original.path, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0)
        var sample = 1
        // For example, 4000x3000 stops at sample 4, which decodes to about 1000x750.
        while (max(bounds.outWidth, bounds.outHeight) / sample > 1600) sample *= 2
        val source = requireNotNull(BitmapFactory.decodeFile(original.path, BitmapFactory.Options().apply { inSampleSize = sample }))
        // Mirrored and unknown orientations fall through to no rotation.
        val rotation = when (ExifInterface(original.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
          ExifInterface.ORIENTATION_ROTATE_90 -> 90f
          ExifInterface.ORIENTATION_ROTATE_180 -> 180f
          ExifInterface.ORIENTATION_ROTATE_270 -> 270f
          else -> 0f
        }
        val normalized = if (rotation == 0f) source else Bitmap.createBitmap(source, 0, 0, source.width, source.height, Matrix().apply { postRotate(rotation) }, true)
        try {
          // Lower the JPEG quality step by step until the result fits the size limit.
          var data = ByteArray(0)
          // If even quality 35 stays above the limit, the loop ends with those bytes and the
          // require below rejects them.
          for (quality in listOf(80, 65, 50, 35)) {
            data = ByteArrayOutputStream().also { output -> normalized.compress(Bitmap.CompressFormat.JPEG, quality, output) }.toByteArray()
            if (data.size <= 512_000) break
          }
          require(data.size in 4..512_000)
          File(folder(inviteId), "$fingerprint.shared.tmp").apply { writeBytes(data); check(renameTo(shared)) }
        } finally {
          // The rotated copy is recycled only when it is a separate bitmap, and both bitmaps are
          // freed even if compressing or the size check throws.
          if (normalized !== source) normalized.recycle()
          source.recycle()
        }
      }
      Base64.encodeToString(shared.readBytes(), Base64.NO_WRAP)
    }

    AsyncFunction("recognize") { uri: String, inviteId: String, promise: Promise ->
      try {
        val context = requireNotNull(appContext.reactContext)
        val source = File(requireNotNull(Uri.parse(uri).path)).canonicalFile
        // The canonical path resolves "..", so the prefix check keeps the source inside the cache
        // dir; the trailing slash shuts out sibling folders whose names begin the same way.
        require(Uri.parse(uri).scheme == "file" && source.path.startsWith("${context.cacheDir.canonicalPath}/") && source.length() in 1..20_000_000)
        val folder = folder(inviteId)
        val bytes = source.readBytes()
        val fingerprint = hash(bytes)
        val target = File(folder, "$fingerprint.jpg")
        target.writeBytes(bytes)
        val draft = JSONObject().put("uri", Uri.fromFile(target).toString()).put("fingerprint", fingerprint).put("text", "")
        val draftFile = File(folder, "draft.json")
        // The draft is saved before recognition, so the photo is kept even if recognition fails.
        persist(folder, draft, draftFile)
        val client = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
        client.process(InputImage.fromFilePath(context, Uri.fromFile(target)))
          .addOnSuccessListener { text ->
            try {
              // Mutates the same draft object, with text capped at 20,000 characters.
              persist(folder, draft.put("text", text.text.take(20_000)), draftFile)
              promise.resolve(draft.toString())
            } catch (error: Exception) {
              promise.reject("SAVE_FAILED", "Foto salvata; riapri il ticket.", error)
            }
          }
          .addOnFailureListener { promise.resolve(draft.toString()) }
          .addOnCompleteListener { client.close() }
      } catch (error: Exception) {
        promise.reject("SCAN_FAILED", "Impossibile leggere la foto.", error)
      }
    }
  }
}
