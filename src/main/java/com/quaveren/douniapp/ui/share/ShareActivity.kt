/*
 * Reads the "path" extra from the starting intent and passes it to the ShareFragment declared in
 * the layout, which exists only after setContentView.
 */
package com.quaveren.douniapp.ui.share

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.quaveren.douniapp.R

class ShareActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)

        val path = intent.getStringExtra("path")
        val fragment =
            supportFragmentManager.findFragmentById(R.id.shareFragment) as ShareFragment
        fragment.setPath(path!!)
    }
}
