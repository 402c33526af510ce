/*
 * Initializes the engine bridge when the application process starts.
 */
package com.lorvevik.launch

import android.app.Application

import net.kdt.pojavlaunch.JozzEngineBridge

class JozzApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs after super.onCreate so the base Application is set up first.
        JozzEngineBridge.initialize(this)
    }
}
