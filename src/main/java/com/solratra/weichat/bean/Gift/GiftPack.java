package com.solratra.weichat.bean.Gift;

/** A gift in the user's bag: which gift, its price in yuanbao and how many the user holds. */
public class GiftPack {
    private String idType;          // the gift's id
    private String giftName;
    private String photo;
    /**
     * The price of one gift, so the bag's worth is price times count, e.g. 3 at 10 is 30.
     */
    private double price;
    /**
     * One entry per gift kind; this counts how many of that gift the user holds.
     */
    private int count;
    private boolean select;         // the highlighted one on the bag screen

    public String getIdType() {
        return idType;
    }

    public void setIdType(String idType) {
        this.idType = idType;
    }

    public String getGiftName() {
        return giftName;
    }

    public void setGiftName(String giftName) {
        this.giftName = giftName;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
