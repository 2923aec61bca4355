/*
 * Installs a process-wide handler that saves the latest uncaught exception to a private file, and
 * reads that file back later. The handler chains to whatever handler was set before it. Each crash
 * replaces the earlier report.
 */
package com.garvolix.app.data

import android.content.Context
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Date

/**
 * Minimal uncaught-exception capture to a private file. The stack trace is
 * written on-device only, then the previous handler is invoked.
 */
object CrashReporter {
    private const val FILE_NAME = "last-crash.txt"

    fun install(context: Context) {
        val appContext = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                val stack = StringWriter().also { throwable.printStackTrace(PrintWriter(it)) }
                val report = "at=${Date()}\nthread=${thread.name}\n$stack"
                // The report is cut to 20,000 characters, and writeText overwrites any earlier
                // report.
                File(appContext.filesDir, FILE_NAME).writeText(report.take(20_000))
                Log.e("GarvoLixCrash", "uncaught exception recorded")
            }
            previous?.uncaughtException(thread, throwable)
        }
    }

    fun lastCrashText(context: Context): String? {
        val file = File(context.applicationContext.filesDir, FILE_NAME)
        // Both a missing file and a blank file yield null.
        return if (file.exists()) file.readText().ifBlank { null } else null
    }
}
