package old.adinapp.supermarket.login;

import static old.adinapp.supermarket.login.AccountJobsTest.next;
import static old.adinapp.supermarket.login.AccountJobsTest.texts;
import static old.adinapp.supermarket.login.AccountJobsTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.AppStart;
import old.adinapp.supermarket.ActivityHelp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import beltenor.ActivityContactUs;
import beltenor.ActivityFAQ;
import beltenor.ActivityTickets;
import beltenor.ActivityWatchVideo;

/** The backend's content screens (help videos, contact, FAQ) and support tickets. */
@RunWith(RobolectricTestRunner.class)
public class ContentJobsTest {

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
    public void helpContactAndFaq() {
        list.findViewById(R.id.lytHelp).performClick();
        Activity help = next(list);
        assertEquals(ActivityHelp.class, help.getClass());
        AppStart.idle(800);
        View all = help.findViewById(R.id.lytAll);
        assertTrue(texts(all).contains("آموزش ثبت کالا و موجودی انبار"));
        AccountJobsTest.tap(all, "آموزش ثبت کالا و موجودی انبار");
        Intent video = shadowOf(help).getNextStartedActivity();
        assertEquals(ActivityWatchVideo.class.getName(), video.getComponent().getClassName());
        assertTrue(video.getStringExtra("link").endsWith("/videos/products.mp4"));

        all.findViewById(R.id.send).performClick();
        Activity contact = next(help);
        assertEquals(ActivityContactUs.class, contact.getClass());
        contact.findViewById(R.id.lytTelegram).performClick();
        AppStart.idle(800);
        assertEquals("tg://resolve?domain=shop_support", shadowOf(contact).getNextStartedActivity().getDataString());
        contact.findViewById(R.id.lytWhatsApp).performClick();
        AppStart.idle(800);
        assertTrue(shadowOf(contact).getNextStartedActivity().getDataString().endsWith("phone=989000000000"));

        contact.findViewById(R.id.btnFaq).performClick();
        Activity faq = next(contact);
        assertEquals(ActivityFAQ.class, faq.getClass());
        AppStart.idle(800);
        View questions = faq.findViewById(R.id.recycler_view);
        questions.measure(0, 0);
        questions.layout(0, 0, 1000, 3000);
        assertTrue(texts(questions).contains("چگونه مشتری جدید اضافه کنم؟"));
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
