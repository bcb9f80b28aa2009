/*
 * Shows the share-success layout as a dialog and passes its continue and new buttons on to a
 * ShareDialogCallback set by the host, while cancel just dismisses it. The dialog window itself
 * comes from CustomDialog, built on the fragment's context.
 */
package com.quaveren.douniapp.ui.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.quaveren.douniapp.R

class ShareDialog : DialogFragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_share_success, container, false)
    }

    /**
     * Set by the host before the buttons are tapped; while it is null, continue and new do
     * nothing.
     */
    var callback: ShareDialogCallback? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        requireView().findViewById<TextView>(R.id.btn_continue).setOnClickListener {
            callback?.onContinue()
        }

        requireView().findViewById<Button>(R.id.btn_cancel).setOnClickListener {
            dismiss()
        }

        requireView().findViewById<TextView>(R.id.btn_new).setOnClickListener {
            callback?.onNew()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return CustomDialog(context)
    }
}
