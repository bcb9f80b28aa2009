/*
 * Supplies one navigation action with no arguments, whose only content is the action id
 * R.id.main_to_user in ActionOnlyNavDirections.
 */
package com.quaveren.douniapp.ui.main;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import com.quaveren.douniapp.R;

public class MainFragmentDirections {
  private MainFragmentDirections() {
  }

  @NonNull
  public static NavDirections mainToUser() {
    return new ActionOnlyNavDirections(R.id.main_to_user);
  }
}
