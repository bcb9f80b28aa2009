package com.quaveren.douniapp.ui.user;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * The arguments of WebFragment; url is required.
 */
public class WebFragmentArgs {
  private final String url;

  private WebFragmentArgs(@NonNull String url) {
    this.url = url;
  }

  @NonNull
  public static WebFragmentArgs fromBundle(@NonNull Bundle bundle) {
    bundle.setClassLoader(WebFragmentArgs.class.getClassLoader());
    if (!bundle.containsKey("url")) {
      throw new IllegalArgumentException("Required argument \"url\" is missing and does not have an android:defaultValue");
    }
    String url = bundle.getString("url");
    if (url == null) {
      throw new IllegalArgumentException("Argument \"url\" is marked as non-null but was passed a null value.");
    }
    return new WebFragmentArgs(url);
  }

  @NonNull
  public String getUrl() {
    return url;
  }
}
