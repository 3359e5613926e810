package com.solratra.weichat.bean.Gift;

/** A line of the user's gift record: a gift given or received (1, 2), exchanged for yuanbao (3) or given by the system (4). */
public class GiftPackRecord {
    private int type;
    private String userName;        // who gave it
    /**
     * An int, whereas user ids elsewhere (e.g. in Friend) are strings.
     */
    private int toUserId;
    private String toUserName;
    private String giftName;
    private double price;
    private int count;
    private int baoJiCount;         // extra gifts the system added to a gift the user gave
    /**
     * Seconds, not milliseconds. Multiply by 1000 before making a Date.
     */
    private long sendTime;          // seconds

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getToUserId() {
        return toUserId;
    }

    public void setToUserId(int toUserId) {
        this.toUserId = toUserId;
    }

    public String getToUserName() {
        return toUserName;
    }

    public void setToUserName(String toUserName) {
        this.toUserName = toUserName;
    }

    public String getGiftName() {
        return giftName;
    }

    public void setGiftName(String giftName) {
        this.giftName = giftName;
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

    public int getBaoJiCount() {
        return baoJiCount;
    }

    public void setBaoJiCount(int baoJiCount) {
        this.baoJiCount = baoJiCount;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }
}
