/*
 * Gives typed access to the devices_list layout, whose root is itself a ComposeView. Both inflate
 * overloads inflate the layout and pass the root to bind, which checks it for null and casts it.
 */
package net.cylarex.phonebridge3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.compose.ui.platform.ComposeView;
import androidx.viewbinding.ViewBinding;

import net.cylarex.phonebridge3.R;

public final class DevicesListBinding implements ViewBinding {
  @NonNull
  private final ComposeView rootView;

  @NonNull
  public final ComposeView composeView;

  private DevicesListBinding(@NonNull ComposeView rootView, @NonNull ComposeView composeView) {
    this.rootView = rootView;
    this.composeView = composeView;
  }

  @Override
  @NonNull
  public ComposeView getRoot() {
    return rootView;
  }

  @NonNull
  public static DevicesListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DevicesListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to supply layout parameters. Attaching is done separately below, so
    // passing attachToParent as true with a null parent throws a NullPointerException.
    View root = inflater.inflate(R.layout.devices_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DevicesListBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // The root and composeView refer to the same view object. A root that is not a ComposeView
    // fails here with a ClassCastException.
    ComposeView composeView = (ComposeView) rootView;

    return new DevicesListBinding((ComposeView) rootView, composeView);
  }
}
