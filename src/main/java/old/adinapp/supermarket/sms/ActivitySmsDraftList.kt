/*
 * Lists saved SMS drafts and sends each one to a copy, send or open action. onResume reloads into
 * arrayAll every extraDate row whose extra_info equals ExtraDataTable.smsDraftTitle, then notifies
 * DraftAdapter, so drafts saved elsewhere appear when this screen returns. DraftAdapter fills a
 * reused payment-row layout with each draft, colours the two tags from ActivitySmsDraftMaker red
 * in the body, and wires three click targets to the private helpers at the bottom.
 */
package old.adinapp.supermarket.sms

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ir.adinapp.supermarket.old.R

import java.util.regex.Pattern

import old.adinapp.supermarket.G

import app.main.BaseSupermarketActivity

import app.localdb.ExtraDataTable

import beltenor.AppUtils
import beltenor.WrapContentLinearLayoutManager
import beltenor.custom_views.MyRecyclerView

class ActivitySmsDraftList : BaseSupermarketActivity() {
	
	/**
	 * Backing list shared by the adapter and onResume. It is cleared and refilled on each resume,
	 * so it holds only rows from the latest query.
	 */
	val arrayAll = arrayListOf<SmsDraftItem>()
	lateinit var recyclerView : MyRecyclerView
	lateinit var mAdapter : DraftAdapter
	
	/**
	 * One extraDate row: id comes from date_id, and title and value (the message body) come from
	 * the columns of the same names.
	 */
	class SmsDraftItem {
		var id = 0L
		var title = ""
		var value = ""
	}
	
	inner class DraftAdapter : RecyclerView.Adapter< DraftAdapter.DraftViewHolder >() {
		
		override fun onBindViewHolder( holder : DraftViewHolder , position : Int ) {
			val item = arrayAll[ position ]
			holder.titleView.text = item.title
			
			val value = item.value
			val spannableBuilder = SpannableStringBuilder( value )
			// Each tag is compiled as a case-insensitive regex from its trimmed text, and every
			// match in the body gets a red span.
			var pattern = Pattern.compile( ActivitySmsDraftMaker.secondTag.trim() , Pattern.CASE_INSENSITIVE )
			var matcher = pattern.matcher( value )
			while (matcher.find()) {
				val color = Color.rgb( 255 , 0 , 0 )
				spannableBuilder.setSpan(
					ForegroundColorSpan( color ),
					matcher.start() , matcher.end() ,
					Spanned.SPAN_INCLUSIVE_INCLUSIVE
				)
			}
			pattern = Pattern.compile( ActivitySmsDraftMaker.firstTag.trim() , Pattern.CASE_INSENSITIVE )
			matcher = pattern.matcher( value )
			while (matcher.find()) {
				val color = Color.rgb( 255 , 0 , 0 )
				spannableBuilder.setSpan(
					ForegroundColorSpan( color ),
					matcher.start() , matcher.end() ,
					Spanned.SPAN_INCLUSIVE_INCLUSIVE
				)
			}
			holder.contentView.text = spannableBuilder
			
			// Copy puts the plain body string on the clipboard. Send hands the draft id to
			// ActivitySmsDraftView.selectCustomersAndSend. Tapping the row opens
			// ActivitySmsDraftView with that id.
			holder.copyView.setOnClickListener {
				copyText( this@ActivitySmsDraftList , item , it )
			}
			
			holder.sendView.setOnClickListener {
				openDraftDetail( this@ActivitySmsDraftList , item , it )
			}
			
			holder.layoutRoot.setOnClickListener {
				openDraftEditor( this@ActivitySmsDraftList , item , it )
			}
		}
		
		override fun getItemCount() = arrayAll.size
		
		/**
		 * Reuses the customer_pay_list_single row layout; the holder hides the parts this list
		 * does not use.
		 */
		override fun onCreateViewHolder( parent : ViewGroup , viewType : Int ) : DraftViewHolder {
			val view = LayoutInflater.from( getActivity() )
				.inflate( R.layout.customer_pay_list_single , parent , false )
			return DraftViewHolder( view )
		}
		
		inner class DraftViewHolder( view : View )
		: RecyclerView.ViewHolder( view ) {
			val layoutRoot : LinearLayout
			val contentView : TextView
			val sendView : TextView
			val copyView : TextView
			val titleView : TextView
			init {
				// With lyt and txtRow hidden, txtDate shows the body, txtPay the title, txtShare
				// the copy button and txtSms the send button.
				view.findViewById<View>( R.id.lyt ).visibility = View.GONE
				view.findViewById<View>( R.id.txtRow ).visibility = View.GONE
				
				layoutRoot = view.findViewById( R.id.lytRoot )
				contentView = view.findViewById( R.id.txtDate )
				titleView = view.findViewById( R.id.txtPay )
				copyView = view.findViewById( R.id.txtShare )
				sendView = view.findViewById( R.id.txtSms )
				
				// The body may wrap but is capped at five lines in the list.
				contentView.isSingleLine = false
				contentView.maxLines = 5
				
				titleView.tag = "m"
				copyView.setText( R.string.ic_copy )
				
				AppUtils.applyFontsRecursive( layoutRoot )
			}
		}
		
	}
	
	override fun onCreate( savedInstanceState : Bundle? ) {
		super.onCreate( savedInstanceState )
		setContentView( R.layout.activity_recycle_view_by_fab )
		title = getString( R.string.sms_draft )
		fabText = getString( R.string.plus2 )
		
		recyclerView = findViewById( R.id.recycler_view )
		recyclerView.setHasFixedSize( true )
		recyclerView.setLayoutManager( WrapContentLinearLayoutManager( this ) )
		// Shown when the list is empty: the not-found text, with the draft list description in
		// smaller HTML below it.
		recyclerView.emptyTextView
			.text = Html.fromHtml( getString( R.string.no_item_found ) + "<br>" + AppUtils.smallHtml( getString( R.string.draft_list_desc ) ) )
		mAdapter = DraftAdapter()
		recyclerView.setAdapter( mAdapter )
		
		// The floating button opens ActivitySmsDraftMaker with no sms_draft_id extra, which puts
		// it in add mode.
		findViewById< View >( R.id.txtFab )
			.setOnClickListener { openDraftMaker( this@ActivitySmsDraftList , it ) }
	}
	
	override fun onResume() {
		super.onResume()
		// Clearing first keeps rows from the previous resume from being listed twice.
		arrayAll.clear()
		// The marker value is spliced into the SQL text. Only rows tagged with it are drafts,
		// matching the extra_info that ActivitySmsDraftMaker.save writes.
		val cursor = G.getDatabase().rawQuery(
			"select * from extraDate where extra_info = '${ExtraDataTable.smsDraftTitle}';" , null
		)
		while (cursor.moveToNext()) {
			arrayAll.add(
				SmsDraftItem().apply {
					id = AppUtils.getLongColumn( cursor , "date_id" )
					title = AppUtils.getStringColumn( cursor , "title" )
					value = AppUtils.getStringColumn( cursor , "value" )
				}
			)
		}
		cursor.close()
		// A full refresh is used because the whole list was replaced.
		mAdapter.notifyDataSetChanged()
	}
	
	private fun copyText( actSms : ActivitySmsDraftList , draftItem : SmsDraftItem , v : View ) {
		AppUtils.copyToClipboard( actSms.getActivity() , draftItem.value )
		AppUtils.showToastRes( R.string.sms_draft_copied )
	}
	
	/**
	 * Opens ActivitySmsDraftView, not the maker, passing the draft id under sms_draft_id.
	 */
	private fun openDraftEditor( actSms : ActivitySmsDraftList , draftItem : SmsDraftItem , v : View ) {
		val intent = Intent( actSms.getActivity() , ActivitySmsDraftView::class.java )
		intent.putExtra( "sms_draft_id" , draftItem.id )
		actSms.startActivity( intent )
	}
	
	private fun openDraftMaker( actSms : ActivitySmsDraftList , v : View ) {
		val intent = Intent( actSms.getActivity() , ActivitySmsDraftMaker::class.java )
		actSms.startActivity( intent )
	}
	
	private fun openDraftDetail( actSms : ActivitySmsDraftList , draftItem : SmsDraftItem , v : View ) {
		ActivitySmsDraftView.selectCustomersAndSend( actSms.getActivity() , draftItem.id )
	}
	
}
