/*
 * Draws a line chart of one record's history, picked by the "type" intent extra. A customer or
 * seller gets buy, pay and balance series. A product gets input, output and balance series. Each
 * bind method reads two tables through G.getDatabase(), folds rows that share a timestamp into one
 * entry, sorts the entries by time, and walks them once to fill the running totals cumulativeIn
 * and cumulativeOut. A second walk turns the entries into the series lists, axis labels and value
 * ranges used for the viewport. The visibility flags are shared state: the three label TextViews
 * flip them, and every flip re-runs the whole bind method, which queries again and replaces the
 * chart data and the touch listener.
 */
package old.adinapp.supermarket;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import ir.adinapp.supermarket.old.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lecho.lib.hellocharts.view.LineChartView;

import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;

import lecho.lib.hellocharts.util.ChartUtils;

import app.account.AccountManager;

import app.main.BaseActivity;

import beltenor.AppUtils;

/**
 * One activity serves three chart kinds. The kind decides which bind method runs and which trio of
 * visibility flags it reads.
 */
public class ActivityChart extends BaseActivity {

    /**
     * Filled from intent extras in onCreate. lineColor is parsed with Color.parseColor for the
     * axis colors in every bind method.
     */
    String itemId, unit, lineColor = "#888888", itemName;
    TextView txtTitle, txt1, txt2, txt3;
    LineChartView chartTop;
    /**
     * Resolved from color resources once in onCreate, after the permission check.
     */
    int buyColor, payColor, offColor;
    /**
     * Only one trio matters for a given screen. Customer and seller charts read buy/pay/debt; the
     * product chart reads input/output/inventory. onCreate sets the matching trio to true, so
     * every series starts visible.
     */
    boolean inputVisible, outputVisible, inventoryVisible, buyVisible, payVisible, debtVisible;


    /**
     * Views are looked up before the permission check and before the type is read, because the
     * bind methods and toggles use txtTitle and txt1..txt3 and expect them to be non-null.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chart);

        txtTitle = findViewById(R.id.txtTitle);
        txt1 = findViewById(R.id.txt1);
        txt2 = findViewById(R.id.txt2);
        txt3 = findViewById(R.id.txt3);

        // Marketer accounts are refused before any query runs. The return after finish() stops the
        // rest of onCreate, since finish() alone does not end the method.
        if (AccountManager.isMarketer(getActivity())) {
            AppUtils.showToastRes(R.string.no_permission);
            finish();
            return;
        }

        ((TextView) findViewById(R.id.txtBack)).setText(getText(R.string.back));
        // The method reference keeps the View parameter, so onBackClicked matches the listener
        // signature.
        findViewById(R.id.txtBack).setOnClickListener(this::onBackClicked);

        buyColor = ContextCompat.getColor(this, R.color.buyColor);
        payColor = ContextCompat.getColor(this, R.color.payColor);
        offColor = ContextCompat.getColor(this, R.color.offColor);

        chartTop = findViewById(R.id.chart_top);

        // type, name and id come as strings. A missing "name" prints as null in the title, and a
        // missing "id" is handled in the query step.
        String type = getIntent().getStringExtra("type");
        itemName = getIntent().getStringExtra("name");
        itemId = getIntent().getStringExtra("id");

        // Without a type there is no chart to choose, so the activity closes before the switch. A
        // null in a string switch would throw otherwise.
        if (type == null) {
            AppUtils.showToast(getString(R.string.error));
            finish();
            return;
        }

        // Each case turns on its own three flags before calling its bind method, so the first
        // render shows all series. Customer and seller share the same flags but read different
        // tables.
        switch (type) {
            case "customer":
                buyVisible = true;
                payVisible = true;
                debtVisible = true;
                bindCustomerChart();
                break;
            case "product":
                // unit is read only for products. It labels the y axis and ends each toast in
                // bindProductChart.
                unit = getIntent().getStringExtra("unit");
                inputVisible = true;
                outputVisible = true;
                inventoryVisible = true;
                bindProductChart();
                break;
            case "seller":
                buyVisible = true;
                payVisible = true;
                debtVisible = true;
                bindSellerChart();
                break;
            // Any other type closes the activity. The return skips the font pass below.
            default:
                AppUtils.showToastRes(R.string.error_invalid_type);
                finish();
                return;
        }
        // Runs after the bind method has set the label texts, so the fonts are applied to the
        // final views.
        AppUtils.applyFontsRecursive((ViewGroup) getWindow().getDecorView());
    }

    /**
     * Flipping the flag alone would change nothing on screen. The chart is rebuilt from the
     * database so the series list and the tap-index mapping follow the new flag.
     */
    private void toggleInput(View view) {
        inputVisible = !inputVisible;
        bindProductChart();
        if (inputVisible)
            txt1.setTextColor(ChartUtils.COLOR_GREEN);
        else
            txt1.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryHalfAlpha));
    }

    private void toggleOutput(View view) {
        outputVisible = !outputVisible;
        bindProductChart();
        if (outputVisible)
            txt2.setTextColor(ChartUtils.COLOR_RED);
        else
            txt2.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryHalfAlpha));
    }

    private void toggleInventory(View view) {
        inventoryVisible = !inventoryVisible;
        bindProductChart();
        if (inventoryVisible)
            txt3.setTextColor(ChartUtils.COLOR_VIOLET);
        else
            txt3.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryHalfAlpha));
    }

    /**
     * Same flip-rebuild-recolor pattern as the product toggles, but it rebuilds from the seller
     * tables.
     */
    private void toggleSellerBuy(View view) {
        buyVisible = !buyVisible;
        bindSellerChart();
        if (buyVisible)
            txt1.setTextColor(ChartUtils.COLOR_GREEN);
        else
            txt1.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryHalfAlpha));
    }

    private void toggleSellerPay(View view) {
        payVisible = !payVisible;
        bindSellerChart();
        if (payVisible)
            txt2.setTextColor(ChartUtils.COLOR_RED);
        else
            txt2.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryHalfAlpha));
    }

    private void toggleSellerDebt(View view) {
        debtVisible = !debtVisible;
        bindSellerChart();
        if (debtVisible)
            txt3.setTextColor(ChartUtils.COLOR_VIOLET);
        else
            txt3.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryHalfAlpha));
    }

    /**
     * Same pattern again for the customer chart. Each of the three customer toggles changes one
     * flag and redraws all lines.
     */
    private void toggleCustomerBuy(View view) {
        buyVisible = !buyVisible;
        bindCustomerChart();
        if (buyVisible)
            txt1.setTextColor(ChartUtils.COLOR_GREEN);
        else
            txt1.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryHalfAlpha));
    }

    private void toggleCustomerPay(View view) {
        payVisible = !payVisible;
        bindCustomerChart();
        if (payVisible)
            txt2.setTextColor(ChartUtils.COLOR_RED);
        else
            txt2.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryHalfAlpha));
    }

    private void toggleCustomerDebt(View view) {
        debtVisible = !debtVisible;
        bindCustomerChart();
        if (debtVisible)
            txt3.setTextColor(ChartUtils.COLOR_VIOLET);
        else
            txt3.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryHalfAlpha));
    }

    /**
     * Only closes this activity. No state is saved, because each launch rebuilds from the
     * database.
     */
    private void onBackClicked(View view) {
        finish();
    }

    /**
     * Builds the customer chart from customer_buy and customer_pay, read fresh from the database
     * on every call. It can be called again at any time: all lists are local, and the chart data,
     * listeners and viewport are replaced in full each time.
     */
    void bindCustomerChart() {
        txtTitle.setText(getString(R.string.customer_chart) + " '" + itemName + "'");

        txt1.setText(getString(R.string.buyes));
        txt2.setText(R.string.payes);
        txt3.setText(getString(R.string.debt));

        // Shown series use the ChartUtils color constants and hidden ones use the half-alpha primary
        // color. This runs on every rebuild, so the label colors always match the flags.
        if (buyVisible)
            txt1.setTextColor(ChartUtils.COLOR_GREEN);
        else
            txt1.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryHalfAlpha));

        if (payVisible)
            txt2.setTextColor(ChartUtils.COLOR_RED);
        else
            txt2.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryHalfAlpha));

        if (debtVisible)
            txt3.setTextColor(ChartUtils.COLOR_VIOLET);
        else
            txt3.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryHalfAlpha));


        // sortedDateList holds at most one buy and one pay entry per timestamp, because rows with
        // the same timestamp are merged into one entry while they are read.
        List<PointValue> valuePlotBuy = new ArrayList<>();
        List<PointValue> valuePlotPay = new ArrayList<>();
        List<PointValue> valuePlotDebt = new ArrayList<>();
        List<AxisValue> axisXp = new ArrayList<>();
        List<AxisValue> axisYp = new ArrayList<>();
        ArrayList<TradeEntry> sortedDateList = new ArrayList<>();
        String date1;
        long id1, work_date1;
        double buy1, off1;


        // Range trackers start from opposite sentinels. With no rows they never change, and the
        // viewport math below then yields an x range of 9999999 to 1.
        double _xMMax = 0;
        double _yMMax = 0;
        double _xMin = 10000000;
        double _yMin = 10000000;

        // itemId is a String, so String.valueOf on a null id yields the text "null" and not an
        // exception. The query then simply matches whatever rows carry that value.
        Cursor cursorBuy = G.getDatabase().rawQuery(
                "SELECT * FROM customer_buy WHERE customer_id = ? and remove = 0 ;",
                new String[]{String.valueOf(itemId)});
        while (cursorBuy.moveToNext()) {
            id1 = AppUtils.getLongColumn(cursorBuy, "id");
            buy1 = AppUtils.getDoubleColumn(cursorBuy, "buy");
            off1 = AppUtils.getDoubleColumn(cursorBuy, "offs");
            date1 = AppUtils.getStringColumn(cursorBuy, "customer_buy_date");
            // The sort key is the date text with every "/" and ":" removed and the ends trimmed,
            // parsed as a long. For example, "12/34:56" becomes 123456. Any other non-digit, such
            // as an inner space, makes parseLong throw.
            work_date1 = Long.parseLong(date1.replace("/", "").replace(":", "").trim());
            boolean sign = true;
            // Merges a row into an existing buy entry with the same timestamp and a different id.
            // The row's value is added through AppUtils.addThreeDecimals, and buy1 is set to 0 so
            // the add step below is skipped. The first row seen for a timestamp keeps its id and
            // date.
            for (TradeEntry trade : sortedDateList) {
                if (trade.kind.equals("buy")) {
                    if (trade.timestamp == work_date1 && trade.id != id1) {
                        trade.amount = AppUtils.addThreeDecimals(buy1, -off1, trade.amount);
                        sign = false;
                        buy1 = 0;
                    }

                }
            }

            // A new entry is created only when no merge happened and buy1 is positive. A
            // standalone row with a zero or negative buy value is dropped, even though a merged
            // row of any sign still changes the amount.
            if (sign && buy1 > 0) {
                TradeEntry buy = new TradeEntry();
                buy.id = id1;
                buy.amount = AppUtils.addDecimals(buy1, -off1);
                buy.date = date1;
                buy.timestamp = work_date1;
                buy.kind = "buy";
                sortedDateList.add(buy);
            }
        }
        cursorBuy.close();

        // Pay rows go into the same list as buys and are told apart by kind "pay". Because buys
        // are added first, any buy and pay with equal timestamps sit in buy-then-pay order before
        // sorting.
        Cursor cursorPay = G.getDatabase().rawQuery(
                "SELECT * FROM customer_pay WHERE customer_id = ? and remove = 0 ;",
                new String[]{String.valueOf(itemId)});
        while (cursorPay.moveToNext()) {
            id1 = AppUtils.getLongColumn(cursorPay, "id");
            buy1 = AppUtils.getDoubleColumn(cursorPay, "pay");
            date1 = AppUtils.getStringColumn(cursorPay, "customer_pay_date");
            work_date1 = Long.parseLong(date1.replace("/", "").replace(":", "").trim());
            boolean sign = true;
            for (TradeEntry trade : sortedDateList) {
                if (trade.kind.equals("pay")) {
                    if (trade.timestamp == work_date1 && trade.id != id1) {
                        // Pays have no offs column, so a merge here is a plain sum of the pay
                        // values.
                        trade.amount += buy1;
                        sign = false;
                        buy1 = 0;
                    }

                }
            }

            if (sign && buy1 > 0) {
                TradeEntry pay = new TradeEntry();
                pay.id = id1;
                pay.amount = buy1;
                pay.date = date1;
                pay.timestamp = work_date1;
                pay.kind = "pay";
                sortedDateList.add(pay);
            }
        }
        cursorPay.close();


        // Collections.sort is stable. Entries with equal timestamps keep their insertion order, so
        // a same-time buy stays ahead of its pay.
        Collections.sort(sortedDateList,
                (a, b) -> compareCustomerEntries(a, b));

        // Running totals go onto each entry. Example: buy 100 and pay 40 at time t1, then buy 50
        // at t2. The buy gets In 100. The pay gets In 100 and Out 40, and the buy's Out is
        // back-filled to 40. The t2 buy gets In 150 and Out 40. Both t1 entries then plot 60 and
        // the t2 entry plots 110.
        long lastTimestamp = 0;
        double _in = 0, _out = 0;
        for (int i = 0; i < sortedDateList.size(); i++) {
            if (sortedDateList.get(i).kind.equals("pay")) {
                _out += sortedDateList.get(i).amount;

                if (i - 1 >= 0) {
                    sortedDateList.get(i).cumulativeIn = sortedDateList.get(i - 1).cumulativeIn;
                }
                sortedDateList.get(i).cumulativeOut = _out;

                // When a pay shares its timestamp with the buy just before it, that buy gets the
                // new Out total. Both points at that time then show the same balance. Only the
                // immediately previous entry is updated.
                if (lastTimestamp == sortedDateList.get(i).timestamp) {
                    if (sortedDateList.get(i - 1).kind.equals("buy")) {
                        sortedDateList.get(i - 1).cumulativeOut = _out;
                    }
                }
                lastTimestamp = sortedDateList.get(i).timestamp;
            } else if (sortedDateList.get(i).kind.equals("buy")) {
                _in += sortedDateList.get(i).amount;
                if (i - 1 >= 0) {
                    sortedDateList.get(i).cumulativeOut = sortedDateList.get(i - 1).cumulativeOut;
                }

                // The mirror case for a buy that directly follows a pay with the same timestamp.
                // That earlier pay gets the new In total.
                if (lastTimestamp == sortedDateList.get(i).timestamp) {
                    if (sortedDateList.get(i - 1).kind.equals("pay")) {
                        sortedDateList.get(i - 1).cumulativeIn = _in;
                    }
                }


                sortedDateList.get(i).cumulativeIn = _in;
                lastTimestamp = sortedDateList.get(i).timestamp;
            }
        }

        // max ends up as the length of the longest formatted amount or balance and is passed to
        // ay.p for the y axis.
        int max = 0;

        for (int i = 0; i < sortedDateList.size(); i++) {
            long i_tmp = 0;
            TradeEntry g = sortedDateList.get(i);
            if (g.kind.equals("buy")) {
                // Entries whose date text already has an x-axis label reuse that label's x. A buy
                // and a pay on one date therefore stack at one x, and only a new date takes the
                // loop index i.
                i_tmp = findPointIndex(axisXp, g.date);
                if (i_tmp < 0) i_tmp = i;

                // The third series plots cumulativeIn minus cumulativeOut at every buy and every
                // pay. Each value also becomes a y-axis label showing the formatted number.
                if (debtVisible) {
                    valuePlotDebt.add(new PointValue(
                            i_tmp,
                            (float) AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut)));
                    axisYp.add(new AxisValue((float) AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut)).setLabel(
                            G.getNumberFormat().format(AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut))));
                }

                if (buyVisible) {
                    valuePlotBuy.add(new PointValue(i_tmp, (float) g.amount));
                    axisYp.add(new AxisValue((float) g.amount).setLabel(G.getNumberFormat().format(g.amount)));
                }

                // An x label is added only when a series that uses this entry is visible. With buy
                // and debt hidden, buy entries add no labels, and later lookups cannot find their
                // dates.
                if (buyVisible || debtVisible)
                    axisXp.add(new AxisValue(i_tmp).setLabel(g.date));

            } else if (g.kind.equals("pay")) {
                i_tmp = findPointIndex(axisXp, g.date);
                if (i_tmp < 0) i_tmp = i;

                if (debtVisible) {
                    valuePlotDebt.add(new PointValue(i_tmp, (float) AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut)));
                    axisYp.add(new AxisValue((float) AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut)).setLabel(
                            G.getNumberFormat().format(AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut))));
                }

                if (payVisible) {
                    valuePlotPay.add(new PointValue(i_tmp, (float) g.amount));
                    axisYp.add(new AxisValue((float) g.amount).setLabel(G.getNumberFormat().format(g.amount)));
                }

                if (payVisible || debtVisible)
                    axisXp.add(new AxisValue(i_tmp).setLabel(g.date));

            }
            // The amount check and the balance check below both widen the same trackers. As a
            // result, the y range covers both raw amounts and balances, whichever series are
            // visible.
            if (max < G.getNumberFormat().format(g.amount).length())
                max = G.getNumberFormat().format(g.amount).length();
            if (_xMMax < i_tmp) _xMMax = i_tmp;
            if (_yMMax < g.amount) _yMMax = g.amount;
            if (_xMin > i_tmp) _xMin = i_tmp;
            if (_yMin > g.amount) _yMin = g.amount;


            // Repeats the tracking for the balance value, so a negative balance can push _yMin
            // below zero.
            if (max < G.getNumberFormat().format(
                    AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut)).length())
                max = G.getNumberFormat().format(
                        AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut)).length();
            if (_xMMax < i_tmp) _xMMax = i_tmp;
            if (_yMMax < AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut))
                _yMMax = AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut);
            if (_xMin > i_tmp) _xMin = i_tmp;
            if (_yMin > AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut))
                _yMin = AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut);
        }

        // All three line objects are built on every call, even for hidden series. Only the ones
        // whose flag is set are put into lines further down.
        Line line1 = new Line(valuePlotBuy);
        line1.setHasLabelsOnlyForSelected(true);
        line1.setColor(ChartUtils.COLOR_GREEN).setCubic(false);

        Line line2 = new Line(valuePlotPay);
        line2.setHasLabelsOnlyForSelected(true);
        line2.setColor(ChartUtils.COLOR_RED).setCubic(false);

        Line line3 = new Line(valuePlotDebt);
        line3.setHasLabelsOnlyForSelected(true);
        line3.setColor(ChartUtils.COLOR_VIOLET).setCubic(false);


        // A new listener replaces the previous one on each rebuild. It captures this call's
        // axisXp, and it reads buyVisible and payVisible when tapped.
        chartTop.setOnValueTouchListener(new LineChartOnValueSelectListener() {
            @Override
            public void onValueSelected(int _inx, int _iny, PointValue point) {
                String s1 = "", s2 = "";
                // _inx is treated as a position in lines, which holds only visible series in buy,
                // pay, debt order. Each hidden earlier series shifts it up by one to map back to
                // cases 0..2. Example: with buy hidden, lines is [pay, debt], so a tap on the debt
                // line gives 1, then 1+1 = 2.
                if (!buyVisible) _inx++;
                if (!payVisible && _inx >= 1) _inx++;

                switch (_inx) {
                    case 0://buy
                        for (AxisValue s : axisXp) {
                            if (s.getValue() == point.getX())
                                s1 = " " + getString(R.string.in_date) + " " + String.copyValueOf(s.getLabelAsChars());
                        }
                        s2 = getString(R.string.buy) + " " +
                                G.getNumberFormat().
                                        format(point.getY()) + " " + G.getCurrency();
                        break;

                    case 1://pay
                        for (AxisValue s : axisXp) {
                            if (s.getValue() == point.getX())
                                s1 = " " + getString(R.string.in_date) + " " + String.copyValueOf(s.getLabelAsChars());
                        }
                        s2 = getString(R.string.pay) + " " +
                                G.getNumberFormat().
                                        format(point.getY()) + " " + G.getCurrency();
                        break;

                    case 2://debt
                        for (AxisValue s : axisXp) {
                            if (s.getValue() == point.getX())
                                s1 = " " + getString(R.string.in_date) + " " + String.copyValueOf(s.getLabelAsChars());
                        }

                        // Zero or above is shown under the debt label. A negative balance is shown
                        // under customer_request as a positive number via Math.abs.
                        if (point.getY() >= 0) {
                            s2 = " " + getString(R.string.debt) + " " +
                                    G.getNumberFormat().
                                            format(point.getY()) + " " + G.getCurrency();
                        } else {
                            s2 = " " + getString(R.string.customer_request) + " " +
                                    G.getNumberFormat().
                                            format(Math.abs(point.getY())) + " " + G.getCurrency();
                        }
                        break;
                }

                // The value line comes first and the date line second. s1 stays empty when no x
                // label has the tapped point's x.
                AppUtils.showToast(s2 + "\n" + s1);
            }

            @Override
            public void onValueDeselected() {

            }
        });


        // This order has to match the case numbers in the touch listener. Reordering the adds
        // would break the index mapping there.
        List<Line> lines = new ArrayList<>();
        if (buyVisible)
            lines.add(line1);
        if (payVisible)
            lines.add(line2);
        if (debtVisible)
            lines.add(line3);

        // Click listeners are set again on every rebuild. This keeps the label TextViews wired to
        // the customer toggles whichever bind method ran last.
        txt1.setOnClickListener(this::toggleCustomerBuy);
        txt2.setOnClickListener(this::toggleCustomerPay);
        txt3.setOnClickListener(this::toggleCustomerDebt);

        // The x axis takes the date labels gathered above, so a date appears only when one of its
        // series is visible.
        Axis ax = new Axis(axisXp);
        ax.setName(getString(R.string.date));
        ax.setTextColor(Color.parseColor(lineColor));
        ax.setLineColor(Color.parseColor(lineColor));
        ax.setHasLines(true);
        ax.setTypeface(G.fontLight);

        // The y axis is titled with the currency and uses max computed in the plotting loop.
        Axis ay = new Axis(axisYp);
        ay.setName(G.getCurrency());
        ay.setTextColor(Color.parseColor(lineColor));
        ay.setLineColor(Color.parseColor(lineColor));
        ay.setHasLines(true);
        ay.setMaxLabelChars(max);
        ay.setTypeface(G.fontLight);

        // Chart data is replaced completely, so series from the previous flag state do not linger.
        LineChartData data = new LineChartData(lines);
        data.setAxisXBottom(ax);
        data.setAxisYLeft(ay);
        chartTop.setLineChartData(data);
        chartTop.setValueSelectionEnabled(true);


        // Pads the x range by one step on each side and the y range by a tenth. Example: _yMin 50
        // and _yMMax 300 give y from 45 to 330. A negative minimum is padded downward by the same
        // rule because of Math.abs.
        float xMin = (float) (_xMin - 1);
        float xMax = (float) (_xMMax + 1);
        float yMin = (float) (_yMin - (Math.abs(_yMin) / 10));
        float yMax = (float) (_yMMax + _yMMax / 10);
        Viewport v = new Viewport(xMin, yMax, xMax, yMin);
        // The same bounds are used as both the largest allowed and the starting visible range, so
        // the chart opens showing the whole padded range.
        chartTop.setMaximumViewport(v);
        chartTop.setCurrentViewport(v);

    }

    /**
     * Long.compare orders the timestamps without subtracting them, so very large parsed values
     * cannot overflow into the wrong sign.
     */
    private static int compareCustomerEntries(TradeEntry a, TradeEntry b) {
        return Long.compare(a.timestamp, b.timestamp);
    }

    /**
     * Same flow as bindCustomerChart, applied to one product's input and output tables. Amounts
     * are quantities in unit, and the third series is input total minus output total.
     */
    void bindProductChart() {
        txtTitle.setText(getString(R.string.product_chart) + " '" + itemName + "'");
        txt1.setText(getString(R.string.input));
        txt2.setText(getString(R.string.output));
        txt3.setText(getString(R.string.inventory));

        if (inputVisible)
            txt1.setTextColor(ChartUtils.COLOR_GREEN);
        else
            txt1.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryHalfAlpha));

        if (outputVisible)
            txt2.setTextColor(ChartUtils.COLOR_RED);
        else
            txt2.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryHalfAlpha));

        if (inventoryVisible)
            txt3.setTextColor(ChartUtils.COLOR_VIOLET);
        else
            txt3.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryHalfAlpha));


        List<PointValue> valuePlotInput = new ArrayList<>();
        List<PointValue> valuePlotOutput = new ArrayList<>();
        List<PointValue> valuePlotInventory = new ArrayList<>();
        List<AxisValue> axisXp = new ArrayList<>();
        List<AxisValue> axisYp = new ArrayList<>();
        ArrayList<ProductEntry> sortedDateList = new ArrayList<>();
        String date1;
        long id1, work_date1;
        double buy1;


        double _xMMax = 0;
        double _yMMax = 0;
        double _xMin = 10000000;
        double _yMin = 10000000;

        // Input rows carry no offs column. The merge and the new-entry amount below use the input
        // value alone.
        Cursor cursorInput = G.getDatabase().rawQuery(
                "SELECT * FROM input WHERE product_id = ? and remove = 0 ;",
                new String[]{String.valueOf(itemId)});
        while (cursorInput.moveToNext()) {
            id1 = AppUtils.getLongColumn(cursorInput, "id");
            buy1 = AppUtils.getDoubleColumn(cursorInput, "input");
            date1 = AppUtils.getStringColumn(cursorInput, "input_date");
            work_date1 = Long.parseLong(date1.replace("/", "").replace(":", "").trim());
            boolean sign = true;
            for (ProductEntry trade : sortedDateList) {
                if (trade.kind.equals("input")) {
                    if (trade.timestamp == work_date1 && trade.id != id1) {
                        // A same-timestamp input row with another id is added straight onto the
                        // existing entry.
                        trade.amount = buy1 + trade.amount;
                        sign = false;
                        buy1 = 0;
                    }

                }
            }

            if (sign && buy1 > 0) {
                ProductEntry buy = new ProductEntry();
                buy.id = id1;
                buy.amount = buy1;
                buy.date = date1;
                buy.timestamp = work_date1;
                buy.kind = "input";
                sortedDateList.add(buy);
            }
        }
        cursorInput.close();

        // Output quantities are read from output_count. The merge rules match the input loop,
        // keyed on kind "output".
        Cursor cursorOutput = G.getDatabase().rawQuery(
                "SELECT * FROM output WHERE product_id = ? and remove = 0 ;",
                new String[]{String.valueOf(itemId)});
        while (cursorOutput.moveToNext()) {
            id1 = AppUtils.getLongColumn(cursorOutput, "id");
            buy1 = AppUtils.getDoubleColumn(cursorOutput, "output_count");
            date1 = AppUtils.getStringColumn(cursorOutput, "output_date");
            work_date1 = Long.parseLong(date1.replace("/", "").replace(":", "").trim());
            boolean sign = true;
            for (ProductEntry trade : sortedDateList) {
                if (trade.kind.equals("output")) {
                    if (trade.timestamp == work_date1 && trade.id != id1) {
                        trade.amount = buy1 + trade.amount;
                        sign = false;
                        buy1 = 0;
                    }

                }
            }

            if (sign && buy1 > 0) {
                ProductEntry pay = new ProductEntry();
                pay.id = id1;
                pay.amount = buy1;
                pay.date = date1;
                pay.timestamp = work_date1;
                pay.kind = "output";
                sortedDateList.add(pay);
            }
        }
        cursorOutput.close();


        // The stable sort keeps same-time inputs ahead of outputs, because inputs were added to
        // the list first.
        Collections.sort(sortedDateList,
                (a, b) -> compareProductEntries(a, b));

        long lastTimestamp = 0;
        double _in = 0, _out = 0;
        // Same running-total walk as the customer chart. Example: input 10 and output 4 at one
        // time give both entries In 10 and Out 4, so the inventory series plots 6 at both points.
        for (int i = 0; i < sortedDateList.size(); i++) {
            if (sortedDateList.get(i).kind.equals("output")) {
                _out += sortedDateList.get(i).amount;

                if (i - 1 >= 0) {
                    sortedDateList.get(i).cumulativeIn = sortedDateList.get(i - 1).cumulativeIn;
                }
                sortedDateList.get(i).cumulativeOut = _out;

                if (lastTimestamp == sortedDateList.get(i).timestamp) {
                    if (sortedDateList.get(i - 1).kind.equals("input")) {
                        sortedDateList.get(i - 1).cumulativeOut = _out;
                    }
                }
                lastTimestamp = sortedDateList.get(i).timestamp;
            } else if (sortedDateList.get(i).kind.equals("input")) {
                _in += sortedDateList.get(i).amount;
                if (i - 1 >= 0) {
                    sortedDateList.get(i).cumulativeOut = sortedDateList.get(i - 1).cumulativeOut;
                }

                if (lastTimestamp == sortedDateList.get(i).timestamp) {
                    if (sortedDateList.get(i - 1).kind.equals("output")) {
                        sortedDateList.get(i - 1).cumulativeIn = _in;
                    }
                }


                sortedDateList.get(i).cumulativeIn = _in;
                lastTimestamp = sortedDateList.get(i).timestamp;
            }
        }

        int max = 0;

        // Plots each entry at the x of an existing label with the same date, or at its loop index.
        // The three series lists and both axis label lists are filled under the
        // input/output/inventory flags.
        for (int i = 0; i < sortedDateList.size(); i++) {
            long i_tmp = 0;
            ProductEntry g = sortedDateList.get(i);
            if (g.kind.equals("input")) {
                i_tmp = findPointIndex(axisXp, g.date);
                if (i_tmp < 0) i_tmp = i;

                if (inventoryVisible) {
                    valuePlotInventory.add(new PointValue(
                            i_tmp,
                            (float) AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut)));
                    axisYp.add(new AxisValue((float) AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut)).setLabel(
                            G.getNumberFormat().format(AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut))));
                }

                if (inputVisible) {
                    valuePlotInput.add(new PointValue(i_tmp, (float) g.amount));
                    axisYp.add(new AxisValue((float) g.amount).setLabel(G.getNumberFormat().format(g.amount)));
                }

                if (inputVisible || inventoryVisible)
                    axisXp.add(new AxisValue(i_tmp).setLabel(g.date));

            } else if (g.kind.equals("output")) {
                i_tmp = findPointIndex(axisXp, g.date);
                if (i_tmp < 0) i_tmp = i;

                if (inventoryVisible) {
                    valuePlotInventory.add(new PointValue(i_tmp, (float) AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut)));
                    axisYp.add(new AxisValue((float) AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut)).setLabel(
                            G.getNumberFormat().format(AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut))));
                }

                if (outputVisible) {
                    valuePlotOutput.add(new PointValue(i_tmp, (float) g.amount));
                    axisYp.add(new AxisValue((float) g.amount).setLabel(G.getNumberFormat().format(g.amount)));
                }

                if (outputVisible || inventoryVisible)
                    axisXp.add(new AxisValue(i_tmp).setLabel(g.date));

            }
            if (max < G.getNumberFormat().format(g.amount).length())
                max = G.getNumberFormat().format(g.amount).length();
            if (_xMMax < i_tmp) _xMMax = i_tmp;
            if (_yMMax < g.amount) _yMMax = g.amount;
            if (_xMin > i_tmp) _xMin = i_tmp;
            if (_yMin > g.amount) _yMin = g.amount;


            if (max < G.getNumberFormat().format(
                    AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut)).length())
                max = G.getNumberFormat().format(
                        AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut)).length();
            if (_xMMax < i_tmp) _xMMax = i_tmp;
            if (_yMMax < AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut))
                _yMMax = AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut);
            if (_xMin > i_tmp) _xMin = i_tmp;
            if (_yMin > AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut))
                _yMin = AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut);
        }

        Line line1 = new Line(valuePlotInput);
        line1.setHasLabelsOnlyForSelected(true);
        line1.setColor(ChartUtils.COLOR_GREEN).setCubic(false);

        Line line2 = new Line(valuePlotOutput);
        line2.setHasLabelsOnlyForSelected(true);
        line2.setColor(ChartUtils.COLOR_RED).setCubic(false);

        Line line3 = new Line(valuePlotInventory);
        line3.setHasLabelsOnlyForSelected(true);
        line3.setColor(ChartUtils.COLOR_VIOLET).setCubic(false);

        chartTop.setOnValueTouchListener(new LineChartOnValueSelectListener() {
            @Override
            public void onValueSelected(int _inx, int _iny, PointValue point) {
                String s1 = "", s2 = "";
                // Hidden input and output lines shift the tapped index exactly as in the customer
                // chart, so inventory always lands on case 2.
                if (!inputVisible) _inx++;
                if (!outputVisible && _inx >= 1) _inx++;

                switch (_inx) {
                    case 0://input
                        for (AxisValue s : axisXp) {
                            if (s.getValue() == point.getX())
                                s1 = " " + getString(R.string.in_date) + " " + String.copyValueOf(s.getLabelAsChars());
                        }
                        s2 = " " + getString(R.string.input) + " " +
                                G.getNumberFormat().
                                        format(point.getY()) + " " + unit;
                        break;

                    case 1://output
                        for (AxisValue s : axisXp) {
                            if (s.getValue() == point.getX())
                                s1 = " " + getString(R.string.in_date) + " " + String.copyValueOf(s.getLabelAsChars());
                        }
                        s2 = " " + getString(R.string.output) + " " +
                                G.getNumberFormat().
                                        format(point.getY()) + " " + unit;
                        break;

                    case 2://inventory
                        for (AxisValue s : axisXp) {
                            if (s.getValue() == point.getX())
                                s1 = " " + getString(R.string.in_date) + " " + String.copyValueOf(s.getLabelAsChars());
                        }
                        // Negative inventory is shown under inventory_deficit as a positive
                        // quantity via Math.abs.
                        if (point.getY() >= 0) {
                            s2 = " " + getString(R.string.inventory) + " " +
                                    G.getNumberFormat().
                                            format(point.getY()) + " " + unit;
                        } else {
                            s2 = " " + getString(R.string.inventory_deficit) + " " +
                                    G.getNumberFormat().
                                            format(Math.abs(point.getY())) + " " + unit;
                        }
                        break;
                }

                AppUtils.showToast(s2 + "\n" + s1);
            }

            @Override
            public void onValueDeselected() {

            }
        });


        List<Line> lines = new ArrayList<>();
        if (inputVisible)
            lines.add(line1);
        if (outputVisible)
            lines.add(line2);
        if (inventoryVisible)
            lines.add(line3);

        txt1.setOnClickListener(this::toggleInput);
        txt2.setOnClickListener(this::toggleOutput);
        txt3.setOnClickListener(this::toggleInventory);

        Axis ax = new Axis(axisXp);
        ax.setName(getString(R.string.date));
        ax.setTextColor(Color.parseColor(lineColor));
        ax.setLineColor(Color.parseColor(lineColor));
        ax.setHasLines(true);
        ax.setTypeface(G.fontLight);


        Axis ay = new Axis(axisYp);
        // The y axis is titled with the product's unit, not the currency.
        ay.setName(unit);
        ay.setTextColor(Color.parseColor(lineColor));
        ay.setLineColor(Color.parseColor(lineColor));
        ay.setHasLines(true);
        ay.setMaxLabelChars(max);
        ay.setTypeface(G.fontLight);

        LineChartData data = new LineChartData(lines);


        data.setAxisXBottom(ax);
        data.setAxisYLeft(ay);

        // Only the product chart passes a white color resource to setValueLabelsTextColor.
        data.setValueLabelsTextColor(ContextCompat.getColor(this, R.color.white));
        chartTop.setLineChartData(data);
        chartTop.setValueSelectionEnabled(true);


        // Same padding as the customer chart. A product with no input or output rows leaves the
        // sentinels in place.
        float xMin = (float) (_xMin - 1);
        float xMax = (float) (_xMMax + 1);
        float yMin = (float) (_yMin - (Math.abs(_yMin) / 10));
        float yMax = (float) (_yMMax + _yMMax / 10);


        Viewport v = new Viewport(xMin, yMax, xMax, yMin);
        chartTop.setMaximumViewport(v);
        chartTop.setCurrentViewport(v);


    }


    /**
     * Ordering by parsed timestamp only. Ties keep insertion order, as in the other comparators.
     */
    private static int compareProductEntries(ProductEntry a, ProductEntry b) {
        return Long.compare(a.timestamp, b.timestamp);
    }

    /**
     * Mirrors bindCustomerChart using seller_buy and seller_pay, keyed by seller_id. The tap
     * labels for the balance sign are swapped.
     */
    void bindSellerChart() {
        txtTitle.setText(getString(R.string.seller_chart) + " '" + itemName + "'");

        txt1.setText(getString(R.string.buyes));
        txt2.setText(getString(R.string.payes));
        txt3.setText(getString(R.string.debt));

        if (buyVisible)
            txt1.setTextColor(ChartUtils.COLOR_GREEN);
        else
            txt1.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryHalfAlpha));

        if (payVisible)
            txt2.setTextColor(ChartUtils.COLOR_RED);
        else
            txt2.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryHalfAlpha));

        if (debtVisible)
            txt3.setTextColor(ChartUtils.COLOR_VIOLET);
        else
            txt3.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryHalfAlpha));


        List<PointValue> valuePlotBuy = new ArrayList<>();
        List<PointValue> valuePlotPay = new ArrayList<>();
        List<PointValue> valuePlotDebt = new ArrayList<>();
        List<AxisValue> axisXp = new ArrayList<>();
        List<AxisValue> axisYp = new ArrayList<>();
        ArrayList<TradeEntry> sortedDateList = new ArrayList<>();
        String date1;
        long id1, work_date1;
        double buy1, off1;


        double _xMMax = 0;
        double _yMMax = 0;
        double _xMin = 10000000;
        double _yMin = 10000000;

        // Seller buys subtract offs like customer buys: addDecimals(buy, -offs) for a new entry
        // and addThreeDecimals when merging.
        Cursor cursorBuy = G.getDatabase().rawQuery(
                "SELECT * FROM seller_buy WHERE seller_id = ? and remove = 0 ;",
                new String[]{String.valueOf(itemId)});
        while (cursorBuy.moveToNext()) {
            id1 = AppUtils.getLongColumn(cursorBuy, "id");
            buy1 = AppUtils.getDoubleColumn(cursorBuy, "buy");
            off1 = AppUtils.getDoubleColumn(cursorBuy, "offs");
            date1 = AppUtils.getStringColumn(cursorBuy, "seller_buy_date");
            work_date1 = Long.parseLong(date1.replace("/", "").replace(":", "").trim());
            boolean sign = true;
            for (TradeEntry trade : sortedDateList) {
                if (trade.kind.equals("buy")) {
                    if (trade.timestamp == work_date1 && trade.id != id1) {
                        trade.amount = AppUtils.addThreeDecimals(buy1, -off1, trade.amount);
                        sign = false;
                        buy1 = 0;
                    }

                }
            }

            if (sign && buy1 > 0) {
                TradeEntry buy = new TradeEntry();
                buy.id = id1;
                buy.amount = AppUtils.addDecimals(buy1, -off1);
                buy.date = date1;
                buy.timestamp = work_date1;
                buy.kind = "buy";
                sortedDateList.add(buy);
            }
        }
        cursorBuy.close();

        Cursor cursorPay = G.getDatabase().rawQuery(
                "SELECT * FROM seller_pay WHERE seller_id = ? and remove = 0 ;",
                new String[]{String.valueOf(itemId)});
        while (cursorPay.moveToNext()) {
            id1 = AppUtils.getLongColumn(cursorPay, "id");
            buy1 = AppUtils.getDoubleColumn(cursorPay, "pay");
            date1 = AppUtils.getStringColumn(cursorPay, "seller_pay_date");
            work_date1 = Long.parseLong(date1.replace("/", "").replace(":", "").trim());
            boolean sign = true;
            for (TradeEntry trade : sortedDateList) {
                if (trade.kind.equals("pay")) {
                    if (trade.timestamp == work_date1 && trade.id != id1) {
                        trade.amount += buy1;
                        sign = false;
                        buy1 = 0;
                    }

                }
            }

            if (sign && buy1 > 0) {
                TradeEntry pay = new TradeEntry();
                pay.id = id1;
                pay.amount = buy1;
                pay.date = date1;
                pay.timestamp = work_date1;
                pay.kind = "pay";
                sortedDateList.add(pay);
            }
        }
        cursorPay.close();


        // Stable ordering keeps a same-time buy before its pay, which the back-fill in the next
        // loop depends on.
        Collections.sort(sortedDateList,
                (a, b) -> compareSellerEntries(a, b));

        long lastTimestamp = 0;
        double _in = 0, _out = 0;
        // Same In/Out bookkeeping as the customer chart, with buys adding to In and pays adding to
        // Out.
        for (int i = 0; i < sortedDateList.size(); i++) {
            if (sortedDateList.get(i).kind.equals("pay")) {
                _out += sortedDateList.get(i).amount;

                if (i - 1 >= 0) {
                    sortedDateList.get(i).cumulativeIn = sortedDateList.get(i - 1).cumulativeIn;
                }
                sortedDateList.get(i).cumulativeOut = _out;

                if (lastTimestamp == sortedDateList.get(i).timestamp) {
                    if (sortedDateList.get(i - 1).kind.equals("buy")) {
                        sortedDateList.get(i - 1).cumulativeOut = _out;
                    }
                }
                lastTimestamp = sortedDateList.get(i).timestamp;
            } else if (sortedDateList.get(i).kind.equals("buy")) {
                _in += sortedDateList.get(i).amount;
                if (i - 1 >= 0) {
                    sortedDateList.get(i).cumulativeOut = sortedDateList.get(i - 1).cumulativeOut;
                }

                if (lastTimestamp == sortedDateList.get(i).timestamp) {
                    if (sortedDateList.get(i - 1).kind.equals("pay")) {
                        sortedDateList.get(i - 1).cumulativeIn = _in;
                    }
                }


                sortedDateList.get(i).cumulativeIn = _in;
                lastTimestamp = sortedDateList.get(i).timestamp;
            }
        }

        int max = 0;

        for (int i = 0; i < sortedDateList.size(); i++) {
            long i_tmp = 0;
            TradeEntry g = sortedDateList.get(i);
            if (g.kind.equals("buy")) {
                i_tmp = findPointIndex(axisXp, g.date);
                if (i_tmp < 0) i_tmp = i;

                if (debtVisible) {
                    valuePlotDebt.add(new PointValue(
                            i_tmp,
                            (float) AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut)));
                    axisYp.add(new AxisValue((float) AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut)).setLabel(
                            G.getNumberFormat().format(AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut))));
                }

                if (buyVisible) {
                    valuePlotBuy.add(new PointValue(i_tmp, (float) g.amount));
                    axisYp.add(new AxisValue((float) g.amount).setLabel(G.getNumberFormat().format(g.amount)));
                }

                if (buyVisible || debtVisible)
                    axisXp.add(new AxisValue(i_tmp).setLabel(g.date));

            } else if (g.kind.equals("pay")) {
                i_tmp = findPointIndex(axisXp, g.date);
                if (i_tmp < 0) i_tmp = i;

                if (debtVisible) {
                    valuePlotDebt.add(new PointValue(i_tmp, (float) AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut)));
                    axisYp.add(new AxisValue((float) AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut)).setLabel(
                            G.getNumberFormat().format(AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut))));
                }

                if (payVisible) {
                    valuePlotPay.add(new PointValue(i_tmp, (float) g.amount));
                    axisYp.add(new AxisValue((float) g.amount).setLabel(G.getNumberFormat().format(g.amount)));
                }

                if (payVisible || debtVisible)
                    axisXp.add(new AxisValue(i_tmp).setLabel(g.date));

            }
            if (max < G.getNumberFormat().format(g.amount).length())
                max = G.getNumberFormat().format(g.amount).length();
            if (_xMMax < i_tmp) _xMMax = i_tmp;
            if (_yMMax < g.amount) _yMMax = g.amount;
            if (_xMin > i_tmp) _xMin = i_tmp;
            if (_yMin > g.amount) _yMin = g.amount;


            if (max < G.getNumberFormat().format(
                    AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut)).length())
                max = G.getNumberFormat().format(
                        AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut)).length();
            if (_xMMax < i_tmp) _xMMax = i_tmp;
            if (_yMMax < AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut))
                _yMMax = AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut);
            if (_xMin > i_tmp) _xMin = i_tmp;
            if (_yMin > AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut))
                _yMin = AppUtils.addDecimals(g.cumulativeIn, -g.cumulativeOut);
        }

        Line line1 = new Line(valuePlotBuy);
        line1.setHasLabelsOnlyForSelected(true);
        line1.setColor(ChartUtils.COLOR_GREEN).setCubic(false);

        Line line2 = new Line(valuePlotPay);
        line2.setHasLabelsOnlyForSelected(true);
        line2.setColor(ChartUtils.COLOR_RED).setCubic(false);

        Line line3 = new Line(valuePlotDebt);
        line3.setHasLabelsOnlyForSelected(true);
        line3.setColor(ChartUtils.COLOR_VIOLET).setCubic(false);

        chartTop.setOnValueTouchListener(new LineChartOnValueSelectListener() {
            @Override
            public void onValueSelected(int _inx, int _iny, PointValue point) {
                String s1 = "", s2 = "";
                // Hidden buy or pay lines shift the index so that case 2 is always the balance
                // line.
                if (!buyVisible) _inx++;
                if (!payVisible && _inx >= 1) _inx++;

                switch (_inx) {
                    case 0://buy
                        for (AxisValue s : axisXp) {
                            if (s.getValue() == point.getX())
                                s1 = " " + getString(R.string.in_date) + " " + String.copyValueOf(s.getLabelAsChars());
                        }
                        s2 = getString(R.string.buy) + " " +
                                G.getNumberFormat().
                                        format(point.getY()) + " " + G.getCurrency();
                        break;

                    case 1://pay
                        for (AxisValue s : axisXp) {
                            if (s.getValue() == point.getX())
                                s1 = " " + getString(R.string.in_date) + " " + String.copyValueOf(s.getLabelAsChars());
                        }
                        s2 = getString(R.string.pay) + " " +
                                G.getNumberFormat().
                                        format(point.getY()) + " " + G.getCurrency();
                        break;

                    case 2://debt
                        for (AxisValue s : axisXp) {
                            if (s.getValue() == point.getX())
                                s1 = " " + getString(R.string.in_date) + " " + String.copyValueOf(s.getLabelAsChars());
                        }

                        // For sellers, zero or above shows seller_request and a negative balance
                        // shows seller_debt with its absolute value. This is the reverse of the
                        // customer labels.
                        if (point.getY() >= 0) {
                            s2 = " " + getString(R.string.seller_request) + "  " +
                                    G.getNumberFormat().
                                            format(point.getY()) + " " + G.getCurrency();
                        } else {
                            s2 = " " + getString(R.string.seller_debt) + " " +
                                    G.getNumberFormat().
                                            format(Math.abs(point.getY())) + " " + G.getCurrency();
                        }
                        break;
                }

                AppUtils.showToast(s2 + "\n" + s1);
            }

            @Override
            public void onValueDeselected() {

            }
        });


        List<Line> lines = new ArrayList<>();
        if (buyVisible)
            lines.add(line1);
        if (payVisible)
            lines.add(line2);
        if (debtVisible)
            lines.add(line3);

        // Rewires the three labels to the seller toggles, so each click redraws through
        // bindSellerChart.
        txt1.setOnClickListener(this::toggleSellerBuy);
        txt2.setOnClickListener(this::toggleSellerPay);
        txt3.setOnClickListener(this::toggleSellerDebt);

        Axis ax = new Axis(axisXp);
        ax.setName(getString(R.string.date));
        ax.setTextColor(Color.parseColor(lineColor));
        ax.setLineColor(Color.parseColor(lineColor));
        ax.setHasLines(true);
        ax.setTypeface(G.fontLight);

        Axis ay = new Axis(axisYp);
        ay.setName(G.getCurrency());
        ay.setTextColor(Color.parseColor(lineColor));
        ay.setLineColor(Color.parseColor(lineColor));
        ay.setHasLines(true);
        ay.setMaxLabelChars(max);
        ay.setTypeface(G.fontLight);

        LineChartData data = new LineChartData(lines);
        data.setAxisXBottom(ax);
        data.setAxisYLeft(ay);
        chartTop.setLineChartData(data);
        chartTop.setValueSelectionEnabled(true);


        // Same one-step x padding and ten-percent y padding as the other two charts.
        float xMin = (float) (_xMin - 1);
        float xMax = (float) (_xMMax + 1);
        float yMin = (float) (_yMin - (Math.abs(_yMin) / 10));
        float yMax = (float) (_yMMax + _yMMax / 10);
        Viewport v = new Viewport(xMin, yMax, xMax, yMin);
        chartTop.setMaximumViewport(v);
        chartTop.setCurrentViewport(v);
    }

    /**
     * Same timestamp ordering as compareCustomerEntries, kept as a separate method for the seller
     * list.
     */
    private static int compareSellerEntries(TradeEntry a, TradeEntry b) {
        return Long.compare(a.timestamp, b.timestamp);
    }

    // x position of an existing axis label with this date, or -1
    long findPointIndex(List<AxisValue> axis, String date) {
        // Returns the first match, so when several labels share a date, the earliest added x wins.
        // The returned x is cast to long from getValue().
        for (AxisValue item : axis) {
            if (String.copyValueOf(item.getLabel()).equals(date)) return (long) item.getValue();
        }
        return -1;
    }

    /**
     * One merged buy or pay entry in the customer and seller charts. It is created while reading
     * rows and completed in place by the running-total loop.
     */
    static class TradeEntry {
        /**
         * Row id of the first row kept for this timestamp. It is used to avoid merging a row with
         * itself.
         */
        long id;
        /**
         * date is the raw stored text used for axis labels and lookups. kind is "buy" or "pay".
         */
        String date, kind;
        /**
         * Sum of every row merged into this entry. For buys this is the value after offs.
         */
        double amount;
        /**
         * Parsed digits of date, and the only sort key.
         */
        long timestamp;
        /**
         * Total of all buy amounts up to this entry. A same-time buy back-fills it onto the entry
         * just before.
         */
        double cumulativeIn;
        /**
         * Total of all pay amounts up to this entry. The plotted balance is cumulativeIn minus
         * cumulativeOut.
         */
        double cumulativeOut;
    }

    /**
     * Same shape as TradeEntry for product rows, with kind "input" or "output" and amounts in the
     * product's unit.
     */
    static class ProductEntry {
        long id;
        String date, kind;
        double amount;
        long timestamp;
        double cumulativeIn;
        double cumulativeOut;
    }
}
