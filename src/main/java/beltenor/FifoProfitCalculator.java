/*
 * Computes profit on stock sales with first-in-first-out costing over the input (purchase) and
 * output (sale) tables, skipping rows whose remove flag is set. Each public calculate method
 * resets total, hands a collecting routine and the activity to a BackgroundTaskRunner, and
 * registers a callback that passes total to the ProfitCallback. The collecting routines gather
 * sale ids and add computeOutputProfit for each to total. That method keeps one product's
 * date-sorted inputs and outputs in fields keyed by lastProductId, so consecutive sales of the
 * same product reuse the loaded lists; computeProductProfit fills the same list fields itself.
 */
package beltenor;

import android.app.Activity;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Collections;

import old.adinapp.supermarket.G;
import old.adinapp.supermarket.product.product.ProductUtils;

public class FifoProfitCalculator {
    /**
     * Product whose rows are currently held in inputs and outputs; 0 means nothing loaded yet, and
     * a sale whose product id reads 0 returns before the cache is touched.
     */
    long lastProductId = 0;
    /**
     * Running sum written by the collecting routines and read by the notify methods; each
     * calculate method sets it to 0 first.
     */
    double total;
    /**
     * Purchase rows of lastProductId sorted by date, so the FIFO walk consumes the oldest stock
     * first.
     */
    ArrayList<StockEntry> inputs = new ArrayList<>();
    /**
     * Sale rows of lastProductId sorted by date; stockBeforeOutput sums their quantities up to a
     * given sale.
     */
    ArrayList<StockEntry> outputs = new ArrayList<>();
    public ProfitCallback callback;

    private void notifyAfterPrice() {
        if (callback != null) {
            callback.onTotal(total);
        }
    }

    /**
     * Reads the ids of all live sales of one product, then adds each sale's profit to total; since
     * every id shares the product, computeOutputProfit loads the product's lists on the first id
     * and reuses them for the rest.
     */
    private void collectProductOutputs(long productId, ArrayList<Long> outputList) {
        String outputSql = "SELECT output_id FROM output where remove = 0 AND product_id = " + productId + " order by product_id";
        Cursor outputCursor = G.getDatabase().rawQuery(outputSql, null);
        while (outputCursor.moveToNext()) {
            outputList.add(AppUtils.getLongColumn(outputCursor, "output_id"));
        }
        outputCursor.close();

        for (Long outputId : outputList) {
            total += computeOutputProfit(outputId);
        }
    }

    private void notifyAfterOutputs() {
        if (callback != null) {
            callback.onTotal(total);
        }
    }

    /**
     * Orders entries by their numeric date-time ascending; Collections.sort is stable, so entries
     * with equal times keep the order the query returned.
     */
    private static int compareInputDates(StockEntry first, StockEntry second) {
        return Long.compare(first.dateTime, second.dateTime);
    }

    private static int compareOutputDates(StockEntry first, StockEntry second) {
        return Long.compare(first.dateTime, second.dateTime);
    }

    /**
     * Gathers every live purchase record of the customer, then the live sale rows of each one,
     * keeping only sales whose product ProductUtils.hasProduct accepts, and finally adds each kept
     * sale's profit to total. Sales come ordered by product id within each purchase record, so
     * consecutive computeOutputProfit calls often hit the same cached product.
     */
    private void collectCustomerOutputs(long customerId, ArrayList<Long> customerBuyIds, ArrayList<Long> outputIds) {
        String buySql = "SELECT customer_buy_id FROM customer_buy where remove = 0 AND customer_id = " + customerId;
        Cursor buyCursor = G.getDatabase().rawQuery(buySql, null);
        while (buyCursor.moveToNext()) {
            customerBuyIds.add(AppUtils.getLongColumn(buyCursor, "customer_buy_id"));
        }
        buyCursor.close();

        for (Long buyId : customerBuyIds) {
            String outSql = "SELECT output_id , product_id FROM output where remove = 0 AND customer_buy_id = " + buyId + " order by product_id";
            Cursor outCursor = G.getDatabase().rawQuery(outSql, null);
            while (outCursor.moveToNext()) {
                // hasProduct takes the id as a string, hence the concatenation with an empty
                // string.
                String productId = "" + AppUtils.getLongColumn(outCursor, "product_id");
                if (!ProductUtils.hasProduct(productId)) continue;

                long outputId = AppUtils.getLongColumn(outCursor, "output_id");
                outputIds.add(outputId);
            }
            outCursor.close();
        }

        for (Long outputId : outputIds) {
            total += computeOutputProfit(outputId);
        }
    }

    private void notifyAfterCustomerBuys() {
        if (callback != null) {
            callback.onTotal(total);
        }
    }

    /**
     * Same filtering and summing as collectCustomerOutputs, limited to the sales of one purchase
     * record.
     */
    private void collectBuyOutputs(long customerBuyId, ArrayList<Long> outputList) {
        String outputSql = "SELECT output_id,product_id FROM output where remove = 0 AND customer_buy_id = " + customerBuyId + " order by product_id";
        Cursor outputCursor = G.getDatabase().rawQuery(outputSql, null);
        while (outputCursor.moveToNext()) {
            String productId = "" + AppUtils.getLongColumn(outputCursor, "product_id");
            if (!ProductUtils.hasProduct(productId)) continue;

            long outputId = AppUtils.getLongColumn(outputCursor, "output_id");
            outputList.add(outputId);
        }
        outputCursor.close();

        for (Long outputId : outputList) {
            total += computeOutputProfit(outputId);
        }
    }

    private void notifyAfterBuyOutputs() {
        if (callback != null) {
            callback.onTotal(total);
        }
    }

    /**
     * One purchase or sale row: movementId is the input or output id, dateTime the sort key built
     * from the date and time strings, unitPrice the buy or sell price, quantity the count moved.
     */
    static class StockEntry {
        long movementId;
        long dateTime;
        double unitPrice;
        double quantity;
    }

    /**
     * Used for the lists cached by computeOutputProfit, with the same ascending date-time order as
     * the other comparators.
     */
    private static int compareInputsForCost(StockEntry first, StockEntry second) {
        return Long.compare(first.dateTime, second.dateTime);
    }

    private static int compareOutputsForCost(StockEntry first, StockEntry second) {
        return Long.compare(first.dateTime, second.dateTime);
    }

    /**
     * Assigns rather than adds, so total holds exactly one sale's profit when
     * calculateOutputProfit reports it.
     */
    private void setTotalFromOutput(long outputId) {
        total = computeOutputProfit(outputId);
    }

    public interface ProfitCallback {
        void onTotal(double total);
    }

    public FifoProfitCalculator setCallback(ProfitCallback callback) {
        this.callback = callback;

        return this;
    }

    /**
     * total is reset before the work goes to the runner so each run starts from zero; both id
     * lists are new per call and filled by the collecting routine.
     */
    public void calculateCustomerProfit(Activity activity, long customerId) {
        total = 0;

        ArrayList<Long> customerBuyIds = new ArrayList<>();
        ArrayList<Long> outputIds = new ArrayList<>();
        Runnable backgroundWork = () -> this.collectCustomerOutputs(customerId, customerBuyIds, outputIds);

        BackgroundTaskRunner runner = new BackgroundTaskRunner(backgroundWork, activity);
        runner.setCallback(() -> {
            FifoProfitCalculator.this.notifyAfterCustomerBuys();
        });
    }

    public void calculateBuyProfit(Activity activity, long customerBuyId) {
        total = 0;

        ArrayList<Long> outputList = new ArrayList<>();
        Runnable backgroundWork = () -> this.collectBuyOutputs(customerBuyId, outputList);
        BackgroundTaskRunner runner = new BackgroundTaskRunner(backgroundWork, activity);
        runner.setCallback(() -> {
            FifoProfitCalculator.this.notifyAfterBuyOutputs();
        });
    }

    /**
     * Returns the sale amount (sell_price times output_count) minus the FIFO cost of the units
     * this sale took from purchases. The sale's place among the product's date-ordered sales gives
     * how many units were sold before it; the inputs are then walked in date order to price the
     * units from that position up to position plus output_count.
     */
    public double computeOutputProfit(long outputId) {
        double outputCount = 0;
        double sellPrice = 0;
        long productId = 0;
        String outSql = "SELECT product_id,output_count,sell_price FROM output where remove = 0 AND output_id = " + outputId + " LIMIT 1 ";
        Cursor outCursor = G.getDatabase().rawQuery(outSql, null);
        while (outCursor.moveToNext()) {
            outputCount = AppUtils.getDoubleColumn(outCursor, "output_count");
            productId = AppUtils.getLongColumn(outCursor, "product_id");

            sellPrice = AppUtils.getDoubleColumn(outCursor, "sell_price") * AppUtils.getDoubleColumn(outCursor, "output_count");
        }
        outCursor.close();

        // No live row matched the id, so productId kept its initial 0 and the sale counts as 0.
        if (productId == 0) {
            return 0;
        }

        // Inputs and outputs are cached per product between calls
        if (productId != lastProductId) {
            inputs = new ArrayList<>();
            outputs = new ArrayList<>();

            String inputSql = "SELECT input_id,input,buy_price,input_date,input_time FROM input where remove = 0 AND product_id = " + productId;
            Cursor inputCursor = G.getDatabase().rawQuery(inputSql, null);
            while (inputCursor.moveToNext()) {
                StockEntry entry = new StockEntry();
                entry.movementId = AppUtils.getLongColumn(inputCursor, "input_id");
                entry.dateTime = AppUtils.parseDigitsLong(AppUtils.getStringColumn(inputCursor, "input_date") + AppUtils.getStringColumn(inputCursor, "input_time"));
                entry.unitPrice = AppUtils.getDoubleColumn(inputCursor, "buy_price");
                entry.quantity = AppUtils.getDoubleColumn(inputCursor, "input");
                inputs.add(entry);
            }
            inputCursor.close();

            Collections.sort(inputs, (first, second) -> compareInputsForCost(first, second));

            String outputSql = "SELECT output_id,output_count,sell_price,output_date,output_time FROM output where remove = 0 AND product_id = " + productId;
            Cursor outputCursor = G.getDatabase().rawQuery(outputSql, null);

            while (outputCursor.moveToNext()) {
                StockEntry entry = new StockEntry();
                entry.movementId = AppUtils.getLongColumn(outputCursor, "output_id");
                entry.dateTime = AppUtils.parseDigitsLong(AppUtils.getStringColumn(outputCursor, "output_date") + AppUtils.getStringColumn(outputCursor, "output_time"));
                entry.unitPrice = AppUtils.getDoubleColumn(outputCursor, "sell_price");
                entry.quantity = AppUtils.getDoubleColumn(outputCursor, "output_count");
                outputs.add(entry);
            }
            outputCursor.close();

            Collections.sort(outputs, (first, second) -> compareOutputsForCost(first, second));
        }

        lastProductId = productId;

        // Units taken by earlier sales of the product, e.g. 3 if two earlier sales took 1 and 2
        // units.
        double outputsBefore = stockBeforeOutput(outputId);
        double outputsIncludingThis = AppUtils.addDecimals(outputsBefore, outputCount);

        // Walk the inputs in date order and take the cost of the units this output consumed (FIFO)
        boolean found = false;
        double inputsConsumed = 0;
        double profit = 0;
        // Example: inputs of 5 at 10 then 5 at 12, outputsBefore 3, this sale 4 units at 20, so
        // sellPrice is 80 and outputsIncludingThis 7. First input: nextConsumed 5 reaches 3 but
        // not 7, so profit, which here accumulates cost, gets (5-3)*10 = 20 and found is set.
        // Second input: nextConsumed 10 passes 7, so the method returns 80 - (20 + (7-5)*12) = 36.
        for (StockEntry inputEntry : inputs) {
            double nextConsumed = AppUtils.addDecimals(inputsConsumed, inputEntry.quantity);
            if (!found) {
                if (nextConsumed >= outputsBefore) {
                    if (nextConsumed >= outputsIncludingThis) {
                        // The sale fits inside this single purchase, so its whole cost is
                        // outputCount times this unit price.
                        return AppUtils.addDecimals(sellPrice, -(profit + (outputCount * inputEntry.unitPrice)));
                    } else {
                        profit += (nextConsumed - outputsBefore) * inputEntry.unitPrice;
                        found = true;
                    }
                }
            } else {
                // Purchases fully covered by the sale add their whole cost; the first one reaching
                // past the sale's last unit adds only the part up to outputsIncludingThis and ends
                // the walk.
                if (outputsIncludingThis >= nextConsumed) {
                    profit += inputEntry.quantity * inputEntry.unitPrice;
                } else {
                    return AppUtils.addDecimals(sellPrice, -(profit + (outputsIncludingThis - inputsConsumed) * inputEntry.unitPrice));
                }
            }
            inputsConsumed = nextConsumed;
        }

        // Reached when the inputs end before all of the sale's units are matched, including when
        // there are no inputs at all; only the matched units are costed.
        return AppUtils.addDecimals(sellPrice, -profit);
    }

    /**
     * Reports the profit of a single sale through the callback once the runner's work has set
     * total.
     */
    public void calculateOutputProfit(Activity activity, long outputId) {
        total = 0;

        Runnable backgroundWork = () -> this.setTotalFromOutput(outputId);
        BackgroundTaskRunner runner = new BackgroundTaskRunner(backgroundWork, activity);
        runner.setCallback(() -> {
            FifoProfitCalculator.this.notifyAfterPrice();
        });
    }

    /**
     * Sums the profit of every live sale of the product through collectProductOutputs.
     */
    public void calculateProductOutputsProfit(Activity activity, long productId) {
        total = 0;

        ArrayList<Long> outputList = new ArrayList<>();

        Runnable backgroundWork = () -> this.collectProductOutputs(productId, outputList);
        BackgroundTaskRunner runner = new BackgroundTaskRunner(backgroundWork, activity);
        runner.setCallback(() -> {
            FifoProfitCalculator.this.notifyAfterOutputs();
        });
    }

    /**
     * Loads the product's purchases and sales, then returns the purchase cost of the units still
     * unsold under FIFO: saleRevenue sums output_count, so it holds total units sold, and each
     * input lying past that count adds its cost. Example: inputs of 5 at 10 then 5 at 12 with 7
     * units sold; the first ends at 5, below 7, and adds nothing; the second ends at 10, so
     * (10-7)*12 = 36 is returned.
     */
    public double computeProductProfit(long productId) {
        if (productId == 0) {
            return 0;
        }

        inputs = new ArrayList<>();
        outputs = new ArrayList<>();

        double purchaseCost = 0;
        String inputSql = "SELECT input_id,input,buy_price,input_date,input_time FROM input where remove = 0 AND product_id = " + productId;
        Cursor inputCursor = G.getDatabase().rawQuery(inputSql, null);
        while (inputCursor.moveToNext()) {
            StockEntry entry = new StockEntry();
            entry.movementId = AppUtils.getLongColumn(inputCursor, "input_id");
            entry.dateTime = AppUtils.parseDigitsLong(AppUtils.getStringColumn(inputCursor, "input_date") + AppUtils.getStringColumn(inputCursor, "input_time"));
            entry.unitPrice = AppUtils.getDoubleColumn(inputCursor, "buy_price");
            entry.quantity = AppUtils.getDoubleColumn(inputCursor, "input");
            inputs.add(entry);

            double effectiveCost =
                    AppUtils.addDecimals(purchaseCost, (AppUtils.getDoubleColumn(inputCursor, "input") * AppUtils.getDoubleColumn(inputCursor, "buy_price")));
            purchaseCost = effectiveCost;
        }
        inputCursor.close();

        Collections.sort(inputs, (first, second) -> compareInputDates(first, second));

        String outputSql = "SELECT output_id,output_count,sell_price,output_date,output_time FROM output where remove = 0 AND product_id = " + productId;
        Cursor outputCursor = G.getDatabase().rawQuery(outputSql, null);

        double saleRevenue = 0;
        while (outputCursor.moveToNext()) {
            StockEntry entry = new StockEntry();
            entry.movementId = AppUtils.getLongColumn(outputCursor, "output_id");
            entry.dateTime = AppUtils.parseDigitsLong(AppUtils.getStringColumn(outputCursor, "output_date") + AppUtils.getStringColumn(outputCursor, "output_time"));
            entry.unitPrice = AppUtils.getDoubleColumn(outputCursor, "sell_price");
            entry.quantity = AppUtils.getDoubleColumn(outputCursor, "output_count");
            outputs.add(entry);

            saleRevenue += AppUtils.getDoubleColumn(outputCursor, "output_count");
        }
        outputCursor.close();

        Collections.sort(outputs, (first, second) -> compareOutputDates(first, second));

        double consumedSoFar = 0;
        double profit = 0;
        for (StockEntry inputEntry : inputs) {
            double consumedAfter = AppUtils.addDecimals(consumedSoFar, inputEntry.quantity);
            if (consumedAfter >= saleRevenue) {
                // An input straddling the sold count contributes only its unsold tail; every input
                // after it is wholly unsold and adds its full cost.
                if (consumedSoFar < saleRevenue) {
                    profit += AppUtils.addDecimals(consumedAfter, -saleRevenue) * inputEntry.unitPrice;
                } else {
                    profit += inputEntry.quantity * inputEntry.unitPrice;
                }
            }
            consumedSoFar = consumedAfter;
        }

        return profit;
    }

    /**
     * Sums the quantities of outputs that come before the given id in cached date order, excluding
     * the entry itself; an id not in the list yields the sum of all outputs.
     */
    double stockBeforeOutput(long outputId) {
        double runningTotal = 0;
        for (StockEntry entry : outputs) {
            if (entry.movementId == outputId) {
                return runningTotal;
            }
            runningTotal = AppUtils.addDecimals(runningTotal, entry.quantity);
        }
        return runningTotal;
    }
}
