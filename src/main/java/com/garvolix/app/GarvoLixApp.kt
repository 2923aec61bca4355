/*
 * Builds the shared Graph dependencies at process start, then installs crash reporting.
 */
package com.garvolix.app

import android.app.Application
import com.garvolix.app.data.CrashReporter

class GarvoLixApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Graph.init(this)
        CrashReporter.install(this)
    }
}
