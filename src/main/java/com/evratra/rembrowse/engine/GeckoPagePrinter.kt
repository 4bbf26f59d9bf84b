package com.evratra.rembrowse.engine

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.widget.Toast
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession

/**
 * Prints pages of a [GeckoSession]. The PDF bytes are taken from the print request itself, from
 * the PDF viewer's own document, or from [GeckoSession.saveAsPdf], copied into the cache's print
 * directory and handed to [onReady]:
 *
 * ```
 *   page  ->  PDF bytes  ->  cache file (print/)  ->  onReady
 * ```
 */
class GeckoPagePrinter(
  private val appContext: Context,
  private val session: GeckoSession,
  //  Whether the tab is still the one on screen.
  private val isOnScreen: () -> Boolean,
  //  The page's title, used to name the print job.
  private val pageTitle: () -> String?,
  private val onReady: (file: File, jobName: String, fromTheDocument: Boolean) -> Unit,
) : GeckoSession.PrintDelegate {

  private val mainHandler = Handler(Looper.getMainLooper())

  //  When the current request started, or 0 when none is running. A request that has been
  //  running for longer than PRINT_BUDGET_MS no longer blocks a new one.
  private var preparingSince: Long = 0L
  /**
   * For example, a request started at 1000 ms stops blocking at 61000 ms, when the difference
   * reaches 60000 and is no longer below PRINT_BUDGET_MS.
   */
  private fun preparing() = preparingSince != 0L &&
    SystemClock.elapsedRealtime() - preparingSince < PRINT_BUDGET_MS

  override fun onPrint(session: GeckoSession) {
    if (preparing()) return
    if (!isOnScreen()) {
      couldNotPrint()
      return
    }

    preparingSince = SystemClock.elapsedRealtime()
    // A null result counts as failure, the same as false.
    pdfOfPage(stream = null).accept({ made ->
      if (made != true) couldNotPrint()
    }, { _ -> couldNotPrint() })
  }

  //  The legacy entry point goes through the same path as the boolean-result variant.
  @Suppress("OverridingDeprecatedMember")
  override fun onPrint(pdf: InputStream) {
    onPrintWithStatus(pdf)
  }

  override fun onPrintWithStatus(pdf: InputStream): GeckoResult<Boolean> {
    // The stream is not used on this path, so it is closed here.
    if (preparing() || !isOnScreen()) {
      closeQuietly(pdf)
      return GeckoResult.fromValue(false)
    }

    preparingSince = SystemClock.elapsedRealtime()
    val result = GeckoResult<Boolean>()
    pdfOfPage(pdf).accept({ got ->
      if (got != true) couldNotPrint()
      result.complete(got == true)
    }, { _ ->
      couldNotPrint()
      result.complete(false)
    })
    return result
  }

  //  Completes with whether a PDF was handed to onReady. A PDF document is saved by its viewer;
  //  otherwise the given stream is used, or the page is laid out for print.
  private fun pdfOfPage(stream: InputStream?): GeckoResult<Boolean> {
    val result = GeckoResult<Boolean>()
    var finished = false

    //  Only the first call counts; later ones just delete the file they bring.
    fun finish(file: File?) {
      // The timeout and the real result both arrive here, so whichever comes second finds finished
      // set and only removes the file it brought.
      if (finished) {
        file?.delete()
        return
      }
      finished = true
      // Cleared on every outcome, so a new print request is no longer blocked.
      preparingSince = 0L
      if (stream != null) closeQuietly(stream)

      // The tab may have left the screen while the PDF was being made; the request then completes
      // false.
      if (file == null || !isOnScreen()) {
        file?.delete() //  Made, and then not handed to anyone: nobody else knows it exists.
        result.complete(false)
        return
      }

      //  true when the PDF came with the print request itself.
      onReady(file, printJobName(pageTitle()), stream != null)
      result.complete(true)
    }

    //  Give up if nothing has finished within the budget.
    mainHandler.postDelayed({ finish(null) }, PRINT_BUDGET_MS)

    val laidOut = Runnable {
      if (stream != null) {
        copyInBackground(stream) { file -> finish(file) }
        return@Runnable
      }

      //  Lay the page out for print.
      try {
        val made = session.saveAsPdf()
        made.accept({ produced ->
          if (produced == null) finish(null) else copyInBackground(produced) { file -> finish(file) }
        }, { crash ->
          Log.w(TAG, "Could not lay the page out for printing", crash)
          finish(null)
        })
      } catch (crash: RuntimeException) {
        Log.w(TAG, "Could not lay the page out for printing", crash)
        finish(null)
      }
    }

    //  A PDF document is not a web page: ask its viewer for the document.
    try {
      session.isPdfJs().accept({ pdfjs ->
        if (pdfjs == true) {
          savedPdf({ file -> finish(file) }) { laidOut.run() }
        } else {
          laidOut.run()
        }
      }, {
        //  Not knowing whether this is a PDF viewer costs that path, not this print.
        laidOut.run()
      })
    } catch (crash: RuntimeException) {
      Log.w(TAG, "Could not lay the page out for printing", crash)
      finish(null)
    }

    return result
  }

  //  Asks the PDF viewer for its document; falls back to [otherwise] when it has none.
  private fun savedPdf(give: (File?) -> Unit, otherwise: () -> Unit) {
    try {
      session.pdfFileSaver.save().accept({ saved ->
        val body = saved?.body
        if (body == null) otherwise() else copyInBackground(body, give)
      }, { crash ->
        Log.w(TAG, "The PDF viewer could not save its document", crash)
        otherwise()
      })
    } catch (crash: RuntimeException) {
      Log.w(TAG, "Could not lay the page out for printing", crash)
      // A failure to start the viewer's save ends this print instead of falling back to laying the
      // page out.
      give(null)
    }
  }

  //  Copies the stream to a file off the main thread, closes it, and answers on the main thread.
  private fun copyInBackground(stream: InputStream, give: (File?) -> Unit) {
    ioExecutor.execute {
      val file = runCatching { copyToPrintFile(stream) }
        .onFailure { Log.w(TAG, "Could not keep the page's PDF for printing", it) }
        .getOrNull()
      closeQuietly(stream)
      // Posted back so that finish runs on the main thread, like the timeout, and its state is
      // only touched there.
      mainHandler.post { give(file) }
    }
  }

  private fun copyToPrintFile(stream: InputStream): File {
    val dir = File(appContext.cacheDir, PRINT_DIR).also { it.mkdirs() }
    val file = File(dir, "${UUID.randomUUID()}.pdf")
    try {
      FileOutputStream(file).use { out -> stream.copyTo(out) }
    } catch (e: IOException) {
      file.delete() //  A half-written PDF is not something to try to print.
      throw e
    }
    return file
  }

  private fun couldNotPrint() {
    Toast.makeText(appContext, "Couldn't print this page", Toast.LENGTH_SHORT).show()
  }

  companion object {
    private const val TAG = "GeckoPagePrinter"
    private const val PRINT_DIR = "print"
    private const val PRINT_BUDGET_MS = 60_000L

    /**
     * Shared by every printer; copies and cleanup run off the main thread.
     */
    private val ioExecutor: ExecutorService = Executors.newCachedThreadPool()

    private fun closeQuietly(stream: InputStream) {
      runCatching { stream.close() }
    }

    //  Deletes whatever was left in the print directory.
    internal fun clearLeftoverPrintFiles(appContext: Context) {
      ioExecutor.execute {
        // listFiles gives null when the directory does not exist; orEmpty makes that a no-op.
        File(appContext.cacheDir, PRINT_DIR).listFiles().orEmpty().forEach { it.delete() }
      }
    }

    /**
     * The print job's name, made from the page's title. The title is checked rather than
     * trusted: it is controlled by the page.
     */
    internal fun printJobName(title: String?): String {
      // For example, "a/b:  c" becomes "a b c". A null, empty or all-unsafe title gives "Page".
      val cleaned = (title.orEmpty())
        .replace(UNSAFE_NAME_CHARACTERS, " ")
        .replace(Regex("\\s+"), " ")
        .trim()
        .take(100)
        .trim()
      return cleaned.ifEmpty { "Page" }
    }

    /**
     * A run of separators, reserved name characters or control characters becomes a single space.
     */
    private val UNSAFE_NAME_CHARACTERS = Regex("[\\\\/:*?\"<>|\\p{Cntrl}]+")

    internal fun activityOf(context: Context?): Activity? {
      var ctx: Context? = context
      // Follows base contexts until an Activity is found, or returns null when the chain ends
      // without one.
      while (ctx is ContextWrapper) {
        if (ctx is Activity) return ctx
        ctx = ctx.baseContext
      }
      return null
    }
  }
}
