/*
 * Shows an order while it is being driven and lets the driver set a price, photograph a receipt
 * and finish the order, with each change written to the local order record through DbCommitTask2.
 * Each lifecycle method fetches the same three activity-scoped view models. The dashboard one
 * supplies the order view state, the OrderInTaxiActivity one holds the entered price and receipt
 * image paths, and the OrderInTaxiFragmentRef one holds the order id and edit mode. onViewCreated
 * rebuilds labels, visibility and handlers on every order emission, and a price observer then
 * decides what the end button does. The receipt photo goes from the camera permission launcher
 * through onActivityResult into a file named by the order's remote_id, which the finish handler
 * reads back; onResume and onPause must stay paired because they add and remove the edit-mode
 * sources.
 */
package com.torvirex.taximan.orderui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.Html
import android.text.TextWatcher
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.lifecycle.lifecycleScope
import com.torvirex.taximan.Application
import com.torvirex.taximan.DashboardActivity
import com.torvirex.taximan.ImageEditorActivity
import com.torvirex.taximan.OrderInTaxiActivity
import com.torvirex.taximan.R
import com.torvirex.taximan.databinding.FragmentOrderInTaxiBinding
import com.torvirex.taximan.db.data.models.Order
import com.torvirex.taximan.db.data.models.Session
import com.torvirex.taximan.lib.db.EntitySchema
import com.torvirex.taximan.lib.db.Model
import com.torvirex.taximan.lib.db.QueryCriteria
import com.torvirex.taximan.lib.viewmodel.ViewModelProvider
import com.torvirex.taximan.transport.dbsync.DbCommitTask2
import com.torvirex.util.StringUtils
import ext.ExtLib
import ext.await
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.max
import kotlinx.coroutines.launch

class OrderInTaxiFragment : Fragment() {

    /**
     * Assigned in onCreateView; binding below unwraps it with !!, so reading binding before that
     * throws.
     */
    private var _binding: FragmentOrderInTaxiBinding? = null
    private val binding get() = _binding!!
    /** The order subscriptions of the current view; cleared when the view is destroyed. */
    private val orderSubscriptions = CompositeDisposable()
    /**
     * Registered during construction, as the Activity Result API requires before the fragment is
     * created. The CAMERA request launched by btnScanReceipt lands here: only a grant goes on to
     * dispatchTakePictureIntent, while a denial shows a long toast asking for the permission.
     */
    val requestPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {

                OrderInTaxiActivity.dispatchTakePictureIntent("123", this);

            } else {
                // if permission denied
                Toast.makeText(
                    activity,
                    "Моля, разрешете използването на камерата!",
                    Toast.LENGTH_LONG
                ).show();
            }
        }
    /**
     * Acts only on request code 1001 with RESULT_OK. The photo at tmpImagePath is moved to
     * filesDir/images/<remote_id>_receipt.jpg and rewritten there as a grayscale JPEG at quality
     * 75. Its path is then published in receiptImagePath, which the observer set up in
     * onViewCreated turns into the view/remove actions.
     */
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        activity?.run {
            // Activity-scoped, so this is the same instance that onViewCreated observes and that
            // holds tmpImagePath.
            val vmOrderInTaxi = ViewModelProviders.of(this, ViewModelProvider.Factory.newFromActivity(this)).get(OrderInTaxiActivity.ViewModel::class.java)

            if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
                // ✅ Your image file is saved here
                val tmpFile = File(vmOrderInTaxi.tmpImagePath.value)

                val vmDashboard = ViewModelProviders.of(this, ViewModelProvider.Factory.newFromActivity(this)).get(DashboardActivity.ViewModel::class.java)

                // Without an order in the dashboard state nothing further happens: the temporary
                // file stays where it is and receiptImagePath is untouched.
                val order = vmDashboard.viewState?.value?.order

                if (order != null) {
                    val orderId = order.getLong("remote_id");

                    // Move from temp → persistent location
                    val persistentFile = File(this.filesDir, "images/${orderId}_receipt.jpg")
                    tmpFile.renameTo(persistentFile)

                    // The image is decoded from the moved file, converted with ExtLib.toGrayscale
                    // and recompressed in memory before the same file is overwritten with those
                    // bytes.
                    val stream = ByteArrayOutputStream()
                    val bitmap = BitmapFactory.decodeFile(persistentFile.absolutePath)
                    val grayscaleBitmap = ExtLib.toGrayscale(bitmap)
                    grayscaleBitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream)
                    val image = stream.toByteArray()

                    // Write failures are only logged, and the path below is published either way.
                    try {
                        FileOutputStream(persistentFile).use { fos -> fos.write(image) }
                    } catch (e: FileNotFoundException) {
                        e.printStackTrace()
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    // Update LiveData to show image in UI
                    vmOrderInTaxi.receiptImagePath.value = persistentFile.absolutePath
                }
            }
        }
    }

    /**
     * Wires the whole screen. It restores the price, observes the dashboard order state to rebuild
     * the view on each emission, and attaches the user-input watcher to txtPrice.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.let { activity ->
            val vmDashboard = ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity)).get(
                DashboardActivity.ViewModel::class.java)
            val vmInTaxiFragment = ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity)).get(
                OrderInTaxiFragmentRef.ViewModel::class.java)
            val vmOrderInTaxi = ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity)).get(
                OrderInTaxiActivity.ViewModel::class.java)

            // Restored before any observer runs, so vmOrderInTaxi.price is non-null and the
            // seeding step below keeps the saved value instead of the order's price.
            savedInstanceState?.run {
                vmOrderInTaxi.price.value = getFloat("price")
            }

            // Runs for each order emission while the view exists. Every run repeats the
            // subscription, label, voucher and button setup below, so click listeners set here
            // replace those from the previous emission.
            vmDashboard.viewState.observe(viewLifecycleOwner, object: Observer<DashboardActivity.ViewState.OrderViewState> {
                override fun onChanged(viewState: DashboardActivity.ViewState.OrderViewState) {
                    viewState.order?.let { order ->
                        order.getLong("remote_id")?.let { remote_id ->

                            Application.getInstance().sTPExecutor.execute {
                                val db = Application.getInstance().database

                                val order = db.findOrInstantiate(
                                    Order::class.java,
                                    QueryCriteria().add("remote_id", remote_id)
                                ) as Model<EntitySchema<Order>>

                                // Kept in a var so the subscriber can dispose its own subscription
                                // once the final status is seen.
                                var ref: Disposable? = null
                                ref = order.committedFlowable.subscribe { model ->
                                    val order = (model as Order)
                                    if (order.attainedFinalStatus()) {
                                        ref?.dispose()
                                        // clearState is posted to the main looper so it runs on
                                        // the main thread, whatever thread the flowable emits on.
                                        Handler(Looper.getMainLooper()).post {
                                            vmOrderInTaxi.clearState()
                                        }
                                    }
                                }
                                // Adding it to orderSubscriptions lets onDestroyView end the
                                // subscription if the order never reaches a final status.
                                ref?.let { orderSubscriptions.add(it) }
                            }

                            val fromAddress = order.getString("from_address")
                            val toAddress = order.getString("to_address")

                            vmInTaxiFragment.orderId.value = remote_id.toString()

                            // A has_voucher of null or 0 means no voucher, any positive value a
                            // voucher, and only exactly 1 an electronic voucher. For example, 2
                            // gives isVoucher true but isElectronicVoucher false.
                            val hasVoucher = order.getInteger("has_voucher")
                            val isVoucher = hasVoucher != null && hasVoucher > 0
                            val isElectronicVoucher = isVoucher && hasVoucher == 1

                            val isPayInApp = order.hasFlag1(Order.FLAG_PAY_IN_APP)

                            val price = order.getFloat("price")
                            val paymentStatus = order.getString("payment_status")
                            val priceLabel = price.toString()

                            // Seeded only when empty, so later emissions do not overwrite a price
                            // the user typed or one restored from saved state.
                            if (vmOrderInTaxi.price.value == null) {
                                vmOrderInTaxi.price.value = price
                            }

                            // Only a positive order price is written into the field. The tag marks
                            // this setText as programmatic; the TextWatcher runs synchronously
                            // inside setText and ignores tagged changes, so clearing the tag right
                            // after is enough.
                            binding.txtPrice?.run {
                                isFocusableInTouchMode = true
                                if (vmDashboard.viewState != null && price > 0) {
                                    tag = "programmatic_set"
                                    setText(price.toString())
                                    tag = null
                                }
                            }

                            // Payment status views start hidden; only the finish branch of the
                            // price observer shows them, and only for pay-in-app orders.
                            binding.txtPaymentStatus2?.visibility = View.GONE

                            binding.txtPaymentStatus?.visibility = View.GONE
                            binding.imgPaymentStatus?.visibility = View.GONE

                            // Phone numbers in the pickup address are turned into HTML by
                            // StringUtils first. API 24 and later use the compact parsing mode and
                            // older devices the one-argument form; a null address leaves the text
                            // null.
                            binding.txtFromAddress?.text =
                                fromAddress?.let {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        Html.fromHtml(StringUtils.transformPhoneNumbersForHtml(it), Html.FROM_HTML_MODE_COMPACT)
                                    } else {
                                        Html.fromHtml(StringUtils.transformPhoneNumbersForHtml(it))
                                    }
                                }
                            binding.txtToAddress?.text = toAddress
                            binding.lblOrderNumber?.text = "№ ${remote_id}"


                            // Receipt photo controls are set up only for electronic vouchers, the
                            // same orders the finish handler refuses to close without a receipt
                            // file.
                            if(isElectronicVoucher) {

                                // for images
                                val imageFile = File(activity.filesDir, "images/${remote_id}_receipt.jpg")
                                if (imageFile.exists()) {
                                    vmOrderInTaxi.receiptImagePath.value = imageFile.absolutePath
                                } else {
                                    vmOrderInTaxi.receiptImagePath.value = null
                                }

                                // The scan button only asks for the CAMERA permission; the photo
                                // itself is started by requestPermissionLauncher on a grant.
                                binding.btnScanReceipt?.run {
                                    visibility = View.VISIBLE

                                    setOnClickListener {
                                        requestPermissionLauncher.launch ( android.Manifest.permission.CAMERA )
                                    }
                                }

                                // Opens ImageEditorActivity with the receipt's absolute path under
                                // the "image" extra.
                                binding.btnViewReceipt?.run {
                                    setOnClickListener {
                                        val intent = Intent(activity, ImageEditorActivity::class.java)
                                        intent.putExtra("image", imageFile.absolutePath)
                                        activity.startActivity(intent)
                                    }
                                }

                                // Deleting the file and clearing receiptImagePath brings back the
                                // scan button through the observer below, and the finish handler
                                // then finds no receipt.
                                binding.btnRemoveReceipt?.run {
                                    setOnClickListener {
                                        if(imageFile.exists()) {
                                            imageFile.delete()
                                        }
                                        vmOrderInTaxi.receiptImagePath.value = null
                                    }
                                }

                                // Observe image path
                                vmOrderInTaxi.receiptImagePath.observe(viewLifecycleOwner) { path ->
                                    if (path != null) {
                                        // A receipt path exists, so scanning is replaced by the
                                        // view/remove actions container; a null path does the
                                        // reverse.
                                        binding.btnScanReceipt?.visibility = View.GONE
                                        binding.imageAdditionalActionsContainer?.visibility = View.VISIBLE
                                    } else {
                                        binding.btnScanReceipt?.visibility = View.VISIBLE
                                        binding.imageAdditionalActionsContainer?.visibility = View.GONE
                                    }
                                }
                            }

                            // Price and receipt label show only for pay-in-app or voucher orders,
                            // and distance stays hidden either way. For a non-electronic voucher
                            // the price observer below hides them again.
                            val hidePrice = !isPayInApp && !isVoucher
                            if(hidePrice) {
                                binding.txtDistance?.visibility = View.GONE

                                binding.txtPrice?.visibility = View.GONE
                                binding.lblReceipt?.visibility = View.GONE
                            } else {
                                binding.txtPrice?.visibility = View.VISIBLE
                                binding.lblReceipt?.visibility = View.VISIBLE

                                binding.txtDistance?.visibility = View.GONE
                            }

                            // Pay-in-app orders start with the continue label; the price observer
                            // may later switch it to finish_order.
                            binding.btnEndCourse.run {
                                if (isPayInApp) {
                                    text = resources.getString(R.string.msg_continue)
                                }
                            }

                            // Removing first keeps repeated order emissions from stacking several
                            // price observers. Note that this removes every price observer owned
                            // by viewLifecycleOwner, not just the one added here.
                            vmOrderInTaxi.price.removeObservers(viewLifecycleOwner)
                            // For each price value, the observer picks the end button's action and
                            // whether setEmptyPriceListener takes over. A null price yields true.
                            // A pay-in-app order with a new positive price but a non-positive
                            // order price commits that price. When neither price is positive, the
                            // result is true only for electronic vouchers or pay-in-app. Every
                            // other case arms the finish action.
                            vmOrderInTaxi.price.observe(viewLifecycleOwner) { newPrice ->
                                val shouldEditOnPause = if (newPrice != null) {
                                    // Example: the order price is 0 and the driver enters 14.0 on
                                    // a pay-in-app order. The button becomes continue and sends
                                    // the new price through /order/<id>/update without touching
                                    // the status.
                                    if (isPayInApp && newPrice > 0 && !(price > 0)) {
                                        binding.btnEndCourse.run {
                                            setText(resources.getString(R.string.msg_continue))
                                            setOnClickListener {
                                                // The commit runs on the shared executor so the
                                                // database lookup stays off the main thread.
                                                Application.getInstance().sTPExecutor.execute {
                                                    val db = Application.getInstance().database

                                                    val order = db.findOrInstantiate(
                                                        Order::class.java,
                                                        QueryCriteria().add("remote_id", remote_id)
                                                    ) as Model<EntitySchema<Order>>

                                                    try {
                                                        val committer = DbCommitTask2(
                                                            activity,
                                                            "/order/$remote_id/update",
                                                            2,
                                                            8,
                                                            object : DbCommitTask2.DesiredState() {
                                                                // Sets price on the task's reference to the order; a
                                                                // missing attribute makes the desired state
                                                                // unreachable, so it returns false.
                                                                override fun tryAttain(): Boolean {
                                                                    val t = task
                                                                    try {
                                                                        val order = t.ref(order) as Order
                                                                        val session = t.ref(Application.getInstance().session) as Session

                                                                        order.set("price", newPrice)
                                                                    } catch (e: Model.NoSuchAttributeException) {
                                                                        e.printStackTrace()
                                                                        return false
                                                                    }
                                                                    return true
                                                                }
                                                            }
                                                        )
                                                        // Any failure while building or committing is only
                                                        // logged, and the button keeps its current handler.
                                                        committer.tryCommit()
                                                    } catch (throwable: Throwable) {
                                                        throwable.printStackTrace()
                                                    }
                                                }
                                            }
                                        }

                                        false
                                    } else if (!(newPrice > 0) && !(price > 0)) {
                                        isElectronicVoucher || isPayInApp
                                    } else {
                                        // confirm price and set close order button click listener
                                        val bigger = max(newPrice, price!!)

                                        // Finish branch: the button reads finish_order, and its
                                        // click may ask for confirmation, attach the receipt and
                                        // commit the final price and status.
                                        binding.btnEndCourse.run {
                                            setText(resources.getString(R.string.finish_order))

                                            // For pay-in-app, the label reads ПЛАТЕНО with the
                                            // icon only when payment_status is exactly "PAID". Any
                                            // other value, null included, shows НЕПЛАТЕНО without
                                            // the icon.
                                            if(isPayInApp) {
                                                binding.txtPaymentStatus?.visibility = View.VISIBLE

                                                if (paymentStatus == "PAID") {
                                                    binding.txtPaymentStatus?.text = "ПЛАТЕНО"
                                                    binding.imgPaymentStatus?.visibility = View.VISIBLE
                                                } else {
                                                    binding.txtPaymentStatus?.text = "НЕПЛАТЕНО"
                                                    binding.imgPaymentStatus?.visibility = View.GONE
                                                }
                                            }

                                            // Launched in the activity's lifecycleScope so the
                                            // dialogs can be awaited as suspend calls; the scope
                                            // is cancelled when the activity is destroyed.
                                            setOnClickListener {
                                                activity.lifecycleScope.launch {
                                                    var check = true

                                                    // An unpaid pay-in-app order needs explicit
                                                    // confirmation. The awaited dialog result becomes
                                                    // check, and false stops the commit.
                                                    if (isPayInApp && paymentStatus != "PAID") {
                                                        val unpaidOrderConfirmationDialog =
                                                            AlertDialog.Builder(requireActivity(), R.style.ThemeOverlay_App_MaterialAlertDialog)
                                                                .setTitle("Потвърждение")
                                                                .setMessage("Поръчката е НЕПЛАТЕНА. Искате ли да я приключите?")
                                                                .create()

                                                        check = unpaidOrderConfirmationDialog.await("ПОТВЪРЖДАВАНЕ", "ОТКАЗ")
                                                    }

                                                    // attach the receipt image, if one was taken
                                                    val imageFile = File(activity.filesDir, "images/${remote_id}_receipt.jpg")
                                                    // data stays null unless a receipt file exists. In
                                                    // that case it carries the image as a Base64 JPEG at
                                                    // quality 75 under "ReceiptImage" and is passed as
                                                    // the last argument to DbCommitTask2.
                                                    var data: MutableMap<String, String>? = null
                                                    if (imageFile.exists()) {
                                                        val map = mutableMapOf<String, String>()

                                                        val image: String
                                                        val stream = ByteArrayOutputStream()
                                                        val bitmap = BitmapFactory.decodeFile(imageFile.absolutePath)
                                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream)
                                                        image = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT)
                                                        map["ReceiptImage"] = image

                                                        data = map
                                                    } else if (isElectronicVoucher) {
                                                        val dialog = AlertDialog
                                                            .Builder(activity, R.style.ThemeOverlay_App_MaterialAlertDialog)
                                                            .setMessage("Моля, снимайте касов бон")
                                                            .create()
                                                        dialog.await("ОТНОВО")
                                                        check = false
                                                    }

                                                    // Reached with check true only when no confirmation
                                                    // was needed or it was given, and any required
                                                    // receipt exists.
                                                    if (check) {
                                                        Application.getInstance().sTPExecutor.execute {
                                                            val db = Application.getInstance().database

                                                            val order = db.findOrInstantiate(
                                                                Order::class.java,
                                                                QueryCriteria().add("remote_id", remote_id)
                                                            ) as Model<EntitySchema<Order>>

                                                            // Commits to /order/<id>/statusv2, carrying the
                                                            // receipt data when there is one.
                                                            try {
                                                                val committer = DbCommitTask2(
                                                                    activity,
                                                                    "/order/$remote_id/statusv2",
                                                                    2,
                                                                    8,
                                                                    object : DbCommitTask2.DesiredState() {
                                                                        override fun tryAttain(): Boolean {
                                                                            val t = task
                                                                            try {
                                                                                val order = t.ref(order) as Order
                                                                                val session = t.ref(Application.getInstance().session) as Session

                                                                                // bigger is the larger of the entered and order
                                                                                // price. For example, an entry of 15.0 over an order
                                                                                // price of 12.0 commits 15.0, while 10.0 over 12.0
                                                                                // commits 12.0.
                                                                                order.set(
                                                                                    "price",
                                                                                    bigger
                                                                                )
                                                                                order.set(
                                                                                    "status",
                                                                                    6
                                                                                )
                                                                            } catch (e: Model.NoSuchAttributeException) {
                                                                                e.printStackTrace()
                                                                                return false
                                                                            }
                                                                            return true
                                                                        }
                                                                    },
                                                                    data
                                                                )
                                                                committer.tryCommit()
                                                            } catch (throwable: Throwable) {
                                                                throwable.printStackTrace()
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }

                                        false
                                    }
                                } else {
                                    true
                                }

                                // In the cases flagged above, button handling is passed to
                                // setEmptyPriceListener together with the activity.
                                if (shouldEditOnPause) {
                                    setEmptyPriceListener(binding.btnEndCourse, activity)
                                }

                                // Runs after the branches above, so for every order that is
                                // neither an electronic voucher nor pay-in-app, this click
                                // listener replaces theirs. That includes vouchers with
                                // has_voucher above 1. The price fields are hidden, and finishing
                                // commits status 6 alone, without price or receipt.
                                if (!isElectronicVoucher && !isPayInApp) {
                                    binding.txtPrice?.visibility = View.GONE
                                    binding.lblReceipt?.visibility = View.GONE

                                    binding.btnEndCourse?.setOnClickListener {
                                        // The coroutine only hands the work to the executor;
                                        // nothing here is awaited.
                                        activity.lifecycleScope.launch {
                                            Application.getInstance().sTPExecutor.execute {
                                                val db = Application.getInstance().database

                                                val order = db.findOrInstantiate(
                                                    Order::class.java,
                                                    QueryCriteria().add("remote_id", remote_id)
                                                ) as Model<EntitySchema<Order>>

                                                try {
                                                    val committer = DbCommitTask2(
                                                        activity,
                                                        "/order/$remote_id/statusv2",
                                                        2,
                                                        8,
                                                        object : DbCommitTask2.DesiredState() {
                                                            override fun tryAttain(): Boolean {
                                                                val t = task
                                                                try {
                                                                    val order = t.ref(order) as Order
                                                                    val session = t.ref(Application.getInstance().session) as Session

                                                                    order.set(
                                                                        "status",
                                                                        6
                                                                    )
                                                                } catch (e: Model.NoSuchAttributeException) {
                                                                    e.printStackTrace()
                                                                    return false
                                                                }
                                                                return true
                                                            }
                                                        }
                                                    )
                                                    committer.tryCommit()
                                                } catch (throwable: Throwable) {
                                                    throwable.printStackTrace()
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            })

            // Fills the field from the view model, which after recreation holds the restored
            // price, using the same tag guard as the order observer.
            binding.txtPrice?.run {
                vmOrderInTaxi.price.value?.let { price ->
                    tag = "programmatic_set"
                    setText(price.toString())
                    tag = null
                }

                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }

                    override fun afterTextChanged(s: Editable?) {
                        // values set programmatically are tagged; only user input alters the model
                        if(tag == null) {
                            // For example, "12.5" sets 12.5 and triggers the price observer, while
                            // "0" or a negative number is ignored. Empty or non-numeric text
                            // throws NumberFormatException and is also ignored, so the model keeps
                            // its last positive value.
                            try {
                                var price = if(s != null) s.toString().toFloat() else 0.0f
                                if (price > 0) {
                                    vmOrderInTaxi.price.value = price
                                }
                            } catch (e: NumberFormatException) {
                                // just swallow it
                            }
                        }
                    }
                })
            }
        }
    }

    /**
     * Builds a titled dialog naming the given price and suspends until ext.await resolves it with
     * the two labelled buttons, returning that Boolean.
     */
    suspend fun showConfirmReceiptDialog(price: String): Boolean {
        val confirmationDialog =
            AlertDialog.Builder(requireActivity(), R.style.ThemeOverlay_App_MaterialAlertDialog)
                .setTitle("Потвърдете цена")
                .setMessage("Въведената цена от $price лв. ще бъде изпратена към клиента")
                .create()
        return confirmationDialog.await("ПОТВЪРЖДАВАНЕ", "ОТКАЗ")
    }

    /**
     * editMode is fed from two sources while the fragment is resumed, and whichever emits last
     * sets its value.
     */
    override fun onResume() {
        super.onResume()

        activity?.let { activity ->
            val vmDashboard = ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity)).get(
                DashboardActivity.ViewModel::class.java)
            val vmInTaxiFragment = ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity)).get(
                OrderInTaxiFragmentRef.ViewModel::class.java)

            // assign listen to viewstate changes and calculate default editable state
            vmInTaxiFragment.editMode.addSource(vmDashboard.viewState, object : Observer<DashboardActivity.ViewState> {
                // Only order view states count. A price above zero turns edit mode off, while a
                // missing, zero or negative price turns it on; for example, 0.0 gives true and 8.5
                // gives false.
                override fun onChanged(viewState: DashboardActivity.ViewState) {
                    if(viewState is DashboardActivity.ViewState.OrderViewState) {
                        viewState.run {
                            val price = order?.getFloat("price")
                            if (price != null) {
                                vmInTaxiFragment.editMode.value = !(price > 0) // turn off edit mode if price is greater than zero
                            } else {
                                vmInTaxiFragment.editMode.value = true
                            }
                        }
                    }
                }
            })

            // listen for edit mode change request
            vmInTaxiFragment.editMode.addSource(vmInTaxiFragment.editModeRequested, object : Observer<Boolean> {
                // A requested edit mode is copied unchanged and holds until the next order
                // view-state emission derives a new one.
                override fun onChanged(value: Boolean) {
                    vmInTaxiFragment.editMode.value = value
                }
            })
        }
    }

    /**
     * clear disposes the remaining order subscriptions but, unlike dispose, keeps the composite
     * usable for the next view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        orderSubscriptions.clear()
    }

    /**
     * Resets the soft input mode, then removes both sources. This matters because
     * MediatorLiveData.addSource throws when a source is added again with a different observer,
     * which the next onResume would otherwise do.
     */
    override fun onPause() {
        super.onPause()

        activity?.let { activity ->
            activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);

            val vmDashboard = ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity)).get(
                DashboardActivity.ViewModel::class.java)
            val vmInTaxiFragment = ViewModelProviders.of(activity, ViewModelProvider.Factory.newFromActivity(activity)).get(
                OrderInTaxiFragmentRef.ViewModel::class.java)

            vmInTaxiFragment.editMode.removeSource(vmDashboard.viewState)
            vmInTaxiFragment.editMode.removeSource(vmInTaxiFragment.editModeRequested)
        }
    }

    /**
     * Inflates without attaching to the container, as fragment views must be, then restores the
     * saved price into the view model.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = FragmentOrderInTaxiBinding.inflate(inflater, container, false);
        val root = binding.root

        root?.let {
            activity?.run {
                val vmOrderInTaxi = ViewModelProviders.of(
                    this,
                    ViewModelProvider.Factory.newFromActivity(this)
                ).get(
                    OrderInTaxiActivity.ViewModel::class.java
                )

                savedInstanceState?.run {
                    vmOrderInTaxi.price.value = getFloat("price")
                }
            }
        }

        return root
    }

    /**
     * A null price is saved as 0.0. After recreation the view model then holds 0.0 rather than
     * null, so the seeding step in onViewCreated no longer copies the order's price.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        activity?.let { activity ->
            val vmOrderInTaxi = ViewModelProviders.of(
                activity,
                ViewModelProvider.Factory.newFromActivity(activity)
            ).get(
                OrderInTaxiActivity.ViewModel::class.java
            )

            outState.run {
                putFloat("price", vmOrderInTaxi.price.value ?: 0.0f)
            }
        }
    }

    /**
     * Restores the same key a third time. Bundle.getFloat returns 0.0 when the key is absent, so a
     * bundle without "price" still sets the price to 0.0.
     */
    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)

        activity?.let { activity ->
            val vmOrderInTaxi = ViewModelProviders.of(
                activity,
                ViewModelProvider.Factory.newFromActivity(activity)
            ).get(
                OrderInTaxiActivity.ViewModel::class.java
            )

            savedInstanceState?.run {
                vmOrderInTaxi.price.value = getFloat("price")
            }
        }
    }
}
