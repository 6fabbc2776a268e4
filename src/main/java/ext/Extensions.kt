/*
 * Turns an AlertDialog into a suspending yes/no prompt: the coroutine waits while the dialog shows
 * and resumes with the button pressed. Cancelling the dialog cancels the coroutine, and cancelling
 * the coroutine dismisses the dialog.
 */
package ext

import android.app.AlertDialog
import android.content.DialogInterface
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

suspend fun AlertDialog.await(positiveText:String,negativeText:String):Boolean{
    return suspendCancellableCoroutine { continuation ->
        val listener = DialogInterface.OnClickListener{_,which->
            when(which){
                // Positive resumes with true and negative with false.
                DialogInterface.BUTTON_POSITIVE -> continuation.resume(true)
                DialogInterface.BUTTON_NEGATIVE-> continuation.resume(false)
            }
        }
        setButton(DialogInterface.BUTTON_POSITIVE,positiveText,listener)
        setButton(DialogInterface.BUTTON_NEGATIVE,negativeText,listener)
        // Back press or outside touch makes the caller get a CancellationException instead of a
        // Boolean.
        setOnCancelListener { continuation.cancel() }
        // Dismisses the dialog so a cancelled caller leaves nothing on screen.
        continuation.invokeOnCancellation { dismiss() }
        show()
    }
}
/**
 * The listener is attached only to the positive button, so this call returns true or is cancelled.
 */
suspend fun AlertDialog.await(buttonText:String):Boolean{
    return suspendCancellableCoroutine { continuation ->
        val listener = DialogInterface.OnClickListener{_,which->
            when(which){
                DialogInterface.BUTTON_POSITIVE -> continuation.resume(true)
                DialogInterface.BUTTON_NEGATIVE-> continuation.resume(false)
            }
        }
        setButton(DialogInterface.BUTTON_POSITIVE,buttonText,listener)
        setOnCancelListener { continuation.cancel() }
        continuation.invokeOnCancellation { dismiss() }
        show()
    }
}
