/*
 * Supplies one navigation action with no arguments, made of the action id R.id.to_shareFragment
 * wrapped in ActionOnlyNavDirections.
 */
package com.quaveren.douniapp.ui.share;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.quaveren.douniapp.R;

public class PreviewFragmentDirections {
  private PreviewFragmentDirections() {
  }

  @NonNull
  public static NavDirections toShareFragment() {
    return new ActionOnlyNavDirections(R.id.to_shareFragment);
  }
}
