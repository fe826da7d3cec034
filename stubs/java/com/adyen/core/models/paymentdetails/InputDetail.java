// Part of the Adyen checkout stand-in (the checkout SDK is not served by any registry).
package com.adyen.core.models.paymentdetails;

import java.util.List;

/** One input a payment method needs, e.g. "idealIssuer" with the issuers to choose from. */
public class InputDetail {
    /** One choice of a selectable input (e.g. an iDEAL issuer bank). */
    public static class Item {
        private final String id;
        private final String name;
        private final String imageUrl;

        public Item(String id, String name, String imageUrl) {
            this.id = id;
            this.name = name;
            this.imageUrl = imageUrl;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getImageUrl() {
            return imageUrl;
        }
    }

    private final String key;
    private final List<Item> items;

    public InputDetail(String key, List<Item> items) {
        this.key = key;
        this.items = items;
    }

    public String getKey() {
        return key;
    }

    /** Empty for an input that is not a choice. */
    public List<Item> getItems() {
        return items;
    }
}
