/*
 * Loads the URL passed in navigation arguments into a WebView with JavaScript enabled, and shows
 * each page title it reports in the header. The back button navigates up in the navigation graph
 * rather than through WebView history.
 */
package com.quaveren.douniapp.ui.user

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.quaveren.douniapp.R

class WebFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_web, container, false)
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Requires arguments to be set, as UserFragment's generated directions do; a fragment
        // created without them throws here.
        val args = WebFragmentArgs.fromBundle(arguments!!)
        requireView().findViewById<WebView>(R.id.webView).loadUrl(args.url)
        requireView().findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webView).webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                // Null titles are ignored, so the header keeps its previous text.
                title?.let {
                    requireView().findViewById<TextView>(R.id.tv_title).text = title
                }
            }
        }
        requireView().findViewById<ImageButton>(R.id.btn_back).setOnClickListener {
            findNavController().navigateUp()
        }
    }
}
