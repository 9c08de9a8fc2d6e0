/*
 * Covers the support tickets screen and the subscription comparison table, opening each activity
 * directly from the main list. Ticket answers are written into the fake server's ticket list, and
 * a newly opened screen must show them.
 */
package old.adinapp.supermarket.help;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import beltenor.ActivityShowSubscriptionDifference;
import beltenor.ActivityTickets;
import beltenor.MyWebView;
import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppTestBase;

import org.junit.Test;

public class SupportTest extends AppTestBase {

    /** The support staff answer the latest ticket on the server. */
    @SuppressWarnings("unchecked")
    static void answerOnServer(String answer) {
        // Takes the last entry in the server's ticket list, the one just sent, and sets its answer
        // field.
        List<Map<String, String>> all = (List<Map<String, String>>) onServer("tickets");
        all.get(all.size() - 1).put("answer", answer);
    }

    @Test
    public void ticketsSendAndReadTheAnswer() throws Exception {
        Activity tickets = open(new Intent(list, ActivityTickets.class));
        // A fresh install has no tickets, so the empty view shows first.
        waitFor(() -> tickets.findViewById(R.id.lytEmpty).isShown(), 5000);
        EditText comment = tickets.findViewById(R.id.edtComment);
        comment.setText("سلام");
        tap(tickets, R.id.txtSend);
        // A four-letter comment is refused with the ten-character minimum notice.
        assertEquals(s(R.string.enter_desc_atlest_10_char), toast());
        comment.setText("گزارش فروش ماه را چگونه بگیرم؟");
        tap(tickets, R.id.txtSend);
        waitFor(() -> texts(tickets.findViewById(R.id.lytAll)).contains("گزارش فروش ماه را چگونه بگیرم؟"), 5000);
        // A sent ticket appears in the list and the input box is cleared.
        assertEquals("", comment.getText().toString());
        answerOnServer("از بخش گزارش‌ها؛ راهنما: www.shop.example/help");
        back();
        // The answer is checked on a newly opened screen, which loads the tickets again.
        Activity again = open(new Intent(list, ActivityTickets.class));
        waitFor(() -> texts(again.findViewById(R.id.lytAll)).contains("از بخش گزارش‌ها"), 5000);
        // the link in the answer opens in the app's web view
        TextView answer = again.findViewById(R.id.txtCommentAdmin);
        Spanned text = (Spanned) answer.getText();
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(answer);
        Activity web = next();
        assertEquals(MyWebView.class, web.getClass());
        assertEquals("http://www.shop.example/help", shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void subscriptionDifference() {
        Activity table = open(new Intent(list, ActivityShowSubscriptionDifference.class));
        String shown = texts(table.findViewById(R.id.tableView));
        // The table must show the gold and silver plan names and the free plan label.
        assertTrue(shown, shown.contains(s(R.string.gold_subscribe)) && shown.contains(s(R.string.silver_subscribe)) && shown.contains("رایگان"));
    }
}
