/*
 * Shows the current user's avatar and nickname from the DAO's observed currentUser() data, and
 * offers logout plus links to the agreement and about pages. Each non-null emission refreshes the
 * header and stores the user for the logout button; a null emission finishes the host activity and
 * opens LoginActivity. Logout does not navigate by itself. It only writes the stored user back
 * with login set to false on an IO coroutine.
 */
package com.quaveren.douniapp.ui.user

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.quaveren.douniapp.R
import com.quaveren.douniapp.dao.AppDatabase
import com.quaveren.douniapp.model.User
import com.quaveren.douniapp.ui.LoginActivity
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class UserFragment : Fragment() {
    /**
     * Assigned only in the observer below; the logout handler reads it, so it must have received a
     * non-null user first.
     */
    private lateinit var user: User
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val dao = AppDatabase.getInstance(context!!).userDao()
        requireView().findViewById<ImageButton>(R.id.btn_back)
            .setOnClickListener { findNavController().navigateUp() }
        // Bound to viewLifecycleOwner, so updates stop once this fragment's view is destroyed.
        dao.currentUser().observe(viewLifecycleOwner, Observer {
            if (it != null) {
                user = it
                Glide.with(this)
                    .load(it.head_img)
                    .apply(
                        RequestOptions()
                            .dontAnimate()
                            .placeholder(R.drawable.white)
                            .error(R.drawable.white)
                    )
                    .into(requireView().findViewById<CircleImageView>(R.id.iv_avatar))
                requireView().findViewById<TextView>(R.id.tv_name).text = it.nickname
            } else {
                toLogin()
            }
        })
        requireView().findViewById<Button>(R.id.btn_logout).setOnClickListener {
            // Runs the DAO write off the main thread; the click handler returns at once.
            CoroutineScope(Dispatchers.IO).launch {
                user.login = false
                dao.saveUser(user)
            }
        }
        requireView().findViewById<FrameLayout>(R.id.user_agreement).setOnClickListener {
            // The URL travels as the navigation argument that WebFragment reads back with
            // WebFragmentArgs.
            findNavController().navigate(UserFragmentDirections.toWebFragment("https://service.example/app/agreement"))
        }
        requireView().findViewById<FrameLayout>(R.id.about_us).setOnClickListener {
            findNavController().navigate(UserFragmentDirections.toWebFragment("https://service.example/app/about"))
        }
    }

    private fun toLogin() {
        // Finishes the host activity before launching login; the Intent is built from this
        // fragment's context.
        activity?.finish()
        startActivity(Intent(context, LoginActivity::class.java))
    }
}
