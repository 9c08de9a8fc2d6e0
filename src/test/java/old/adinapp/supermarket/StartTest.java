/*
 * Starts the app from a fresh install under Robolectric. It checks that the first screen is the
 * customer list, that its search field shows a hint, and that the SQLite file db.sqlite exists in
 * the database directory.
 */
package old.adinapp.supermarket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import ir.adinapp.supermarket.old.R;
import old.adinapp.supermarket.customer.customer.ActivityCustomerList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallOpensCustomerList() {
        AppStart.freshInstall();
        Activity a = AppStart.start();
        assertEquals(ActivityCustomerList.class, a.getClass());
        assertTrue(((TextView) a.findViewById(R.id.edtSearch)).getHint().length() > 0);
        assertTrue(new java.io.File(G.getDbDir() + "db.sqlite").exists());
    }
}
