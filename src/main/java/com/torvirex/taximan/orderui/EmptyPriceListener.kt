package com.torvirex.taximan.orderui

import android.app.AlertDialog
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import com.torvirex.taximan.R

/**
 * Makes the button ask for a price instead of ending the course, as long as no price is set.
 */
fun setEmptyPriceListener(button: Button, activity: FragmentActivity) {
    button.setOnClickListener {
        val dialogError = AlertDialog.Builder(activity, R.style.ThemeOverlay_App_MaterialAlertDialog)
        dialogError.setMessage("Моля, задайте цена!")
        dialogError.setPositiveButton("Затваряне", { dialog, which ->
            dialog.dismiss()
        })
        dialogError.show()
    }
}
