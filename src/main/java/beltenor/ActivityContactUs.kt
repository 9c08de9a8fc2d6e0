/*
 * Builds a support screen by reusing the shared activity_view layout, hiding its bottom bar and
 * turning off pull-to-refresh, then inflating contact_us into lytAll. Two buttons built from the
 * same item layout get their title and icon text here and open the FAQ and help screens. Each
 * contact row passes the activity to an AppUtils request method. One extra channel row is shown
 * only when AppUtils.getCountryCode returns "af".
 */
package beltenor

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.main.BaseSupermarketActivity
import ir.adinapp.supermarket.old.R
import old.adinapp.supermarket.ActivityHelp

class ActivityContactUs : BaseSupermarketActivity() {
    lateinit var lytAll: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view)
        title = getString(R.string.contact_suport)
        lytAll = findViewById(R.id.lytAll)
        val bar = findViewById<View>(R.id.bottomBar)
        bar.visibility = View.GONE
        val swipe = findViewById<View>(R.id.swipe)
        swipe.isEnabled=false

        // The view is inflated with no parent and added at once. It must be in the activity's tree
        // before the findViewById calls below, because they search the whole window.
        val v = layoutInflater.inflate(R.layout.contact_us,null)
        lytAll.addView(v)

        // btnFaq and btnVideo share one item layout, so txtTitle and txtIcon are looked up inside
        // each button. A lookup from the activity would return only the first match.
        val btnFaq = findViewById<View>(R.id.btnFaq)
        btnFaq.findViewById<TextView>(R.id.txtTitle).text = getString(R.string.faq)
        btnFaq.findViewById<TextView>(R.id.txtIcon).text = getString(R.string.ic_help)
        btnFaq.findViewById<View>(R.id.txtIcon).tag = "icon"
        btnFaq.setOnClickListener {
            val intent = Intent(getActivity(), ActivityFAQ::class.java)
            startActivity(intent)
        }

        val btnVideo = findViewById<View>(R.id.btnVideo)
        btnVideo.findViewById<TextView>(R.id.txtTitle).text = getString(R.string.edu_videos)
        btnVideo.findViewById<TextView>(R.id.txtIcon).text = getString(R.string.video)
        btnVideo.findViewById<View>(R.id.txtIcon).tag = "icon"
        btnVideo.setOnClickListener {
            val intent = Intent(getActivity(), ActivityHelp::class.java)
            startActivity(intent)
        }

        findViewById<View>(R.id.lytTelegram).setOnClickListener {
            AppUtils.requestContactTelegram(getActivity())
        }

        findViewById<View>(R.id.lytWhatsApp).setOnClickListener {
            AppUtils.requestContactWhatsapp(getActivity())
        }

        findViewById<View>(R.id.lytEmail).setOnClickListener {
            AppUtils.requestEmailSupport(getActivity())
        }

        findViewById<View>(R.id.lytPhone).setOnClickListener {
            AppUtils.requestContactByKey(getActivity())
        }

        findViewById<View>(R.id.lytTelegramChannel).setOnClickListener {
            AppUtils.requestTelegramByCountry(getActivity(), "iran")
        }

        // Despite its name, lang holds the country code. A null or any value other than "af" falls
        // to the else branch and hides the row.
        val lang : String? = AppUtils.getCountryCode(getActivity())

        if(lang=="af"){
            findViewById<View>(R.id.lytTelegramChannelAfganestan).visibility=View.VISIBLE
        }
        else{
            findViewById<View>(R.id.lytTelegramChannelAfganestan).visibility=View.GONE
        }

        // The listener is set even when the row is GONE. A gone view gets no touch events, so it
        // only fires when the row was shown.
        findViewById<View>(R.id.lytTelegramChannelAfganestan).setOnClickListener {
            AppUtils.requestTelegramByCountry(getActivity(), "afganestan")
        }

    }
}
