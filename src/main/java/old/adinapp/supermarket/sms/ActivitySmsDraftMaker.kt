/*
 * Builds the form for adding or editing one SMS draft and stores it as an extraDate row. onCreate
 * reads sms_draft_id from the intent: a nonzero id turns on edit mode and loads that row, and zero
 * starts a new draft. A text watcher on the body keeps a length and part-count label current,
 * trims partly deleted tags and recolours every tag occurrence red after each edit. Tag chips from
 * buildTagBar insert a tag at the cursor. save checks that both fields are non-empty before
 * running an UPDATE or an INSERT, then closes the screen.
 */
package old.adinapp.supermarket.sms

import android.graphics.Color
import android.os.Bundle
import android.telephony.SmsManager
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.TextView

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import ir.adinapp.supermarket.old.R

import java.util.regex.Pattern

import sms.AsciiEncoders

import old.adinapp.supermarket.G

import app.main.BaseSupermarketActivity

import app.localdb.ExtraDataTable

import beltenor.AppUtils
import beltenor.custom_views.MyCustomEditText
import beltenor.custom_views.SimpleTextWatcher

class ActivitySmsDraftMaker : BaseSupermarketActivity() {
    
    /**
     * The two tag strings can be read from anywhere (ActivitySmsDraftList highlights them too) but
     * can be set only inside this class.
     */
    companion object {
        var firstTag = "بدهی_مشتری"
            private set
        var secondTag = "اسم_مشتری"
            private set
    }
    
    /**
     * Set in onCreate from draftId; it picks the screen title, the button icon, the row load and
     * UPDATE instead of INSERT in save.
     */
    private var editMode = false
    lateinit var edtTitle : MyCustomEditText
    lateinit var edtCountent : MyCustomEditText
    lateinit var lytAll : LinearLayout
    /**
     * 0 means add mode; any other value is the date_id of the row to load and update.
     */
    private var draftId = 0
    
    /**
     * Holds firstTag then secondTag. This order sets the order of the chips in the tag bar and the
     * order in which the watcher checks and highlights tags.
     */
    lateinit var tagArray : ArrayList< String >
    
    override fun onCreate( savedInstanceState : Bundle? ) {
        super.onCreate( savedInstanceState )
        setContentView( R.layout.activity_view )
        lytAll = findViewById( R.id.lytAll )
        
        findViewById< SwipeRefreshLayout >( R.id.swipe ).isEnabled = false
        
        tagArray = arrayListOf()
        tagArray.add( firstTag )
        tagArray.add( secondTag )
        
        // The Long extra is narrowed to Int. A missing extra gives 0, and so add mode.
        draftId = intent.getLongExtra( "sms_draft_id" , 0 ).toInt()
        editMode = draftId != 0
        
        title = getString( if (editMode) R.string.edit_sms_draft else R.string.add_sms_draft )
        fabText = getString( if (editMode) R.string.ic_save else R.string.ic_add )
        
        edtTitle = MyCustomEditText( getActivity() )
        edtTitle.setHintAndDescText( getString( R.string.sms_draft_title ) )
        lytAll.addView( edtTitle )
        edtCountent = MyCustomEditText( getActivity() )
        edtCountent.setHintText( getString( R.string.add_text_sms_draft ) )
        edtCountent.setDescText( getString( R.string.draft_text ) )
        lytAll.addView( edtCountent )
        
        val lenghtView = TextView( getActivity() )
        lenghtView.setTextColor( getColorCompat( R.color.textDark ) )
        lenghtView.textSize = AppUtils.dimenToDp( R.dimen._7sdp )
        lytAll.addView( lenghtView )
        
        // While a finger is down, the parent is told not to intercept touches, so the multi-line
        // body can scroll itself; on ACTION_UP the parent gets them back. Returning false lets the
        // EditText handle the event as usual.
        edtCountent.editText.setOnTouchListener { view , motionEvent ->
            view.parent.requestDisallowInterceptTouchEvent( true )
            if ((motionEvent.action and MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) view.parent
                .requestDisallowInterceptTouchEvent( false )
            false
        }
        
        // Called after the length label is added, so the tag bar sits below it.
        buildTagBar()
        
        // The body is multi-line, shows up to five lines with a scrollbar, and is capped at 1000
        // characters.
        edtCountent.editText.setSingleLine( false )
        edtCountent.editText.maxLines = 5
        edtCountent.editText.isVerticalScrollBarEnabled = true
        edtCountent.setMaxLength( 1000 )
        
        // Text length before and after each edit, shared by the two watcher callbacks. Only a
        // shrink triggers the tag cleanup.
        var start_size = 0
        var end_size = 0
        val smsManager = SmsManager.getDefault()
        edtCountent.editText.addTextChangedListener(
            object : SimpleTextWatcher() {
                
                override fun beforeTextChanged( charSequence : CharSequence? , i : Int , i2 : Int , i3 : Int ) {
                    super.beforeTextChanged( charSequence , i , i2 , i3 )
                    start_size = edtCountent.editText.text.toString().length
                }
                
                override fun afterTextChanged( editable : Editable? ) {
                    super.afterTextChanged( editable )
                    // The watcher removes itself because the setText below would call it again. It
                    // is added back after the new text is set.
                    edtCountent.editText.removeTextChangedListener( this )
                    var current = editable.toString()
                    end_size = current.length
                    var start = edtCountent.editText.selectionEnd
                    
                    // deleting part of a tag removes the rest of it
                    if (end_size < start_size) {
                        for (tag in tagArray) {
                            // Example: for a tag of n characters, deleting its final character
                            // leaves its first n-1 characters. Those match here and are cut from
                            // their last occurrence, and the cursor then moves to the end of the
                            // text.
                            val tag_with_out_last = tag.substring( 0 , tag.length - 1 )
                            if (current.contains( tag_with_out_last )) {
                                current = AppUtils.replaceLast( current , tag_with_out_last , "" )
                                start = current.length
                            }
                        }
                    }
                    
                    if (current.isNotEmpty()) {
                        // divideMessage splits the text into SMS parts. If
                        // AsciiEncoders.canEncode2 rejects the first part, the per-part limit
                        // shown is 70 instead of 160. Example: 50 characters that fail the check,
                        // in one part, give "   50/70 ( 1 )".
                        val sms_list = smsManager.divideMessage( current )
                        var sms_lenght = "160"
                        if (sms_list.size >= 1) {
                            val chars = AsciiEncoders
                            if (!chars.canEncode2( sms_list[ 0 ] )) sms_lenght = "70"
                        }
                        lenghtView.text = "   ${current.length}/${sms_lenght} ( ${sms_list.size} )"
                    } else lenghtView.text = ""
                    
                    // Spans are rebuilt from the plain text every time, so removed tags lose their
                    // colour and newly typed or inserted tags gain it.
                    val spannableBuilder = SpannableStringBuilder( current )
                    
                    // highlight the tags
                    for (tag in tagArray) {
                        val pattern = Pattern.compile( tag , Pattern.CASE_INSENSITIVE )
                        val matcher = pattern.matcher( current )
                        while (matcher.find()) {
                            val color = Color.rgb( 255 , 0 , 0 )
                            spannableBuilder.setSpan(
                                ForegroundColorSpan( color ) ,
                                matcher.start() ,
                                matcher.end() ,
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                    }
                    
                    // setText moves the cursor, so the cursor is set again afterwards; the empty
                    // catch stops a position past the new end from crashing the edit.
                    edtCountent.editText.setText( spannableBuilder )
                    edtCountent.editText.addTextChangedListener( this )
                    try {
                        edtCountent.editText.setSelection( start )
                    }
                    catch (ex : Exception) {
                    }
                }
            }
        )
        
        findViewById< View >( R.id.fab ).setOnClickListener { onSaveClick( this@ActivitySmsDraftMaker , it ) }
        
        // Loads the title and body of the row whose date_id is draftId. If no row matches, both
        // fields stay empty.
        if (editMode) {
            val cursor = G.getDatabase().rawQuery( "select * from extraDate where date_id = '${draftId}';" , null )
            if (cursor.moveToFirst()) {
                edtTitle.setText( AppUtils.getStringColumn( cursor , "title" ) )
                edtCountent.setText( AppUtils.getStringColumn( cursor , "value" ) )
            }
        }
        
    }
    
    fun buildTagBar() {
        // Builds a rounded vertical box holding a centred row of tag chips above a caption. Each
        // chip is added by addTagView in tagArray order.
        val main = LinearLayout( getActivity() )
        main.orientation = LinearLayout.VERTICAL
        main.gravity = Gravity.CENTER
        main.weightSum = 1f
        main.background = AppUtils.roundedBackground( getColorCompat( R.color.invoiceMorInfoBg ) )
        main.setPadding( 20 , 20 , 20 , 20 )
        lytAll.addView( main )
        val mainP = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT , LinearLayout.LayoutParams.WRAP_CONTENT
        )
        mainP.setMargins( 40 , 20 , 40 , 20 )
        main.layoutParams = mainP
        val row = LinearLayout( getActivity() )
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER
        main.addView( row )
        
        main.addView(
            AppUtils.createTextView(
                getActivity() , getString( R.string.sms_draft_values ) ,
                getColorCompat( R.color.textDark ) , resources.getDimension( R.dimen._10sdp )
            )
        )
        
        for (tag in tagArray) addTagView( this , row , tag )
    }
    
    private fun addTagView( actSms : ActivitySmsDraftMaker , row : LinearLayout , tag : String ) {
        // Inflated without a parent, then added to the row. Tapping the chip calls insertTag with
        // that chip's tag.
        val value_root = actSms.layoutInflater.inflate( R.layout.tag_view , null )
        val txtTitle = value_root.findViewById< TextView >( R.id.txt )
        txtTitle.textSize = AppUtils.dimenToDp( R.dimen._9sdp )
        txtTitle.text = tag
        val txtIcon = value_root.findViewById< TextView >( R.id.txtIcon )
        txtIcon.setText( actSms.getString( R.string.plus2 ) )
        txtIcon.textSize = AppUtils.dimenToDp( R.dimen._10sdp )
        row.addView( value_root )
        
        value_root.setOnClickListener { insertTag( actSms , tag , it ) }
    }
    
    private fun insertTag( actSms : ActivitySmsDraftMaker , tag_name : String , root : View ) {
        // Both selection ends are clamped to 0 and then ordered with min and max, because a
        // selection can run backwards. The tag is padded with one space on each side, so a
        // 9-character tag inserts 11 characters and replaces any selected text. The edit fires the
        // watcher, which colours the new tag.
        val start = Math.max( actSms.edtCountent.editText.selectionStart , 0 )
        val end = Math.max( actSms.edtCountent.editText.selectionEnd , 0 )
        actSms.edtCountent.editText.text
            .replace(
                Math.min( start , end ) , Math.max( start , end ) ,
                " $tag_name " , 0 , tag_name.length + 2
            )
    }
    
    private fun onSaveClick( actSms : ActivitySmsDraftMaker , v : View ) {
        actSms.save()
    }
    
    fun save() {
        // Each empty field shakes and shows the same toast. The title is checked first, so only
        // one error shows at a time.
        val title = edtTitle.text
        if (title.length < 1) {
            edtTitle.startAnimation(
                AnimationUtils.loadAnimation(
                    getActivity() , R.anim.shake
                )
            )
            AppUtils.showToastRes( R.string.lenght_zero_text )
            return
        }
        val value = edtCountent.text
        if (value.length < 1) {
            edtCountent.startAnimation(
                AnimationUtils.loadAnimation(
                    getActivity() , R.anim.shake
                )
            )
            AppUtils.showToastRes( R.string.lenght_zero_text )
            return
        }
        if (editMode) {
            // Body and title are bound as parameters. Only the numeric draft id, taken from the
            // intent, is spliced into the SQL text.
            val query =
                "UPDATE extraDate SET " +
                        " value = ?" +
                        " , title = ?" +
                        " WHERE date_id = $draftId"
            G.getDatabase().execSQL( query , arrayOf< Any? >( value , title ) )
            AppUtils.showToastRes( R.string.sms_draft_update_succsesful )
            finish()
        }
        else {
            val query =
                "INSERT INTO extraDate ( title ,value,extra_info ) VALUES " +
                        " (  ?,?,? )"
            // extra_info is set to ExtraDataTable.smsDraftTitle so the query in
            // ActivitySmsDraftList finds the new row.
            G.getDatabase().execSQL( query , arrayOf< Any? >( title , value , ExtraDataTable.smsDraftTitle ) )
            AppUtils.showToastRes( R.string.sms_draft_save_succsesful )
            // finish closes the form; if the draft list is underneath, its onResume reloads the
            // drafts, including this one.
            finish()
        }
    }
}
