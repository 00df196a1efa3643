/*
 * Builds a Handler on a given Looper whose messages are marked asynchronous where the platform
 * allows it. A single main-looper instance, wrapped in MainThreadHandler, is created when the
 * class loads.
 */
package app.mainthread

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

abstract class MainHandler {

  companion object {

    @Volatile private var choreographer: Choreographer? = null

    // Built once at class load; any failure while creating the handler leaves it null.
    private val main =
      try {
        MainThreadHandler(createHandler(Looper.getMainLooper()))
      } catch (e: Throwable) {
        null
      }

    @JvmStatic
    fun createHandler(looper: Looper): Handler {
      val handler: Handler
      // From API 28 the static createAsync is called by reflection, and a null result throws
      // instead of being returned.
      if (Build.VERSION.SDK_INT >= 28) {
        handler = Handler::class.java
          .getDeclaredMethod("createAsync", Looper::class.java)
          .invoke(null, looper) as Handler?
          ?: throw NullPointerException("null cannot be cast to non-null type android.os.Handler")
      } else {
        // Below 28, a constructor taking (looper, callback, boolean) is tried with async true; if
        // it is missing, a plain Handler on the looper is returned.
        val constructor = try { Handler::class.java.getDeclaredConstructor(
          Looper::class.java, Handler.Callback::class.java, Boolean::class.javaPrimitiveType
        ) } catch (e: NoSuchMethodException) {
          return Handler(looper)
        }
        handler = constructor.newInstance(looper, null, true)
      }
      return handler
    }
  }
}
