/*
 * Builds a Material alert dialog whose only content is a list filled by
 * BaseAppCompatActivity.MessageListAdapter, with one button that closes it.
 */
package com.torvirex.taximan;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Lists the unread messages of Application.getUnreadMessagesQueue().
 */
public class NewInboundMessagesDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The list is created in code, not inflated, so it needs its own LinearLayoutManager; a
        // RecyclerView without a layout manager shows no items.
        RecyclerView list = new RecyclerView(requireContext());
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(new BaseAppCompatActivity.MessageListAdapter());

        // A null listener on the positive button still dismisses the dialog when it is tapped.
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.scr_new_messages)
                .setView(list)
                .setPositiveButton(R.string.scr_close, null)
                .create();
    }
}
