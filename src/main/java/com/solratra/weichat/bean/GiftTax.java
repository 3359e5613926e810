package com.solratra.weichat.bean;

/** The share of an exchange that the server keeps as its fee, e.g. 0.05. */
public class GiftTax {
    /**
     * A fraction. For example, an exchange of 200 at 0.05 keeps 10 as the fee.
     */
    private double giftTax;

    public double getGiftTax() {
        return giftTax;
    }

    public void setGiftTax(double giftTax) {
        this.giftTax = giftTax;
    }
}
