/*
 * Shows the main layout, sets the video engine license and shows a short toast when the engine
 * then reports the license as invalid. The navigation host's current fragment gets the first
 * chance at each back press. A MainFragment can use that press to leave edit mode, and otherwise
 * the default back handling runs.
 */
package com.quaveren.douniapp.ui.main

import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import com.quaveren.douniapp.R
import com.quaveren.sxvideoengine.SXVideo

class MainActivity : AppCompatActivity() {

    private fun getCurrentFragment(): Fragment? {
        // The layout must hold nav_host_fragment or this throws; NavHostFragment holds its current
        // fragment under its own id.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        return navHostFragment.childFragmentManager.findFragmentById(R.id.nav_host_fragment)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // The license is set before it is checked on the next line, so the check sees the key
        // given here.
        SXVideo.shared().initLicense("YOUR_SXVIDEO_LICENSE_KEY")
       if(!com.quaveren.sxvideoengine.SXVideo.shared().isLicenseValid){
            Toast.makeText(this,"license已过期，请更新应用",Toast.LENGTH_SHORT).show()
       }
    }

    override fun onBackPressed() {
        // Only a MainFragment is asked first; any other fragment, or none at all, goes straight to
        // the default handling.
        when(val fragment = getCurrentFragment()) {
            is MainFragment -> {
                // A true result means the fragment used the press, so the activity is not finished
                // or popped.
                if (!fragment.onBackPressed()) {
                    super.onBackPressed()
                }
            }
            else -> {
                super.onBackPressed()
            }
        }
    }
}
