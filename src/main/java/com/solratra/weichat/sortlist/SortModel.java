package com.solratra.weichat.sortlist;

/** One row of a list sorted A to Z: the item, with the letter it sorts under and its name spelt out. */
public class SortModel<T> {
    /**
     * Public and also reachable through getBean/setBean.
     */
    public T bean;
    private String firstLetter;
    private String wholeSpell;

    public T getBean() {
        return bean;
    }

    public void setBean(T bean) {
        this.bean = bean;
    }

    public String getFirstLetter() {
        return firstLetter;
    }

    public void setFirstLetter(String firstLetter) {
        this.firstLetter = firstLetter;
    }

    /**
     * Package-private. Only the sorting in this package compares on the spelling.
     */
    String getWholeSpell() {
        return wholeSpell;
    }

    public void setWholeSpell(String wholeSpell) {
        this.wholeSpell = wholeSpell;
    }
}
