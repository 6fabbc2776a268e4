/*
 * Binds the views of the fragment_order_in_taxi_main_content layout to typed fields. inflate
 * creates the view tree and passes its root to bind, which looks up each view by ID in a fixed
 * order and builds the binding through the private constructor. Unlike FragmentOrderInTaxiBinding,
 * every view here is required, so each field is non-null once a binding exists; the first missing
 * view ends binding with a NullPointerException naming its ID. mainContent is the root itself
 * rather than a looked-up child.
 */
package com.torvirex.taximan.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvirex.taximan.R;

public final class FragmentOrderInTaxiMainContentBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnRemoveReceipt;

  @NonNull
  public final Button btnScanReceipt;

  @NonNull
  public final Button btnViewReceipt;

  @NonNull
  public final ConstraintLayout imageAdditionalActionsContainer;

  @NonNull
  public final ImageView imgPaymentStatus;

  @NonNull
  public final TextView lblEndAddress;

  @NonNull
  public final TextView lblOrderNumber;

  @NonNull
  public final TextView lblReceipt;

  @NonNull
  public final TextView lblStartAddress;

  /**
   * Holds the same reference as rootView, but public, while rootView is private and reached
   * through getRoot.
   */
  @NonNull
  public final ConstraintLayout mainContent;

  @NonNull
  public final TextView textView15;

  @NonNull
  public final EditText txtDistance;

  @NonNull
  public final TextView txtFromAddress;

  @NonNull
  public final TextView txtPaymentStatus;

  @NonNull
  public final TextView txtPaymentStatus2;

  @NonNull
  public final EditText txtPrice;

  @NonNull
  public final TextView txtToAddress;

  /**
   * Private, so only bind creates instances, and only after every lookup succeeded.
   */
  private FragmentOrderInTaxiMainContentBinding(@NonNull ConstraintLayout rootView,
      @NonNull Button btnRemoveReceipt, @NonNull Button btnScanReceipt,
      @NonNull Button btnViewReceipt, @NonNull ConstraintLayout imageAdditionalActionsContainer,
      @NonNull ImageView imgPaymentStatus, @NonNull TextView lblEndAddress,
      @NonNull TextView lblOrderNumber, @NonNull TextView lblReceipt,
      @NonNull TextView lblStartAddress, @NonNull ConstraintLayout mainContent,
      @NonNull TextView textView15, @NonNull EditText txtDistance, @NonNull TextView txtFromAddress,
      @NonNull TextView txtPaymentStatus, @NonNull TextView txtPaymentStatus2,
      @NonNull EditText txtPrice, @NonNull TextView txtToAddress) {
    this.rootView = rootView;
    this.btnRemoveReceipt = btnRemoveReceipt;
    this.btnScanReceipt = btnScanReceipt;
    this.btnViewReceipt = btnViewReceipt;
    this.imageAdditionalActionsContainer = imageAdditionalActionsContainer;
    this.imgPaymentStatus = imgPaymentStatus;
    this.lblEndAddress = lblEndAddress;
    this.lblOrderNumber = lblOrderNumber;
    this.lblReceipt = lblReceipt;
    this.lblStartAddress = lblStartAddress;
    this.mainContent = mainContent;
    this.textView15 = textView15;
    this.txtDistance = txtDistance;
    this.txtFromAddress = txtFromAddress;
    this.txtPaymentStatus = txtPaymentStatus;
    this.txtPaymentStatus2 = txtPaymentStatus2;
    this.txtPrice = txtPrice;
    this.txtToAddress = txtToAddress;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment; the caller places getRoot() in a hierarchy.
   */
  @NonNull
  public static FragmentOrderInTaxiMainContentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater never attaches, so it returns the layout root that bind expects; attaching is
   * done afterwards by hand, and attachToParent true with a null parent throws
   * NullPointerException.
   */
  @NonNull
  public static FragmentOrderInTaxiMainContentBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_order_in_taxi_main_content, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOrderInTaxiMainContentBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Every lookup in this block can break out; id keeps the failing ID for the message after the
    // block. Lookups run in declaration order, so with both txtDistance and txtPrice absent the
    // error names txtDistance.
    missingId: {
      id = R.id.btnRemoveReceipt;
      Button btnRemoveReceipt = ViewBindings.findChildViewById(rootView, id);
      // A missing view skips all later lookups.
      if (btnRemoveReceipt == null) {
        break missingId;
      }

      id = R.id.btnScanReceipt;
      Button btnScanReceipt = ViewBindings.findChildViewById(rootView, id);
      if (btnScanReceipt == null) {
        break missingId;
      }

      id = R.id.btnViewReceipt;
      Button btnViewReceipt = ViewBindings.findChildViewById(rootView, id);
      if (btnViewReceipt == null) {
        break missingId;
      }

      id = R.id.imageAdditionalActionsContainer;
      ConstraintLayout imageAdditionalActionsContainer = ViewBindings.findChildViewById(rootView, id);
      if (imageAdditionalActionsContainer == null) {
        break missingId;
      }

      id = R.id.imgPaymentStatus;
      ImageView imgPaymentStatus = ViewBindings.findChildViewById(rootView, id);
      if (imgPaymentStatus == null) {
        break missingId;
      }

      id = R.id.lblEndAddress;
      TextView lblEndAddress = ViewBindings.findChildViewById(rootView, id);
      if (lblEndAddress == null) {
        break missingId;
      }

      id = R.id.lblOrderNumber;
      TextView lblOrderNumber = ViewBindings.findChildViewById(rootView, id);
      if (lblOrderNumber == null) {
        break missingId;
      }

      id = R.id.lblReceipt;
      TextView lblReceipt = ViewBindings.findChildViewById(rootView, id);
      if (lblReceipt == null) {
        break missingId;
      }

      id = R.id.lblStartAddress;
      TextView lblStartAddress = ViewBindings.findChildViewById(rootView, id);
      if (lblStartAddress == null) {
        break missingId;
      }

      // Taken from the root by cast rather than looked up, so it cannot be missing; a root that is
      // not a ConstraintLayout throws ClassCastException here.
      ConstraintLayout mainContent = (ConstraintLayout) rootView;

      id = R.id.textView15;
      TextView textView15 = ViewBindings.findChildViewById(rootView, id);
      if (textView15 == null) {
        break missingId;
      }

      id = R.id.txtDistance;
      EditText txtDistance = ViewBindings.findChildViewById(rootView, id);
      if (txtDistance == null) {
        break missingId;
      }

      id = R.id.txtFromAddress;
      TextView txtFromAddress = ViewBindings.findChildViewById(rootView, id);
      if (txtFromAddress == null) {
        break missingId;
      }

      id = R.id.txtPaymentStatus;
      TextView txtPaymentStatus = ViewBindings.findChildViewById(rootView, id);
      if (txtPaymentStatus == null) {
        break missingId;
      }

      id = R.id.txtPaymentStatus2;
      TextView txtPaymentStatus2 = ViewBindings.findChildViewById(rootView, id);
      if (txtPaymentStatus2 == null) {
        break missingId;
      }

      id = R.id.txtPrice;
      EditText txtPrice = ViewBindings.findChildViewById(rootView, id);
      if (txtPrice == null) {
        break missingId;
      }

      id = R.id.txtToAddress;
      TextView txtToAddress = ViewBindings.findChildViewById(rootView, id);
      if (txtToAddress == null) {
        break missingId;
      }

      // Reached only when all sixteen looked-up views were found.
      return new FragmentOrderInTaxiMainContentBinding((ConstraintLayout) rootView, btnRemoveReceipt,
          btnScanReceipt, btnViewReceipt, imageAdditionalActionsContainer, imgPaymentStatus,
          lblEndAddress, lblOrderNumber, lblReceipt, lblStartAddress, mainContent, textView15,
          txtDistance, txtFromAddress, txtPaymentStatus, txtPaymentStatus2, txtPrice, txtToAddress);
    }
    // getResourceName gives the package:type/name form used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    // e.g. "Missing required view with ID: com.torvirex.taximan:id/txtPrice".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
