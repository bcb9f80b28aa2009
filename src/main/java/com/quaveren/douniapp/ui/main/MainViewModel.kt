/*
 * Empty view model that MainFragment obtains; it holds no state.
 */
package com.quaveren.douniapp.ui.main

import androidx.lifecycle.ViewModel

class MainViewModel : ViewModel() {

}
