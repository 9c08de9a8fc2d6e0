/*
 * Plain holder for a cheque's id, price, status code and customer id.
 */
package cheque;

public class ChequeSummary {
    public long chequeId;
    public double price;
    public int status;
    public long customerId;
}
