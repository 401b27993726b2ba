/*
 * Binds the mouse_receiver_cursor layout, a RelativeLayout root containing one ImageView with the
 * ID mouse_cursor. Both inflate overloads inflate this layout and pass the root to bind. bind
 * looks up the image by ID and throws a NullPointerException naming the ID if it is absent, so a
 * returned binding always holds the cursor view.
 */
package net.cylarex.phonebridge3.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.cylarex.phonebridge3.R;

public final class MouseReceiverCursorBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final ImageView mouseCursor;

  private MouseReceiverCursorBinding(@NonNull RelativeLayout rootView,
      @NonNull ImageView mouseCursor) {
    this.rootView = rootView;
    this.mouseCursor = mouseCursor;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static MouseReceiverCursorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static MouseReceiverCursorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for layout parameters. With attachToParent true, the view is added
    // below, so a null parent would throw there.
    View root = inflater.inflate(R.layout.mouse_receiver_cursor, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static MouseReceiverCursorBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The only required child. If it is missing, control leaves the labeled block with id still
      // holding this value.
      id = R.id.mouse_cursor;
      ImageView mouseCursor = ViewBindings.findChildViewById(rootView, id);
      if (mouseCursor == null) {
        break missingId;
      }

      // A root that is not a RelativeLayout fails this cast with a ClassCastException.
      return new MouseReceiverCursorBinding((RelativeLayout) rootView, mouseCursor);
    }
    // Resolves the ID to its resource name, so the exception message states which view was not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
