/*
 * This fragment runs the in-ride screen of a taxi order. It reads the current order from the
 * dashboard view model and fills the address, number and payment-status views. It also lets the
 * driver enter a price, photograph a receipt and end the course. Order data flows from
 * DashboardActivity.ViewModel's viewState into this fragment's ViewModel (addresses, number) and
 * into OrderInTaxiActivity.ViewModel (price, payment status, receipt path, voucher, phone), whose
 * observers update the views. A camera photo comes back through onActivityResult, which moves it
 * to images/<remote_id>_receipt.jpg under filesDir. Ending the course validates the price,
 * attaches the receipt as base64 and hands a DbCommitTask2 to the application's stpExecutor.
 */
package com.torvirex.taximan.orderui

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Base64
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope

import com.torvirex.taximan.Application
import com.torvirex.taximan.CancelOrderDialogFragment
import com.torvirex.taximan.DashboardActivity
import com.torvirex.taximan.ImageEditorActivity
import com.torvirex.taximan.NewOutboundMessageDialogFragment
import com.torvirex.taximan.OrderInRequestActivity
import com.torvirex.taximan.OrderInTaxiActivity
import com.torvirex.taximan.R
import com.torvirex.taximan.db.data.models.Order
import com.torvirex.taximan.db.data.models.Session
import com.torvirex.taximan.lib.db.Database
import com.torvirex.taximan.lib.db.EntitySchema
import com.torvirex.taximan.lib.db.Model
import com.torvirex.taximan.lib.db.QueryCriteria
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider as AppViewModelProvider
import com.torvirex.taximan.transport.dbsync.DbCommitTask2
import com.torvirex.util.StringUtils

import ext.ExtLib
import ext.await

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import kotlinx.coroutines.launch

class OrderInTaxiFragmentRef : Fragment() {

    /**
     * Registered as a property initializer so the launcher exists before the fragment starts,
     * which registerForActivityResult requires. When the permission is granted, the picture intent
     * is dispatched with this fragment; onActivityResult treats request code 1001 as the photo
     * result.
     */
    val requestPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.RequestPermission()) { isGranted ->
        if (isGranted) {
            // Permission is granted. Continue the action or workflow in your
            // app.
            OrderInTaxiActivity.dispatchTakePictureIntent("123", this)
        } else {
            // On denial the driver only sees a toast. Tapping the scan button again asks for the
            // permission again.
            Toast.makeText(
                activity,
                "Моля, разрешете използването на камерата!",
                Toast.LENGTH_LONG
            ).show()
            // Explain to the user that the feature is unavailable because the
            // feature requires a permission that the user has denied.
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is inflated without attaching it to the container; every lookup and all wiring
        // happen later in onActivityCreated.
        return inflater.inflate(R.layout.fragment_order_in_taxi, container, false)
    }

    override fun onResume() {
        super.onResume()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A detached fragment has no activity to scope the view models to, so the result is
        // dropped.
        val act = activity ?: return
        // This is the same activity-scoped instance used in onActivityCreated, so the tmpImagePath
        // stored before the capture is readable here.
        val model = ViewModelProviders.of(act, AppViewModelProvider.Factory.newFromActivity(act)).get(OrderInTaxiActivity.ViewModel::class.java)
        when (requestCode) {
            1001 -> {
                if (resultCode == Activity.RESULT_OK) {
                    // Move the file from tmp to permanent.
                    val tmpFile = File(model.tmpImagePath.value)

                    val dashboardVM = ViewModelProviders.of(act, AppViewModelProvider.Factory.newFromActivity(act)).get(DashboardActivity.ViewModel::class.java)
                    // With no order in the dashboard view state, the photo is not moved and no
                    // path is published.
                    dashboardVM.viewState?.value?.order?.let { order ->
                        val orderId = order.getLong("remote_id")

                        // The name is keyed by the order's remote_id, e.g. 4521 gives
                        // images/4521_receipt.jpg. onActivityCreated uses the same path to detect,
                        // send and delete the receipt.
                        val file = File(act.filesDir, "images/${orderId}_receipt.jpg")
                        tmpFile.renameTo(file)

                        // Convert to grayscale and compress image to JPG with quality 75
                        val baos = ByteArrayOutputStream()

                        // The moved file is decoded and recompressed in memory first, and only
                        // then overwritten. This way the file is never read and written at the
                        // same time.
                        val d = BitmapFactory.decodeFile(file.absolutePath)
                        val t = ExtLib.toGrayscale(d)

                        t.compress(Bitmap.CompressFormat.JPEG, 75, baos)
                        val b = baos.toByteArray()

                        try {
                            // use closes the stream even when write throws. Write errors are only
                            // logged, and the path is still published below.
                            FileOutputStream(file).use { fs -> fs.write(b) }
                        } catch (e: FileNotFoundException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        // Setting the path fires the receiptImagePath observer, which hides the
                        // scan button and shows the view/remove actions. This is setValue, so it
                        // relies on running on the main thread, as activity results do.
                        model.receiptImagePath.value = file.absolutePath
                    }
                }
            }
        }
    }

    override fun onPause() {
        super.onPause()
        // This undoes the SOFT_INPUT_STATE_ALWAYS_HIDDEN set in onActivityCreated, so the
        // activity's other screens get the default keyboard behaviour.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_UNSPECIFIED)
    }

    /**
     * The addresses and order number used below (fromAddress, toAddress, orderId) come from the
     * inherited OrderInRequestActivity.ViewModel. The instance is scoped to the activity, not the
     * fragment.
     */
    class ViewModel : OrderInRequestActivity.ViewModel() {
        // Section: Editing
        val editMode = MediatorLiveData<Boolean>()

        /**
         * Set to true by the end-course flow when the driver answers the price confirmation with
         * the edit choice.
         */
        val editModeRequested = MutableLiveData<Boolean>()

    }

    /**
     * Builds the confirmation dialog and suspends in ext.await until it is answered. The
     * end-course flow treats false as a wish to edit the price. It must run on the main thread,
     * and requireActivity throws if the fragment is detached.
     */
    suspend fun showConfirmReceiptDialog(price: String): Boolean {
        return AlertDialog.Builder(requireActivity(), R.style.ThemeOverlay_App_MaterialAlertDialog).apply {
            setTitle("Потвърдете цена")
            setMessage("Въведохте: $price лв.")
        }.create().await("ПРОДЪЛЖАВАМ", "РЕДАКЦИЯ")
    }


    @Deprecated("Deprecated in Java")
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // All view lookups, listeners and observers are set up here, after the activity exists,
        // because each view model is scoped to the activity.
        super.onActivityCreated(savedInstanceState)
        val act = activity ?: return
        // Keeps the keyboard hidden while this screen is shown; onPause resets the mode.
        act.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        // model and actVM ask the same activity store for the same class, so they are one and the
        // same object.
        val model = ViewModelProviders.of(act, AppViewModelProvider.Factory.newFromActivity(act)).get(OrderInTaxiActivity.ViewModel::class.java)
        val vm = ViewModelProviders.of(act, AppViewModelProvider.Factory.newFromActivity(act)).get(ViewModel::class.java)
        val actVM = ViewModelProviders.of(act, AppViewModelProvider.Factory.newFromActivity(act)).get(OrderInTaxiActivity.ViewModel::class.java)// ORDER IN TAXI
        val dashboardVM = ViewModelProviders.of(act, AppViewModelProvider.Factory.newFromActivity(act)).get(DashboardActivity.ViewModel::class.java)

        // The views are looked up in this fragment's inflated layout. Several are used below with
        // safe calls.
        val lblOrderNum = Util.findViewByIdWithPolling<TextView>(this, R.id.lblOrderNumber).get()
        val txtFromAddress = Util.findViewByIdWithPolling<TextView>(this, R.id.txtFromAddress).get()
        val txtToAddress = Util.findViewByIdWithPolling<TextView>(this, R.id.txtToAddress).get()
        val txtDistance = Util.findViewByIdWithPolling<TextView>(this, R.id.txtDistance).get()

        // This callback form delivers the view and the fragment in onResult. The address and
        // number observers and the cancel-order button are wired only once that happens.
        Util.findViewByIdWithPolling(this, R.id.btnNewMessage1, object : Util.SimpleResultCallback<View, Fragment> {
            override fun onResult(v: View, f: Fragment) {
                val btnNewMsg1 = v
                // These two are looked up on the activity's view tree, not only the fragment's.
                val btnEndCourse = act.findViewById<View>(R.id.btnEndCourse)
                val txtOrderNum = act.findViewById<TextView>(R.id.txtOrderNum)

                val orderVS = dashboardVM.viewState?.value?.order
                val lat_to = orderVS?.getString("to_lat") ?: 0
                val lon_to = orderVS?.getString("to_lon") ?: 0


                val app = Application.getInstance()
                val currLoc = app.location
                val lat_curr = currLoc?.latitude
                val lon_curr = currLoc?.longitude

                // Both arrows are drawn at 60 by 60 pixels and 80% opaque (alpha 204 of 255).
                val imgUp = act.resources.getDrawable(R.drawable.ic_keyboard_arrow_up_black_24dp)
                val imgDown = act.resources.getDrawable(R.drawable.ic_keyboard_arrow_down_black_24dp)
                imgUp.setBounds(0, 0, 60, 60)
                imgDown.setBounds(0, 0, 60, 60)
                imgUp.alpha = 204
                imgDown.alpha = 204



                // Bound to the fragment's view lifecycle, so updates stop when the view is
                // destroyed. Phone numbers in the text are marked up by StringUtils before HTML
                // parsing. API 24 and above uses the FROM_HTML_MODE_COMPACT overload, older
                // devices the legacy one.
                vm.fromAddress.observe(f.viewLifecycleOwner, object : Observer<String> {
                    override fun onChanged(t: String?) {
                        t?.let {
                            txtFromAddress.text  = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)Html.fromHtml(StringUtils.transformPhoneNumbersForHtml(t),Html.FROM_HTML_MODE_COMPACT) else Html.fromHtml(StringUtils.transformPhoneNumbersForHtml(t))
                        }
                    }
                })

                vm.toAddress.observe(f.viewLifecycleOwner, object : Observer<String> {
                    override fun onChanged(t: String?) {
                        t?.let {
                            txtToAddress.text = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)Html.fromHtml(StringUtils.transformPhoneNumbersForHtml(t),Html.FROM_HTML_MODE_COMPACT) else Html.fromHtml(StringUtils.transformPhoneNumbersForHtml(t))
                        }
                    }
                })

                vm.orderId.observe(f.viewLifecycleOwner, object : Observer<String> {
                    override fun onChanged(t: String?) {
                        // A value of "4521" is shown as "№: 4521"; a null value leaves the label
                        // unchanged.
                        t?.let { lblOrderNum?.text = "№: ${t}" }
                    }
                })


                // Each tap builds a new cancel dialog with empty arguments. Success needs no local
                // action, and failure shows the no-connection toast.
                btnNewMsg1.setOnClickListener {

                    val cancelDialog = CancelOrderDialogFragment()
                    val args = Bundle()
                    cancelDialog.arguments = args
                    cancelDialog?.setSuccessCallback(object : NewOutboundMessageDialogFragment.SuccessCallback() {
                        override fun onSuccess() {

                        }
                    })
                    cancelDialog?.setFailCallback(object : NewOutboundMessageDialogFragment.FailCallback() {
                        override fun onFailure() {
                            Toast.makeText(act, "В момента няма връзка със системата. Моля опитайте отново.", Toast.LENGTH_LONG).show()
                        }
                    })
                    cancelDialog.show(act.fragmentManager, "canceldialog")
                }
            }

            override fun onFinished() {
            }
        })

        val txtPrice = Util.findViewByIdWithPolling<TextView>(this, R.id.txtPrice).get()
        val imgPaymentStatus = Util.findViewByIdWithPolling<ImageView>(this, R.id.imgPaymentStatus).get()
        val txtPaymentStatus = Util.findViewByIdWithPolling<TextView>(this, R.id.txtPaymentStatus).get()
        val btnEndCourse = Util.findViewByIdWithPolling<Button>(this, R.id.btnEndCourse).get()
        val btnScanReceipt = Util.findViewByIdWithPolling<Button>(this, R.id.btnScanReceipt).get()
        val btnViewReceipt = Util.findViewByIdWithPolling<View>(this, R.id.btnViewReceipt).get()
        val btnRemoveReceipt = Util.findViewByIdWithPolling<View>(this, R.id.btnRemoveReceipt).get()
        val imageAdditionalActionsContainer = Util.findViewByIdWithPolling<View>(this, R.id.imageAdditionalActionsContainer).get()

        // Only the exact string "PAID" shows the icon and the paid label. Any other non-null value
        // shows the unpaid label, and null leaves the views as they are.
        actVM.paymentStatus.observe(viewLifecycleOwner, Observer { paymentStatusString ->
            paymentStatusString?.let { paymentStatusS ->
                when (paymentStatusS) {
                    "PAID" -> {
                        imgPaymentStatus?.visibility = View.VISIBLE
                        txtPaymentStatus?.text = "ПЛАТЕНО"
                    }
                    else -> {
                        imgPaymentStatus?.visibility = View.GONE
                        txtPaymentStatus?.text = "НЕПЛАТЕНО"
                    }
                }
            }
        })

        // The price is restored before the watcher is attached, so restoring it does not write
        // back into the model.
        model.priceString.value?.let {
            txtPrice?.setText(it)
        }

        // Keep the entered price in the view model
        txtPrice?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Every edit stores the whole text; the end-course tap reads it from here. The
                // field reads priceString only once, at setup, so later writes to priceString do
                // not change the text shown.
                model.priceString.value = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        // The distance view stays hidden, yet its text is still parsed when the course ends.
        txtDistance?.visibility = View.GONE

        txtPrice?.visibility = View.VISIBLE

        // Each emission that carries an order rebinds everything below. setOnClickListener
        // replaces the earlier listener, and the observers are removed before they are re-added.
        dashboardVM.viewState.observe(viewLifecycleOwner, Observer { viewState ->
            viewState?.let {


                it.order?.let {
                    val orderId = it.getLong("remote_id")
                    Application.getInstance()
                    // Without a remote_id the rest of this emission is skipped, leaving the
                    // earlier bindings in place.
                    if (orderId == null) return@let
                    val fromAddress = it.getString("from_address")
                    val toAddress = it.getString("to_address")
                    vm.orderId.value = orderId.toString()


                    // Each address gets the localized from/to prefix before the observers above
                    // render it.
                    vm.fromAddress.value = act.resources.getString(R.string.from) + fromAddress
                    vm.toAddress.value = act.resources.getString(R.string.to) + toAddress
                    val voucherExcept = it.getInteger("has_voucher")?.let {
                        if (it > 0) {
                            true
                        } else {
                            false
                        }
                    } ?: false
                    // Only a has_voucher of exactly 1 counts here, so 2 gives false. This flag
                    // decides both the price guard and the confirmation dialog.
                    var hasVoucher = it.getInteger("has_voucher") == 1;
                    val payInApp = it.hasFlag1(Order.FLAG_PAY_IN_APP)

                    if (fromAddress != null && fromAddress.contains("ВАУЧЕР")) {
                    }

                    val priceOrderCard = it.getFloat("price")

                    // postValue applies the order's price later on the main thread. A float of
                    // 12.5 becomes "12.5", which overrides any earlier typed value in the model
                    // but not in the text field.
                    model.priceString.postValue(priceOrderCard.toString())

                    // The listener captures orderId, hasVoucher and payInApp from the emission
                    // that set it.
                    btnEndCourse?.let {
                        it.setOnClickListener {
                            val priceString = model.priceString.value

                            var pw = 0F
                            var dw = 0F
                            var additionalEntries: MutableMap<String, Any>? = null

                            val file = File(act.filesDir, "images/${orderId}_receipt.jpg")
                            // Whether a receipt exists is checked at tap time, so a photo taken or
                            // removed after binding is respected.
                            val hasFile = file.exists()
                            // The guard tests the typed price. For voucher or in-app-payment
                            // orders, a price that is empty, zero, negative, NaN or unparsable
                            // shows the dialog and returns, so nothing is committed.
                            try {
                                // если нет цены и есть ваучер или пэймент ин апп останавливаем выполнение и высвечиваем диалог
                                if ((hasVoucher || payInApp) && !((priceString?.toFloatOrNull() ?: 0F) > 0)) {
                                    val dialogError = AlertDialog.Builder(act, R.style.ThemeOverlay_App_MaterialAlertDialog)
                                    dialogError.setMessage("Моля, задайте цена!")
                                    dialogError.setPositiveButton("Затваряне", { dialog, which ->
                                        dialog.dismiss()
                                    })
                                    dialogError.show()
                                    return@setOnClickListener
                                }
                                // A null priceString counts as "0.0". Text that doesn't parse (for
                                // example "12,50") throws NumberFormatException: the driver is
                                // asked for the price and nothing is committed. "12.50" gives 12.5.
                                pw = (priceString ?: "0.0").toFloat()
                            } catch (e: NumberFormatException) {
                                e.printStackTrace()
                                Toast.makeText(act, "Моля, задайте цена!", Toast.LENGTH_LONG).show()
                                return@setOnClickListener
                            }
                            // Text that does not parse, including an empty field, leaves the
                            // distance at 0 and does not stop the commit.
                            try {
                                dw = txtDistance!!.text.toString().toFloat()
                            } catch (e: NumberFormatException) {
                                e.printStackTrace()
                            }

                            // With a receipt, it is re-encoded as JPEG at quality 100 and base64'd
                            // with DEFAULT flags, which insert line breaks. It is sent under
                            // ReceiptImage. Without one, additionalEntries stays null.
                            if (hasFile) {
                                additionalEntries = mutableMapOf()

                                val baos = ByteArrayOutputStream()

                                val d = BitmapFactory.decodeFile(file.absolutePath)

                                d.compress(Bitmap.CompressFormat.JPEG, 100, baos)
                                val b = baos.toByteArray()
                                val imageString: String = Base64.encodeToString(b, Base64.DEFAULT);

                                additionalEntries!!.put("ReceiptImage", imageString)

                            }
                            // This runs on the activity's lifecycleScope so the suspending dialog
                            // can run on the main thread; it is cancelled if the activity is
                            // destroyed.
                            act.lifecycleScope.launch {

                                // Only voucher orders need confirmation; in-app-payment orders go
                                // straight to the commit. Choosing edit raises editModeRequested
                                // and stops without committing.
                                if (hasVoucher) {
                                    if (!showConfirmReceiptDialog(priceString ?: "0.0")) {
                                        vm.editModeRequested.value = true
                                        return@launch
                                    }
                                }


                                // The database work runs on the application's stpExecutor, off the
                                // main thread. findOrInstantiate returns the local order row with
                                // this remote_id, creating one if absent.
                                val stpExecutor = Application.getInstance().stpExecutor
                                stpExecutor.execute {
                                    val database = Application.getInstance().database

                                    val orderModel = database.findOrInstantiate(Order::class.java, QueryCriteria().add("remote_id", orderId)) as Model<EntitySchema<*>>
                                    try {
                                        // The commit targets /order/<remote_id>/statusv2. The
                                        // desired state sets price, distance and status 6 on the
                                        // order as seen through the task. It returns false if an
                                        // attribute is missing and true otherwise.
                                        val committer = DbCommitTask2(act, "/order/$orderId/statusv2", 2, 8, object : DbCommitTask2.DesiredState() {
                                            override fun tryAttain(): Boolean {
                                                task.let { task ->
                                                    try {
                                                        val order = task.ref(orderModel) as Order
                                                        val activeSession = task.ref(Application.getInstance().session) as Session

                                                        order.set("price", pw)
                                                        order.set("distance", dw)
                                                        order.set("status", 6)


                                                    }
                                                    catch (e: Model.NoSuchAttributeException) {
                                                        e.printStackTrace()
                                                        return false
                                                    }
                                                }
                                                return true
                                            }
                                        }, additionalEntries, object : DbCommitTask2.Result() {
                                            // Callbacks may arrive off the main thread, hence
                                            // postValue. Once the change is accepted, the stored
                                            // price and the voucher flag are cleared.
                                            override fun onChangesAccepted() {

                                                model.priceString.postValue(null)
                                                model.hasVoucher.postValue(false)

                                            }

                                            // Rejection and failure are only logged, and the price
                                            // is kept, so the driver can tap again.
                                            override fun onChangesRejected() {
                                                Log.d(Application.TAG, "Rejected")
                                            }

                                            override fun onFailure() {
                                                Log.d(Application.TAG, "Fail")
                                            }

                                            override fun onFinally() {
                                            }
                                        })
                                        // Any exception while building or running the commit is
                                        // only logged; the driver gets no message.
                                        committer.tryCommit()
                                    } catch (e: Database.Exception) {
                                        e.printStackTrace()
                                    } catch (e: Model.NoSuchAttributeException) {
                                        e.printStackTrace()
                                    } catch (e: Throwable) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                        //#end btnEndCourse
                    }
                    val paymentStatus = it.getString("payment_status")

                    // This feeds the payment-status observer set up above.
                    actVM.paymentStatus.value = paymentStatus

                    // Check if the image file exists, and if it does, update the viewModel's receiptImagePath
                    val file2 = File(act.filesDir, "images/${orderId}_receipt.jpg")
                    // The receipt check runs again on every emission, so the buttons match what is
                    // on disk.
                    if (file2.exists()) {
                        actVM.receiptImagePath.value = file2.absolutePath
                    } else {
                        actVM.receiptImagePath.value = null
                    }

                    // Request the camera permission; the camera is launched once it is granted
                    btnScanReceipt?.setOnClickListener {
                        requestPermissionLauncher.launch(Manifest.permission.CAMERA)
                    }

                    btnViewReceipt?.setOnClickListener {
                        // The editor gets the receipt path under the "image" extra.
                        val intent = Intent(act, ImageEditorActivity::class.java)
                        intent.putExtra("image", file2.absolutePath)

                        act.startActivity(intent)
                    }
                    // The file is deleted first and the path cleared after, so the observer brings
                    // the scan button back.
                    btnRemoveReceipt?.setOnClickListener {
                        if (file2.exists()) {
                            file2.delete()
                        }
                        actVM.receiptImagePath.value = null

                    }

                    // A non-null path shows the view/remove container and hides the scan button;
                    // null does the reverse.
                    // Bound to the view and replaced on each emission, so observers don't pile up.
                    actVM.receiptImagePath.removeObservers(viewLifecycleOwner)
                    actVM.receiptImagePath.observe(viewLifecycleOwner, Observer {
                        it?.let {
                            btnScanReceipt?.visibility = View.GONE
                            imageAdditionalActionsContainer?.visibility = View.VISIBLE
                        } ?: run {
                            btnScanReceipt?.visibility = View.VISIBLE
                            imageAdditionalActionsContainer?.visibility = View.GONE
                        }
                    })

                    actVM.hasVoucher.removeObservers(viewLifecycleOwner)
                    actVM.hasVoucher.observe(viewLifecycleOwner, Observer {
                    })

                    // The phone is published only when the order has one; otherwise the earlier
                    // value stays.
                    it.getString("phone")?.let {
                        actVM.phone.postValue(it)
                    }

                    // A missing has_voucher posts false. Otherwise it is true only when the
                    // integer equals 1, matching hasVoucher used by the end-course flow.
                    if (it.getString("has_voucher") != null) {
                        actVM.hasVoucher.postValue(it.getInteger("has_voucher") == 1)
                    } else {
                        actVM.hasVoucher.postValue(false)
                    }
                }
            }
        })
    }
}
