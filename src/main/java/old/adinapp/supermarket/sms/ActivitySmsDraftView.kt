/*
 * Shows one saved SMS draft, chosen by the "sms_draft_id" extra, and lets the user send, edit or
 * delete it. onCreate adds two custom text views to the shared activity_view layout. onResume
 * reloads the row from the extraDate table every time, so edits made in ActivitySmsDraftMaker
 * appear on return, and colours both name tags red. The floating button and the sheet's send item
 * both go through a customer multi-select. The chosen ids and the draft id are then passed to
 * ActivitySendSms.
 */
package old.adinapp.supermarket.sms

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import bottomsheet.BottomSheetBuilder
import app.main.BaseSupermarketActivity
import app.main.PopupDialogs
import ir.adinapp.supermarket.old.R
import java.util.regex.Matcher
import java.util.regex.Pattern
import old.adinapp.supermarket.G
import beltenor.AppUtils
import beltenor.custom_views.MyCustomTextView
import beltenor.my_selector.SelectLauncher

class ActivitySmsDraftView : BaseSupermarketActivity() {
    lateinit var lytAll: LinearLayout
    /**
     * 0 is the value used when the extra is missing. If no row has that id, onResume shows
     * not_found and closes the screen.
     */
    private var smsDraftId : Long = 0
    lateinit var txtTitle : MyCustomTextView
    lateinit var txtContent : MyCustomTextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        lytAll = findViewById(R.id.lytAll)
        val swipe = findViewById<SwipeRefreshLayout>(R.id.swipe)
        swipe.isEnabled=false
        fabText = getString(R.string.ic_send)
        title = getString(R.string.view_sms_draft)

        if(!AppUtils.hasStoragePermission(this)){
            finish()
        }

        smsDraftId = intent.getLongExtra("sms_draft_id",0)

        txtTitle = MyCustomTextView(getActivity())
        txtContent = MyCustomTextView(getActivity())

        txtTitle.setDescText(getString(R.string.sms_draft_title))
        txtContent.setDescText(getString(R.string.send_messages))
        // The content view is made multi-line and capped at 100 lines, so a long draft body is not
        // cut to one line.
        txtContent.setSingleLine(false)
        txtContent.textView.maxLines=100

        lytAll.addView(txtTitle)
        lytAll.addView(txtContent)

        findViewById<View>(R.id.fab).setOnClickListener {
            selectCustomersAndSend(getActivity(), smsDraftId)
        }

        findViewById<View>(R.id.txtRight).setOnClickListener {
            showActionSheet()
        }
    }

    @SuppressLint("Range", "SetTextI18n")
    override fun onResume() {
        super.onResume()
        // The title and value columns hold the draft's title and body. The row is matched on
        // date_id.
        val c = G.database!!.rawQuery("select * from extraDate where date_id = '$smsDraftId';", null)
        if(c.moveToFirst()){
            txtTitle.text = AppUtils.getStringColumn(c,"title")
            val draftContent = AppUtils.getStringColumn(c,"value")
            // highlight the name placeholders in red
            val sb = SpannableStringBuilder(draftContent)
            // The trimmed tag is compiled as a case-insensitive regex. Every match gets a red
            // span, so a tag that appears twice is coloured twice. Any regex metacharacters in the
            // tag act as pattern syntax.
            val firstNamePattern : Pattern = Pattern.compile(ActivitySmsDraftMaker.firstTag.trim().toString(), Pattern.CASE_INSENSITIVE)
            val matcher: Matcher = firstNamePattern.matcher(draftContent)
            while (matcher.find()) {
                // The span offsets come from draftContent, and they line up with sb because sb was
                // built from that same text without changes.
                sb.setSpan(ForegroundColorSpan(Color.rgb(255, 0, 0)), matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            }

            val lastNamePattern : Pattern = Pattern.compile(ActivitySmsDraftMaker.secondTag.trim().toString(), Pattern.CASE_INSENSITIVE)
            val m1: Matcher = lastNamePattern.matcher(draftContent)
            while (m1.find()) {
                sb.setSpan(ForegroundColorSpan(Color.rgb(255, 0, 0)), m1.start(), m1.end(), Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            }

            txtContent.setText(sb)
        }

        // A cursor with no rows means moveToFirst failed and nothing was shown, so the user is
        // told and the screen closes.
        if(c.count==0){
            c.close()
            AppUtils.showToastRes(R.string.not_found)
            finish()
        }
        c.close()
    }

    companion object {
        private fun sendToCustomers(activity: Activity, draftId : Long, selectedIDs: ArrayList<Long>) {
            // An empty selection stops here with a toast, so ActivitySendSms never receives an
            // empty id array.
            if (selectedIDs.size == 0) {
                AppUtils.showToastRes(R.string.customer_not_selected)
                return
            }
            var i = 0
            // The list is copied into a primitive LongArray for putExtra. For example, the ids [5,
            // 9] become a long[] of length 2.
            val ls = LongArray(selectedIDs.size)
            for (l1 in selectedIDs) {
                ls[i] = l1
                i++
            }
            val activitySendSms =
                Intent(activity, ActivitySendSms::class.java)
            activitySendSms.putExtra("selected_customers", ls)
            activitySendSms.putExtra("sms_draft_id", draftId)
            activity.startActivity(activitySendSms)
        }

        fun selectCustomersAndSend(activity: Activity, draftId: Long) {
            val multiSelect = SelectLauncher()
            // The "customer" list is opened, and the listener is set on the returned object. The
            // selected ids go straight to sendToCustomers together with this draft's id.
            multiSelect.openMultiSelectList(
                activity,
                "customer",
                null
            ).setMultiListener { selectedIDs ->
                sendToCustomers(activity, draftId, selectedIDs)
            }
        }
    }

    fun showActionSheet(){
        val sheet = BottomSheetBuilder(this)
        val sheetView: View = layoutInflater.inflate(R.layout.empty_bottom_sheet, null)
        val fab = sheetView.findViewById<TextView>(R.id.txtFab)
        val lytAll = sheetView.findViewById<LinearLayout>(R.id.lytAll)
        fab.text = getText(R.string.ic_send)

        //send button
        AppUtils.addBottomSheetItem(getActivity(), lytAll,getString(R.string.send), getString(R.string.ic_send)).setOnClickListener {
            selectCustomersAndSend(getActivity(), smsDraftId)
        }

        //edit button
        AppUtils.addBottomSheetItem(getActivity(), lytAll,getString(R.string.edit), getString(R.string.ic_edit)).setOnClickListener {
            val intent = Intent(getActivity(), ActivitySmsDraftMaker::class.java)
            intent.putExtra("sms_draft_id",smsDraftId)
            startActivity(intent)
        }

        //delete button
        AppUtils.addBottomSheetItem(getActivity(), lytAll,getString(R.string.remove_sms_draft), getString(R.string.ic_delete)).setOnClickListener {
            PopupDialogs.showCustomConfirmDialog(getActivity(), getString(R.string.attention), getString(R.string.are_you_sure), getString(R.string.yes)){
                // The row is deleted only after the user confirms. The activity then finishes, so
                // it does not stay open on a draft that no longer exists.
                G.database!!.execSQL("DELETE FROM extraDate WHERE date_id = $smsDraftId")
                AppUtils.showToast(getString(R.string.removed2))
                finish()
            }
        }

        //open bottom sheet
        AppUtils.showPopup(sheet, sheetView)
        // Fonts are applied to every view in the sheet, including the three items added above.
        AppUtils.applyFontsRecursive(sheetView as ViewGroup)
    }
}
