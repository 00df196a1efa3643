package app.mainthread

import android.os.Handler

/** The main thread's handler that MainHandler builds once. */
class MainThreadHandler(val handler: Handler)
