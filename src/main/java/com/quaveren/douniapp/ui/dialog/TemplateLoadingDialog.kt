package com.quaveren.douniapp.ui.dialog

import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar
import androidx.fragment.app.DialogFragment

/**
 * Shown while a template loads; only the code dismisses it.
 */
class TemplateLoadingDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        return CustomDialog(context).apply { setContentView(ProgressBar(context)) }
    }
}
