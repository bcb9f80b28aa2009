/*
 * Unwraps Event values from LiveData and runs the callback only with content that
 * getContentIfNotHandled returns as non-null.
 */
package com.quaveren.douniapp.model

import androidx.lifecycle.Observer

class EventObserver<T>(private val onEventUnhandledContent: (T) -> Unit) :
    Observer<Event<T>> {

    override fun onChanged(event: Event<T>?) {
        event?.getContentIfNotHandled()?.let { value ->
            onEventUnhandledContent(value)
        }
    }
}
