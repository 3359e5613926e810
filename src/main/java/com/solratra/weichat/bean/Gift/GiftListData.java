/*
 * Groups the nested GiftData bean, a plain holder of one sale gift's id, name, photo, price and
 * selection flag; the outer class has no state of its own.
 */
package com.solratra.weichat.bean.Gift;

/** The gifts on sale. */
public class GiftListData {

    /** A gift on sale: its name, picture and price in yuanbao. */
    public static class GiftData {
        private String idType;
        private String name;
        private String photo;
        /**
         * A double, so callers showing whole yuanbao must round or cast.
         */
        private double price;
        /**
         * Selection starts false and changes only through setSelect.
         */
        private boolean select;

        public String getIdType() {
            return idType;
        }

        public void setIdType(String idType) {
            this.idType = idType;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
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

        public boolean isSelect() {
            return select;
        }

        public void setSelect(boolean select) {
            this.select = select;
        }
    }
}
