package org.zenvenix.creator.util

import android.app.Application

class CreatorApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: CreatorApplication
    }
}
