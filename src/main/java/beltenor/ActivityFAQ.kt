/*
 * Shows a searchable list of frequently asked questions fetched from the server. onCreate wires up
 * the views, the adapter and a search watcher, then calls loadFaqs, which posts a FaqRequest and
 * fills arrayAll from the JSON array reply. arrayAll keeps every item, while arrayToShow holds the
 * subset the adapter renders, so both search and reload rebuild arrayToShow and then notify the
 * adapter. Each FaqItem keeps its own expanded flag, which onBindViewHolder reads so recycled rows
 * show the right state. Rows whose tags contain "#" get a button that opens an activity named in
 * those tags.
 */
package beltenor

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.EditText
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.luseen.autolinklibrary.AutoLinkMode
import com.luseen.autolinklibrary.AutoLinkTextView

import ir.adinapp.supermarket.old.R

import old.adinapp.supermarket.G

import org.json.JSONArray
import org.json.JSONException

import app.main.BaseSupermarketActivity

import beltenor.custom_views.MyRecyclerView
import beltenor.AppUtils.*

class ActivityFAQ : BaseSupermarketActivity() {

    // One question with its answer and tags as parsed from the server; expanded survives row
    // recycling because the adapter rereads it on every bind.
    inner class FaqItem {
        var index = 0
        var question = ""
        var answer = ""
        var tags = ""
        var expanded = false
    }


    // The subset of arrayAll currently shown; every position the adapter binds indexes into this
    // list.
    lateinit var arrayToShow: ArrayList<FaqItem>
    // Every item from the last successful load; search filters from here without going back to the
    // network.
    lateinit var arrayAll: ArrayList<FaqItem>
    lateinit var recyclerView: MyRecyclerView
    lateinit var mAdapter: FaqAdapter
    lateinit var swipe: SwipeRefreshLayout

    lateinit var edtSearch: EditText

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycle_view_by_search_view)
        swipe = findViewById<View>(R.id.swipe) as SwipeRefreshLayout
        edtSearch = findViewById<EditText>(R.id.edtSearch)
        // Pull-to-refresh starts off and is turned on only after a failed load, so the user can
        // retry by swiping.
        swipe.isEnabled = false
        swipe.setOnRefreshListener { this@ActivityFAQ.loadFaqs() }
        arrayAll = ArrayList()
        arrayToShow = ArrayList()
        edtSearch.hint = getString(R.string.search_in_faq)
        recyclerView = findViewById<View>(R.id.recycler_view)  as MyRecyclerView
        recyclerView.setHasFixedSize(true)
        recyclerView.setLayoutManager(WrapContentLinearLayoutManager(this))

        mAdapter = FaqAdapter()
        recyclerView.setAdapter(mAdapter)

        edtSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(text: Editable?) {
                val searchKey = edtSearch.text.toString()

                // An empty search box restores the full list.
                if (searchKey.length == 0) {
                    arrayToShow.clear()
                    arrayToShow.addAll(arrayAll)
                    mAdapter.notifyDataSetChanged()
                    return
                }

                arrayToShow.clear()

                mAdapter.notifyItemRangeChanged(0, arrayToShow.size - 1)

                for (x in arrayAll) {
                    // Matching is a case-sensitive substring test on question, answer or tags, so
                    // "pay" matches "payment" but not "Pay"; the contains check compares FaqItem
                    // instances by reference because it is a plain class.
                    if (x.question.contains(searchKey) || x.answer.contains(searchKey) || x.tags.contains(searchKey)) {
                        if (!arrayToShow.contains(x)) {
                            arrayToShow.add(x)
                        }
                    }
                }
                mAdapter.notifyDataSetChanged()
            }
        })

        loadFaqs()
    }

    fun loadFaqs() {

        // Without a network nothing is cleared, and swiping is enabled so the user can retry
        // later.
        if (!isNetworkAvailable()) {
            showToastRes(R.string.noInternet)
            swipe.isEnabled = true
            return
        }

        swipe.isRefreshing = true
        // Both lists are emptied before the request, so the list stays blank until a reply is
        // parsed.
        arrayToShow.clear()
        arrayAll.clear()

        val dialog = showWaitDialog(activity)

        // Request a string response from the provided URL.
        val stringRequest = FaqRequest("http://www.supermarket-app.example/app/supermarket/actions.php", Response.Listener { response ->
            dismissDialog(dialog)
            try {
                val jsonArray = JSONArray(response)

                // Each element must be an object; any other element makes getJSONObject throw
                // JSONException, and items parsed before it stay in arrayAll without being shown.
                for (i in 0..jsonArray.length() - 1) {

                    val item = FaqItem()
                    val ob = jsonArray.getJSONObject(i)
                    // index records the item's position in the reply, counting from 0.
                    item.index = i
                    item.question = getStringFromJson(ob, "question")
                    item.answer = getStringFromJson(ob, "answer")
                    item.tags = getStringFromJson(ob, "tags")
                    arrayAll.add(item)
                }

                swipe.isRefreshing = false
                arrayToShow.addAll(arrayAll)
                mAdapter.notifyDataSetChanged()

            } catch (e: JSONException) {
                swipe.isRefreshing = false
                swipe.isEnabled = true
                showToastRes(R.string.error_try_again)
                dismissDialog(dialog)
            }
        }, Response.ErrorListener { error ->
            showVolleyError(error)
            dismissDialog(dialog)
            swipe.isRefreshing = false
            swipe.isEnabled = true
        })

        // Each attempt times out after 45000 ms, with Volley's default retry count and backoff
        // multiplier.
        stringRequest.setRetryPolicy(DefaultRetryPolicy(45000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT))
        // Add the request to the RequestQueue.
        G.getInstance().addToQueue(stringRequest, "")
    }

    inner class FaqAdapter : RecyclerView.Adapter<FaqAdapter.FaqViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaqViewHolder {
            val itemView = LayoutInflater.from(activity)
                    .inflate(R.layout.faq_single, parent, false)
            return FaqViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: FaqViewHolder, position: Int) {

            val faqItem = arrayToShow[position]

            holder.question.text = faqItem.question
            holder.answer.text = faqItem.answer
            // Visibility is set in both branches because a holder may last have shown a different
            // item.
            if (faqItem.expanded) {
                holder.answer.visibility = View.VISIBLE
                if (faqItem.tags.contains("#"))
                    holder.button.visibility = View.VISIBLE
                else
                    holder.button.visibility = View.GONE
            } else {
                holder.answer.visibility = View.GONE
                holder.button.visibility = View.GONE
            }

            // A tap toggles by the answer's current visibility, stores the new state in the item,
            // and rotates the arrow 180 degrees around its centre over 200 ms; fillAfter leaves
            // the arrow at its final angle.
            holder.openLayout.setOnClickListener {

                var anim: Animation? = null
                if (holder.answer.visibility == View.VISIBLE) {
                    faqItem.expanded = false
                    holder.answer.visibility = View.GONE
                    holder.button.visibility = View.GONE
                    anim = RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                    anim!!.fillAfter = true
                } else {
                    faqItem.expanded = true
                    holder.answer.visibility = View.VISIBLE
                    if (faqItem.tags.contains("#"))
                        holder.button.visibility = View.VISIBLE
                    anim = RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)
                    anim!!.fillAfter = true
                }

                anim!!.fillAfter = true
                anim.duration = 200
                holder.arrow.startAnimation(anim)
            }

            holder.button.setOnClickListener {
                val temp = faqItem.tags
                // the part after "#" in the tags is the class name of the activity to open
                if (temp.contains("#")) {

                    try {
                        // The class name is the segment between the first "#" and the next one, so
                        // tags "a#b.C" give "b.C"; a name that cannot be loaded, including the
                        // empty one from tags ending in "#", falls into the catch and shows a
                        // toast.
                        val classInfo = Class.forName(temp.split("#")[1])
                        startActivity(Intent(activity, classInfo))

                    } catch (e: Exception) {
                        showToastRes(R.string.error)
                    }
                }
            }
            holder.answer.addAutoLinkMode(AutoLinkMode.MODE_URL)
            holder.answer.setUrlModeColor(ContextCompat.getColor(activity, R.color.blue_pressed))
            holder.answer.setSelectedStateColor(ContextCompat.getColor(activity, R.color.primary_tag))

            holder.answer.setAutoLinkOnClickListener { autoLinkMode, s ->
                var link = "" + s
                if (s != "" && link.length >= 1) {
                    if (!link.contains("http://") && !link.contains("https://")) {
                        link = "http://$link"
                    }
                    openWebView(activity, link)
                }
            }


            // The text is set after the link mode and colours so the URL spans are built with
            // them.
            holder.answer.setAutoLinkText(faqItem.answer)

            applyFontsRecursive(holder.card)
        }


        override fun getItemCount(): Int {
            return arrayToShow!!.size
        }

        /**
         * Looks up the row views once per holder and sets the button's fixed title and icon text
         * before fonts are applied.
         */
        inner class FaqViewHolder(v: View) : RecyclerView.ViewHolder(v) {

            var card: CardView
            var question: TextView
            var answer: AutoLinkTextView
            var arrow: TextView
            var openLayout: View
            var button: View

            init {


                card = v.findViewById(R.id.lytRoot)
                question = v.findViewById<View>(R.id.txtQuestion) as TextView
                answer = v.findViewById<View>(R.id.txtAnswer) as AutoLinkTextView
                arrow = v.findViewById<View>(R.id.txtArrow) as TextView
                openLayout = v.findViewById(R.id.lytOpen)
                button = v.findViewById<View>(R.id.btn)
                button.findViewById<TextView>(R.id.txtTitle)!!.text = getString(R.string.view_page)

                button.findViewById<TextView>(R.id.txtIcon)!!.text = getString(R.string.ic_view)
                button.findViewById<TextView>(R.id.txtIcon)!!.tag = "icon"

                applyFontsRecursive(card)
            }
        }
    }
}
