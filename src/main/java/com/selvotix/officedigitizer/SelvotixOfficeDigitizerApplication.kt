/*
 * Builds the single Room database and one repository over its DAO when the app process starts.
 */
package com.selvotix.officedigitizer

import android.app.Application
import com.selvotix.officedigitizer.data.db.SelvotixOfficeDigitizerDatabase
import com.selvotix.officedigitizer.data.repository.SelvotixOfficeDigitizerRepository

class SelvotixOfficeDigitizerApplication : Application() {
    /**
     * Assigned only in onCreate, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var repository: SelvotixOfficeDigitizerRepository
        private set

    override fun onCreate() {
        super.onCreate()
        val db = SelvotixOfficeDigitizerDatabase.get(this)
        repository = SelvotixOfficeDigitizerRepository(this, db.dao())
    }
}
