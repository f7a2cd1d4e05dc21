package com.belrazo.mepsdk.util;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.belrazo.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class UserOrders {
    @SerializedName("orders")
    private Map<String, OrderPair> orders;

    void addOrder(String orderFor, Order order) {
        Log.d("UserOrder", "add: binderId={}, order={}", orderFor, order);
        if (orders == null) {
            orders = new HashMap<>();
        }

        // A null or empty key is only logged, and the order is dropped.
        if (!TextUtils.isEmpty(orderFor)) {
            OrderPair oPair = orders.get(orderFor);

            if (oPair == null) {
                oPair = new OrderPair();
                orders.put(orderFor, oPair);
            }

            oPair.setOrder(order);
        } else {
            Log.w("UserOrder", "add: empty user id!");
        }
    }

    /**
     * Returns null when nothing has been added yet or the key has no entry.
     */
    public OrderPair getUserOrder(String orderBy) {
        return orders == null ? null : orders.get(orderBy);
    }

    public static final class OrderPair {
        @SerializedName("file")
        private Order fileOrder;
        @SerializedName("todo")
        private Order todoOrder;

        public Order getFileOrder() {
            return fileOrder;
        }

        /**
         * order must not be null, because its orderBy is read directly; a later order for the same
         * slot replaces the earlier one, and a null orderBy puts the order in the to-do slot.
         */
        void setOrder(Order order) {
            Log.d("UserOrder", "setOrder: order={}", order);
            // A null orderBy is the to-do list's own order (CUSTOMIZE), which sets no field.
            // Unrecognised values leave both slots unchanged.
            if (order.orderBy == null) {
                todoOrder = order;
                return;
            }
            // Example: "date" fills the file slot, "assignee" fills the to-do slot, and any other
            // value changes neither.
            switch (order.orderBy) {
                case "name":
                case "date":
                case "type":
                    fileOrder = order;
                    break;
                case "due_date":    //$FALL-THROUGH$
                case "alphabet":    //$FALL-THROUGH$
                case "assignee":    //$FALL-THROUGH$
                case "importance":  //$FALL-THROUGH$
                    todoOrder = order;
                    break;
                default:
                    break;
            }
        }

        public Order getTodoOrder() {
            return todoOrder;
        }
    }

    public static final class Order {
        @SerializedName("order_by")
        private String orderBy;
        /**
         * This defaults to false, so an Order built without calling ascending() is descending.
         */
        @SerializedName("asc")
        private boolean asc;

        public Order ascending() {
            this.asc = true;
            return this;
        }

        public Order descending() {
            this.asc = false;
            return this;
        }

        public Order orderByField(String orderBy) {
            this.orderBy = orderBy;
            return this;
        }

        public String getOrderBy() {
            return orderBy;
        }

        public boolean isAsc() {
            return asc;
        }

        @Override
        public String toString() {
            // Example: orderByField("name").ascending() prints "Order by name asc".
            return "Order by " + orderBy + " " + (asc ? "asc" : "desc");
        }
    }
}
