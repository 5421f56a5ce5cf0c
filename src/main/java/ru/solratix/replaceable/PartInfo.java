/*
 * Bean for one catalogue part: a numeric id, a list of key/value entries, and name, price and
 * quantity. Unset fields stay 0 or null.
 */
package ru.solratix.replaceable;

import java.util.List;

public class PartInfo {
    private int id;
    private List<Entry> data;
    private String partName;
    /**
     * Price and quantity are kept as strings, so no number parsing or rounding happens here.
     */
    private String price;
    private String quantity;

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public List<Entry> getData() { return data; }

    public void setData(List<Entry> data) { this.data = data; }

    public String getPartName() { return partName; }

    public void setPartName(String partName) { this.partName = partName; }

    public String getPrice() { return price; }

    public void setPrice(String price) { this.price = price; }

    public String getQuantity() { return quantity; }

    public void setQuantity(String quantity) { this.quantity = quantity; }
}
