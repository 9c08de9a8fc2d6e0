/*
 * Builds one SMS per selected customer from a saved draft, previews the messages in a list and,
 * once the user confirms, sends them one by one on a worker thread. onCreate reads the customer
 * IDs and the draft ID from the intent and loads the draft text from extraDate. buildItems then
 * fills arrayAll off the UI thread, and the adapter reads that same list directly. startSending
 * marks every row, sends each message through its own SmsSender, and lets the sender's callbacks
 * move each row's state forward. isSending stops the send button and row removal from acting once
 * a send has begun, and arrayRecivers lets onPause unregister every sender.
 */
package old.adinapp.supermarket.sms

import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import sms.SmsSender

import ir.adinapp.supermarket.old.R

import old.adinapp.supermarket.G
import old.adinapp.supermarket.customer.customer.CustomerData

import app.main.AnimationHelper
import app.main.BaseSupermarketActivity
import app.main.PopupDialogs

import beltenor.WrapContentLinearLayoutManager
import beltenor.AppUtils
import beltenor.BackgroundTaskRunner
import beltenor.custom_views.MyRecyclerView

class ActivitySendSms : BaseSupermarketActivity() {

    // Per-message states shown in the list
    val preparing = 1
    val sending = 2
    val sendError = 3
    val sent = 4
    val delivered = 5
    val notDelivered = 6
    /**
     * idle equals SendItem's default state of 0, so freshly built items show the remove option and
     * can be deleted.
     */
    val idle = 0

    /**
     * Stays null when the intent carries no "selected_customers" array, and in that case onCreate
     * finishes the activity.
     */
    private var selectedCustomers: LongArray? = null
    private var draftId = 0
    /**
     * Stays empty when no extraDate row matches draftId, so every built message is then empty too.
     */
    private var draftText = ""
    /**
     * Shared by the adapter, the row remove handler and the sending thread; it is only replaced as
     * a whole on the UI thread in buildItems.
     */
    val arrayAll = ArrayList<SendItem>()
    /**
     * Set in startSending before the worker thread starts; while true, FAB clicks and row removals
     * return at once.
     */
    var isSending = false
        private set
    lateinit var recyclerView: MyRecyclerView
    lateinit var mAdapter: SendAdapter
    lateinit var txtFab: TextView

    /**
     * Holds every SmsSender created during sending so onPause can unregister them all; access is
     * synchronized because the worker thread adds to it while onPause iterates it.
     */
    lateinit var arrayRecivers: ArrayList<SmsSender>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        title = getString(R.string.review_send_sms)

        fabText = getString(R.string.ic_send)
        txtFab = findViewById(R.id.txtFab)

        val lytContainer = findViewById<SwipeRefreshLayout>(R.id.swipe)
        // Clears the swipe layout's own content and puts the custom recycler view in its place.
        lytContainer.removeAllViews()
        recyclerView = MyRecyclerView(getActivity())
        lytContainer.addView(recyclerView)

        findViewById<View>(R.id.txtRight).visibility = View.GONE

        selectedCustomers = intent.getLongArrayExtra("selected_customers")
        if (selectedCustomers == null) {
            finish()
            return
        }

        // The long extra is narrowed to Int and used as the date_id key; a missing extra gives 0.
        draftId = intent.getLongExtra("sms_draft_id", 0).toInt()
        val queryDraft = G.database.rawQuery(
            "select * from extraDate where date_id = '$draftId';", null
        )
        if (queryDraft.moveToFirst()) {
            draftText = AppUtils.getStringColumn(queryDraft, "value")
        }
        queryDraft.close()

        recyclerView.setHasFixedSize(true)
        val layoutManager = WrapContentLinearLayoutManager(this)
        recyclerView.setLayoutManager(layoutManager)
        mAdapter = SendAdapter()
        recyclerView.setAdapter(mAdapter)

        // Ignored while sending; an empty list only shows a toast; otherwise startSending runs
        // only after the user confirms the dialog.
        findViewById<View>(R.id.txtFab).setOnClickListener {
            if (isSending) return@setOnClickListener
            if (arrayAll.size == 0) {
                AppUtils.showToast(getString(R.string.list_empty))
                return@setOnClickListener
            }
            PopupDialogs.showCustomConfirmDialog(
                getActivity(),
                getString(R.string.attention),
                getString(R.string.are_you_sure_send_sms),
                getString(R.string.yes)
            ) { startSending() }
        }

        // Items are built off the UI thread because each customer needs name, balance and phone
        // lookups; the finished list is handed to the adapter on the UI thread.
        BackgroundTaskRunner(Runnable { buildItems() }, getActivity())
            .setCallback { mAdapter.notifyDataSetChanged() }
        arrayRecivers = ArrayList()
    }

    // Fills the draft's placeholders with each selected customer's name and balance
    private fun buildItems() {
        val customerIds = selectedCustomers ?: return
        val items = ArrayList<SendItem>()
        // Both tags are trimmed before use, so the draft must contain them without surrounding
        // whitespace to be replaced.
        val secondTag = ActivitySmsDraftMaker.secondTag.trim()
        val firstTag = ActivitySmsDraftMaker.firstTag.trim()
        // Checked once, since the same draft text is the template for every customer.
        val hasSecondTag = draftText.contains(secondTag)
        val hasFirstTag = draftText.contains(firstTag)

        for (customerId in customerIds) {
            var message = draftText
            val name = CustomerData.getCustomerName(customerId)
            if (hasSecondTag) message = message.replace(secondTag, name)
            if (hasFirstTag) {
                // The balance is formatted and the currency appended, e.g. 12500 becomes "12,500 "
                // followed by G.getCurrency() when the number format groups thousands.
                message = message.replace(
                    firstTag, G.getNumberFormat().format(
                        CustomerData.getCustomerBalance(customerId)
                    ) + " " + G.getCurrency()
                )
            }
            // Spaces are removed, so "0912 345" is stored as "0912345".
            val phone = CustomerData.getCustomerPhone(customerId).replace(" ", "")
            items.add(SendItem(customerId, name, phone, message))
        }
        // The finished list is swapped in on the UI thread in one step, so the adapter never binds
        // a half-built list.
        runOnUiThread {
            arrayAll.clear()
            arrayAll.addAll(items)
            mAdapter.notifyDataSetChanged()
        }
    }

    private fun startSending() {
        if (arrayAll.size == 0) {
            AppUtils.showToast(getString(R.string.list_empty))
            return
        }
        // If the permission check fails, nothing is marked and isSending stays false.
        if (!AppUtils.checkSmsPermission(getActivity())) return

        val progressAnim = AnimationHelper.playEntranceAnimation(getActivity(), txtFab)
        isSending = true
        // Every row is marked preparing before the thread starts, which also makes rows no longer
        // removable.
        for (item in arrayAll) {
            item.state = preparing
            mAdapter.notifyDataSetChanged()
        }
        Thread {
            for (item in arrayAll) {
                // Numbers shorter than 2 characters, such as an empty phone, are skipped and keep
                // the preparing state.
                if (item.phone.length >= 2) {
                    // Spaces the sends 400 ms apart; for 10 valid numbers the thread sleeps at
                    // least 4 seconds.
                    Thread.sleep(400)
                    val smsSender = SmsSender()
                    // Registered before sendSms is called, so a pause during sending can still
                    // unregister this sender.
                    synchronized(arrayRecivers) { arrayRecivers.add(smsSender) }
                    // Each callback writes the final or current state into this item and refreshes
                    // the list so its row shows the new label.
                    smsSender.setListener(object : SmsSender.SmsSendListener {
                        override fun onSuccess() {
                            item.state = sent
                            mAdapter.notifyDataSetChanged()
                        }

                        override fun onDelivered() {
                            item.state = delivered
                            mAdapter.notifyDataSetChanged()
                        }

                        override fun onNotDelivered() {
                            item.state = notDelivered
                            mAdapter.notifyDataSetChanged()
                        }

                        override fun onSendStarted() {
                            item.state = sending
                            mAdapter.notifyDataSetChanged()
                        }

                        override fun onFailure() {
                            item.state = sendError
                            mAdapter.notifyDataSetChanged()
                        }
                    })
                    smsSender.sendSms(getActivity(), item.phone, item.content)
                }
            }
            // Runs after the loop has called sendSms for every eligible item; the button icon then
            // changes to a tick.
            runOnUiThread {
                PopupDialogs.showMessageDialog(
                    getActivity(), getString(R.string.process_finish), getString(R.string.sms_send_finish)
                )
                // Listeners are removed before end() so that ending the animator fires no end
                // callbacks.
                progressAnim.removeAllListeners()
                progressAnim.end()
                txtFab.clearAnimation()
                txtFab.text = getString(R.string.ic_tick)
            }
        }.start()
    }

    override fun onPause() {
        super.onPause()
        // Unregisters every sender created so far, whatever state its message has reached.
        synchronized(arrayRecivers) {
            for (sender in arrayRecivers) {
                sender.unregister(getActivity())
            }
        }
    }

    /**
     * state holds one of the activity's state constants and starts at 0, the idle value.
     */
    class SendItem(
        private val id: Long = 0,
        val name: String = "",
        val phone: String = "",
        val content: String = "",
        var state: Int = 0
    )

    /**
     * Has no list of its own; counts and binds straight from arrayAll, so every change to that
     * list must be followed by a notify call.
     */
    inner class SendAdapter : RecyclerView.Adapter<SendAdapter.PreviewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreviewHolder {
            return PreviewHolder(
                LayoutInflater.from(getActivity()).inflate(R.layout.sms_send_preview_single, parent, false)
            )
        }

        override fun getItemCount() = arrayAll.size

        override fun onBindViewHolder(holder: PreviewHolder, position: Int) {
            val item = arrayAll[position]
            // Shows the name followed by the phone in smaller text, as "name (phone)".
            holder.nameView.text = Html.fromHtml(item.name + AppUtils.smallHtml(" (" + item.phone + ")"))
            holder.contentView.text = item.content
            // Each state sets both the label and the icon, so a recycled view never keeps text
            // from its previous row.
            when (item.state) {
                idle -> {
                    holder.removeView.text = getString(R.string.remove)
                    holder.iconView.text = getString(R.string.cross_small)
                }
                preparing -> {
                    holder.removeView.text = getString(R.string.preparing)
                    holder.iconView.text = getString(R.string.ic_clock)
                }
                sending -> {
                    holder.removeView.text = getString(R.string.sending)
                    holder.iconView.text = getString(R.string.ic_clock)
                }
                sendError -> {
                    holder.removeView.text = getString(R.string.sending_error)
                    holder.iconView.text = getString(R.string.ic_error)
                }
                sent -> {
                    holder.removeView.text = getString(R.string.sent)
                    holder.iconView.text = getString(R.string.ic_tick)
                }
                // Delivered shows two small ticks, while sent shows one.
                delivered -> {
                    holder.removeView.text = getString(R.string.deliverd)
                    holder.iconView.text = Html.fromHtml(
                        AppUtils.smallHtml(getString(R.string.ic_tick) + getString(R.string.ic_tick))
                    )
                }
                notDelivered -> {
                    holder.removeView.text = getString(R.string.notDeliverd)
                    holder.iconView.text = getString(R.string.ic_error)
                }
            }

            // The remove text and the icon remove the row alike.
            val remove = View.OnClickListener {
                // Removal only works before sending and for idle rows; index is -1 when the item
                // was already removed, and the click is then ignored.
                if (isSending) return@OnClickListener
                if (item.state != idle) return@OnClickListener
                val index = arrayAll.indexOf(item)
                if (index < 0) return@OnClickListener
                arrayAll.removeAt(index)
                mAdapter.notifyItemRemoved(index)
                // The row is found by its current index, as bind-time positions go stale after a
                // removal; a full refresh follows the removal animation 460 ms later.
                Handler().postDelayed({ mAdapter.notifyDataSetChanged() }, 460)
            }
            holder.removeView.setOnClickListener(remove)
            holder.iconView.setOnClickListener(remove)
        }

        /**
         * Fonts are applied once when the holder is created, not on each bind.
         */
        inner class PreviewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            private val cardView: CardView = itemView.findViewById(R.id.lytRoot)
            val contentView: TextView = itemView.findViewById(R.id.txtContent)
            val nameView: TextView = itemView.findViewById(R.id.txtName)
            val removeView: TextView = itemView.findViewById(R.id.txtRemove)
            val iconView: TextView = itemView.findViewById(R.id.txtIcon)

            init {
                AppUtils.applyFontsRecursive(cardView)
            }
        }
    }
}
