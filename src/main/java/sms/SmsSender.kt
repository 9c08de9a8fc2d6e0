/*
 * Sends a text message and reports progress to an optional listener, acting as its own broadcast
 * receiver for sent and delivered results. sendSms stores the number and signals the start. It
 * then checks for telephony and SMS permission, registers this receiver for actions keyed by that
 * number, and hands the split message to SmsManager. onReceive matches incoming actions against
 * the stored number and maps result codes to listener callbacks. unregister detaches the receiver
 * from the activity.
 */
package sms

import android.app.Activity
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.telephony.SmsManager
import android.util.Log
import app.main.PopupDialogs
import ir.adinapp.supermarket.old.R
import beltenor.AppUtils

class SmsSender : BroadcastReceiver() {

    private val TAG = "ewfwefwefwefweg4"

    private var listener: SmsSendListener? = null

    private val sentAction = "SMS_SENT"

    private val deliveredAction = "SMS_DELIVERED"

    private var attemptCount = 0

    /**
     * Appended to both action strings so that sent and delivered actions are unique per recipient;
     * a later sendSms overwrites it, so onReceive matches only the most recent number.
     */
    private var phoneNumber = ""

    private fun runListenerStart(sender: SmsSender) {
        sender.listener?.onSendStarted()
    }

    fun hasTelephony(activity: Activity): Boolean {
        val tm = activity.packageManager
        return tm.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
    }

    fun sendSms(activity: Activity, phoneNumber: String, message: String?) {

        this.phoneNumber = phoneNumber

        // The start callback is posted to the UI thread before the checks below, so it fires even
        // when they abort the send.
        activity.runOnUiThread { runListenerStart(this) }

        if (!hasTelephony(activity)) {
            PopupDialogs.showMessageDialog(
                activity,
                activity.getString(R.string.attention),
                activity.getString(R.string.cant_send_sms)
            )
            return
        }
        if (!AppUtils.checkSmsPermission(activity)) {
            return
        }
        // The action string carries the phone number, so the filters registered below match only
        // broadcasts for this recipient.
        val sentPI = PendingIntent.getBroadcast(activity, 0, Intent(sentAction + phoneNumber), 0)
        val deliveredPI =
            PendingIntent.getBroadcast(activity, 0, Intent(deliveredAction + phoneNumber), 0)

        //---when the SMS has been sent---
        activity.registerReceiver(this, IntentFilter(sentAction + phoneNumber))

        //---when the SMS has been delivered---
        activity.registerReceiver(this, IntentFilter(deliveredAction + phoneNumber))

        val manager = SmsManager.getDefault()
        // divideMessage splits text too long for one SMS into several parts.
        val parts = manager.divideMessage(message)

        val sendPis = ArrayList<PendingIntent>()
        sendPis.add(sentPI)

        val deliverPis = ArrayList<PendingIntent>()
        deliverPis.add(deliveredPI)

        manager.sendMultipartTextMessage(phoneNumber, null, parts, sendPis, deliverPis)

    }

    fun setListener(smsResult: SmsSendListener) {
        listener = smsResult
    }

    /**
     * Both registrations share this receiver, so one unregisterReceiver call removes them
     * together; an exception, such as one from unregistering twice, is only logged.
     */
    fun unregister(activity: Activity) {
        try {
            activity.unregisterReceiver(this)
            Log.i(TAG, "unregisterReceiver ")
        } catch (e: Exception) {
            Log.i(TAG, "Exception ")
        }

    }

    // ---Receiver---
    override fun onReceive(context: Context, intent: Intent) {
        Log.i(
            TAG,
            "onRecived = "
                    + intent.action
                    + "  resultCode = "
                    + resultCode + "  phoneNumber = " + phoneNumber + " , i = " + attemptCount
        )

        if (intent.action == sentAction + phoneNumber) {
            when (resultCode) {
                Activity.RESULT_OK -> listener?.onSuccess()
                // Any other sent result code triggers no callback.
                SmsManager.RESULT_ERROR_GENERIC_FAILURE, SmsManager.RESULT_ERROR_NO_SERVICE, SmsManager.RESULT_ERROR_NULL_PDU, SmsManager.RESULT_ERROR_RADIO_OFF -> listener?.onFailure()

            }
        } else if (intent.action == deliveredAction + phoneNumber) {
            when (resultCode) {
                Activity.RESULT_OK -> listener?.onDelivered()
                // Only RESULT_CANCELED reports a failed delivery; other codes are ignored.
                Activity.RESULT_CANCELED -> listener?.onNotDelivered()
                else -> {
                }
            }

        }
    }

    interface SmsSendListener {
        fun onSendStarted()

        fun onSuccess()

        fun onFailure()

        fun onDelivered()

        fun onNotDelivered()

    }

}
