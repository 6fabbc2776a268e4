/*
 * Binds the settings_new layout, whose root must be a ConstraintLayout, to its single required
 * child settingsRoot; inflate builds the view tree and bind checks the child before the private
 * constructor stores both.
 */
package com.torvirex.taximan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvirex.taximan.R;

public final class SettingsNewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Required, so never null once a binding exists; bind finds it by ID below the root.
   */
  @NonNull
  public final FrameLayout settingsRoot;

  private SettingsNewBinding(@NonNull ConstraintLayout rootView, @NonNull FrameLayout settingsRoot) {
    this.rootView = rootView;
    this.settingsRoot = settingsRoot;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SettingsNewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SettingsNewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches, so bind receives the layout root; attachToParent true with a
    // null parent throws NullPointerException.
    View root = inflater.inflate(R.layout.settings_new, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingsNewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.settings_root;
      FrameLayout settingsRoot = ViewBindings.findChildViewById(rootView, id);
      if (settingsRoot == null) {
        break missingId;
      }

      return new SettingsNewBinding((ConstraintLayout) rootView, settingsRoot);
    }
    // Reached only when settingsRoot was absent; the message names it in package:type/name form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
