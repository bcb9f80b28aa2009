/*
 * Builds the navigation action for R.id.next_to_production, which carries one required String url.
 * nextToProduction creates a NextToProduction that stores the url in a map under the key "url".
 * When getArguments is called, the url is copied into a Bundle under that same key. equals and
 * hashCode compare the url and the action id, so two actions built with the same url are equal.
 */
package com.quaveren.douniapp.ui.edit;

import android.os.Bundle;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.navigation.NavDirections;

import com.quaveren.douniapp.R;

import java.util.HashMap;

public class AddPointFragmentDirections {
  private AddPointFragmentDirections() {
  }

  @NonNull
  public static NextToProduction nextToProduction(@NonNull String url) {
    return new NextToProduction(url);
  }

  public static class NextToProduction implements NavDirections {
    /**
     * Raw map from argument name to value; "url" is its only key, set by the constructor and
     * setUrl.
     */
    private final HashMap arguments = new HashMap();

    private NextToProduction(@NonNull String url) {
      // @NonNull is only an annotation, so this runtime check is what turns a null url into an
      // IllegalArgumentException.
      if (url == null) {
        throw new IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("url", url);
    }

    @NonNull
    public NextToProduction setUrl(@NonNull String url) {
      if (url == null) {
        throw new IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.");
      }
      this.arguments.put("url", url);
      // Returns this so setter calls can be chained.
      return this;
    }

    @Override
    @NonNull
    @SuppressWarnings("unchecked")
    public Bundle getArguments() {
      Bundle __result = new Bundle();
      // The key is always present after construction, because both the constructor and setUrl
      // reject null.
      if (arguments.containsKey("url")) {
        String url = (String) arguments.get("url");
        __result.putString("url", url);
      }
      return __result;
    }

    @Override
    @IdRes
    public int getActionId() {
      return R.id.next_to_production;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public String getUrl() {
      return (String) arguments.get("url");
    }

    @Override
    public boolean equals(Object object) {
      if (this == object) {
          return true;
      }
      if (object == null || getClass() != object.getClass()) {
          return false;
      }
      NextToProduction that = (NextToProduction) object;
      // Equal only when both hold the url key, the urls match by equals, and the action ids match.
      if (arguments.containsKey("url") != that.arguments.containsKey("url")) {
        return false;
      }
      if (getUrl() != null ? !getUrl().equals(that.getUrl()) : that.getUrl() != null) {
        return false;
      }
      if (getActionId() != that.getActionId()) {
        return false;
      }
      return true;
    }

    @Override
    public int hashCode() {
      int result = 1;
      // Uses the same fields as equals, so equal actions hash alike; a null url contributes 0.
      result = 31 * result + (getUrl() != null ? getUrl().hashCode() : 0);
      result = 31 * result + getActionId();
      return result;
    }

    @Override
    public String toString() {
      return "NextToProduction(actionId=" + getActionId() + "){"
          + "url=" + getUrl()
          + "}";
    }
  }
}
