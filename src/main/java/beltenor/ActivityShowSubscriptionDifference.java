/*
 * Shows a static subscription comparison table from the layout and stripes its rows. Counting from
 * the second child, odd indices get the rounded background and even indices have theirs cleared,
 * so rows 1, 3 and 5 are shaded while rows 2 and 4 are not. Row 0 keeps whatever background the
 * layout gives it.
 */
package beltenor;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TableLayout;

import androidx.annotation.Nullable;

import ir.adinapp.supermarket.old.R;

import app.main.BaseSupermarketActivity;

public class ActivityShowSubscriptionDifference extends BaseSupermarketActivity {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscription_difference);
        title=getString(R.string.subscribe_difrent);
        final LinearLayout lainLyout = (LinearLayout) findViewById(R.id.lytAll);
        final TableLayout table = (TableLayout) findViewById(R.id.tableView);
        for (int i = 1; i < table.getChildCount(); i++) {
            if (i % 2 != 0) {
                table.getChildAt(i).setBackgroundResource(R.drawable.right_rounded_rectengle);
            } else {
                table.getChildAt(i).setBackgroundResource(0); // reset
            }
        }
    }
}
