/*
 * Supplies one navigation action with no arguments, made of the action id R.id.next_to_add_point
 * wrapped in ActionOnlyNavDirections.
 */
package com.quaveren.douniapp.ui.edit;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.quaveren.douniapp.R;

public class CutoutFragmentDirections {
  private CutoutFragmentDirections() {
  }

  @NonNull
  public static NavDirections nextToAddPoint() {
    return new ActionOnlyNavDirections(R.id.next_to_add_point);
  }
}
