package old.adinapp.supermarket.login;

import static old.adinapp.supermarket.login.AccountJobsTest.texts;
import static old.adinapp.supermarket.login.AccountJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import beltenor.ActivityTickets;

/** Support tickets: sent to the backend and read back from it. */
@RunWith(RobolectricTestRunner.class)
public class TicketJobsTest {

    Activity list;

    @Before
    public void setUp() {
        list = AccountJobsTest.freshStart();
    }

    @After
    public void tearDown() {
        backend.BackendServer.stop();
    }

    @Test
    public void sendAndReadTickets() {
        Activity tickets = AppStart.open(new Intent(list, ActivityTickets.class));
        AppStart.idle(800);
        assertEquals(View.VISIBLE, tickets.findViewById(R.id.lytEmpty).getVisibility());
        TextView comment = tickets.findViewById(R.id.edtComment);
        comment.setText("کوتاه");
        tickets.findViewById(R.id.txtSend).performClick();
        assertEquals(tickets.getString(R.string.enter_desc_atlest_10_char), toast());

        comment.setText("گزارش فروش ماهانه را چطور بگیرم؟");
        tickets.findViewById(R.id.txtSend).performClick();
        AppStart.idle(1000);
        assertEquals("", comment.getText().toString());
        assertTrue(texts(tickets.findViewById(R.id.lytAll)).contains("گزارش فروش ماهانه را چطور بگیرم؟"));
        // the ticket is kept by the server: a new visit reads it back
        Activity again = AppStart.open(new Intent(list, ActivityTickets.class));
        AppStart.idle(800);
        assertTrue(texts(again.findViewById(R.id.lytAll)).contains("گزارش فروش ماهانه را چطور بگیرم؟"));
    }
}
