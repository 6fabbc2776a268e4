/*
 * Binds the views of the fragment_order_in_taxi layout to typed fields so callers avoid repeated
 * lookups. inflate builds the view tree and hands its root to bind, which looks up each view by ID
 * once and passes the results to the private constructor; the fields never change afterwards. Only
 * btnEndCourse, btnNewMessage1 and constraintLayout are required: if one is missing, binding fails
 * with a NullPointerException naming it. Every other field may be null and must be checked before
 * use.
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
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvirex.taximan.R;

public final class FragmentOrderInTaxiBinding implements ViewBinding {
  /**
   * The view given to bind, cast to ConstraintLayout; getRoot returns it, and it is the view a
   * caller attaches or shows.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @Nullable
  public final Barrier barrier5;

  /**
   * Required, so any binding that exists has this button.
   */
  @NonNull
  public final Button btnEndCourse;

  @NonNull
  public final Button btnNewMessage1;

  @Nullable
  public final Button btnPayments;

  @Nullable
  public final Button btnRemoveReceipt;

  @Nullable
  public final Button btnScanReceipt;

  @Nullable
  public final Button btnViewReceipt;

  /**
   * Required like the two buttons above; bind looks it up by ID below the root.
   */
  @NonNull
  public final ConstraintLayout constraintLayout;

  @Nullable
  public final Guideline guideline;

  @Nullable
  public final Guideline guideline5;

  @Nullable
  public final Guideline guideline6;

  @Nullable
  public final Guideline guideline7;

  @Nullable
  public final ConstraintLayout imageAdditionalActionsContainer;

  @Nullable
  public final ImageView imgPaymentStatus;

  @Nullable
  public final TextView lblEndAddress;

  @Nullable
  public final TextView lblOrderNumber;

  @Nullable
  public final TextView lblReceipt;

  @Nullable
  public final TextView lblStartAddress;

  @Nullable
  public final TextView textView15;

  @Nullable
  public final EditText txtDistance;

  @Nullable
  public final TextView txtFromAddress;

  @Nullable
  public final TextView txtPaymentStatus;

  @Nullable
  public final TextView txtPaymentStatus2;

  @Nullable
  public final EditText txtPrice;

  @Nullable
  public final TextView txtToAddress;

  /**
   * Private, so instances come only from bind, after the required views have been checked for
   * null.
   */
  private FragmentOrderInTaxiBinding(@NonNull ConstraintLayout rootView, @Nullable Barrier barrier5,
      @NonNull Button btnEndCourse, @NonNull Button btnNewMessage1, @Nullable Button btnPayments,
      @Nullable Button btnRemoveReceipt, @Nullable Button btnScanReceipt,
      @Nullable Button btnViewReceipt, @NonNull ConstraintLayout constraintLayout,
      @Nullable Guideline guideline, @Nullable Guideline guideline5, @Nullable Guideline guideline6,
      @Nullable Guideline guideline7, @Nullable ConstraintLayout imageAdditionalActionsContainer,
      @Nullable ImageView imgPaymentStatus, @Nullable TextView lblEndAddress,
      @Nullable TextView lblOrderNumber, @Nullable TextView lblReceipt,
      @Nullable TextView lblStartAddress, @Nullable TextView textView15,
      @Nullable EditText txtDistance, @Nullable TextView txtFromAddress,
      @Nullable TextView txtPaymentStatus, @Nullable TextView txtPaymentStatus2,
      @Nullable EditText txtPrice, @Nullable TextView txtToAddress) {
    this.rootView = rootView;
    this.barrier5 = barrier5;
    this.btnEndCourse = btnEndCourse;
    this.btnNewMessage1 = btnNewMessage1;
    this.btnPayments = btnPayments;
    this.btnRemoveReceipt = btnRemoveReceipt;
    this.btnScanReceipt = btnScanReceipt;
    this.btnViewReceipt = btnViewReceipt;
    this.constraintLayout = constraintLayout;
    this.guideline = guideline;
    this.guideline5 = guideline5;
    this.guideline6 = guideline6;
    this.guideline7 = guideline7;
    this.imageAdditionalActionsContainer = imageAdditionalActionsContainer;
    this.imgPaymentStatus = imgPaymentStatus;
    this.lblEndAddress = lblEndAddress;
    this.lblOrderNumber = lblOrderNumber;
    this.lblReceipt = lblReceipt;
    this.lblStartAddress = lblStartAddress;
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
   * Inflates without a parent and without attaching; the caller adds getRoot() to a view hierarchy
   * itself.
   */
  @NonNull
  public static FragmentOrderInTaxiBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always told not to attach, so it returns the layout's own root rather than the
   * parent and bind receives the right view; attaching is then done by hand. attachToParent true
   * with a null parent throws NullPointerException.
   */
  @NonNull
  public static FragmentOrderInTaxiBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_order_in_taxi, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOrderInTaxiBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The labelled block lets a missing required view leave with break while id still holds its
    // ID; the code after the block turns that ID into the message. Reaching the return means every
    // required view was found.
    missingId: {
      // Optional lookups keep whatever is found, null included, and carry on.
      id = R.id.barrier5;
      Barrier barrier5 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.btnEndCourse;
      Button btnEndCourse = ViewBindings.findChildViewById(rootView, id);
      // A missing btnEndCourse skips all remaining lookups, so the error names it even if later
      // views are missing too.
      if (btnEndCourse == null) {
        break missingId;
      }

      id = R.id.btnNewMessage1;
      Button btnNewMessage1 = ViewBindings.findChildViewById(rootView, id);
      if (btnNewMessage1 == null) {
        break missingId;
      }

      // btnPayments and the three receipt buttons after it are optional, so these lookups never
      // break out.
      id = R.id.btnPayments;
      Button btnPayments = ViewBindings.findChildViewById(rootView, id);

      id = R.id.btnRemoveReceipt;
      Button btnRemoveReceipt = ViewBindings.findChildViewById(rootView, id);

      id = R.id.btnScanReceipt;
      Button btnScanReceipt = ViewBindings.findChildViewById(rootView, id);

      id = R.id.btnViewReceipt;
      Button btnViewReceipt = ViewBindings.findChildViewById(rootView, id);

      id = R.id.constraintLayout;
      ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
      if (constraintLayout == null) {
        break missingId;
      }

      id = R.id.guideline;
      Guideline guideline = ViewBindings.findChildViewById(rootView, id);

      id = R.id.guideline5;
      Guideline guideline5 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.guideline6;
      Guideline guideline6 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.guideline7;
      Guideline guideline7 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.imageAdditionalActionsContainer;
      ConstraintLayout imageAdditionalActionsContainer = ViewBindings.findChildViewById(rootView, id);

      id = R.id.imgPaymentStatus;
      ImageView imgPaymentStatus = ViewBindings.findChildViewById(rootView, id);

      id = R.id.lblEndAddress;
      TextView lblEndAddress = ViewBindings.findChildViewById(rootView, id);

      id = R.id.lblOrderNumber;
      TextView lblOrderNumber = ViewBindings.findChildViewById(rootView, id);

      id = R.id.lblReceipt;
      TextView lblReceipt = ViewBindings.findChildViewById(rootView, id);

      id = R.id.lblStartAddress;
      TextView lblStartAddress = ViewBindings.findChildViewById(rootView, id);

      id = R.id.textView15;
      TextView textView15 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.txtDistance;
      EditText txtDistance = ViewBindings.findChildViewById(rootView, id);

      id = R.id.txtFromAddress;
      TextView txtFromAddress = ViewBindings.findChildViewById(rootView, id);

      id = R.id.txtPaymentStatus;
      TextView txtPaymentStatus = ViewBindings.findChildViewById(rootView, id);

      id = R.id.txtPaymentStatus2;
      TextView txtPaymentStatus2 = ViewBindings.findChildViewById(rootView, id);

      id = R.id.txtPrice;
      EditText txtPrice = ViewBindings.findChildViewById(rootView, id);

      id = R.id.txtToAddress;
      TextView txtToAddress = ViewBindings.findChildViewById(rootView, id);

      // The root itself is cast, so binding a view that is not a ConstraintLayout throws
      // ClassCastException here rather than the missing-view error.
      return new FragmentOrderInTaxiBinding((ConstraintLayout) rootView, barrier5, btnEndCourse,
          btnNewMessage1, btnPayments, btnRemoveReceipt, btnScanReceipt, btnViewReceipt,
          constraintLayout, guideline, guideline5, guideline6, guideline7,
          imageAdditionalActionsContainer, imgPaymentStatus, lblEndAddress, lblOrderNumber,
          lblReceipt, lblStartAddress, textView15, txtDistance, txtFromAddress, txtPaymentStatus,
          txtPaymentStatus2, txtPrice, txtToAddress);
    }
    // getResourceName turns the numeric ID into its package:type/name form for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The message names the resource, e.g. "Missing required view with ID:
    // com.torvirex.taximan:id/btnEndCourse".
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
