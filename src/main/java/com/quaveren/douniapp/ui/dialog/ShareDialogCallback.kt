/*
 * Receives the two actions that a ShareDialog passes on from its buttons.
 */
package com.quaveren.douniapp.ui.dialog

interface ShareDialogCallback {
    fun onContinue()

    fun onNew()
}
