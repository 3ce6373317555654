// Plain stand-in for com.android.billingclient.api.QueryProductDetailsParams of Google Play
// Billing 8: the list of products to ask about.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class QueryProductDetailsParams {

    public static final class Product {
        private final String productId;
        private final String productType;

        private Product(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        String getProductId() {
            return productId;
        }

        public static final class Builder {
            private String productId;
            private String productType;

            private Builder() {
            }

            public Builder setProductId(String productId) {
                this.productId = productId;
                return this;
            }

            public Builder setProductType(String productType) {
                this.productType = productType;
                return this;
            }

            /**
             * A null id or type is accepted here, while Play Billing's build() throws when either
             * is missing.
             */
            public Product build() {
                return new Product(productId, productType);
            }
        }
    }

    public static final class Builder {
        private List<Product> products = Collections.emptyList();

        private Builder() {
        }

        /**
         * Empty or mixed-type lists are taken here, while Play Billing's setProductList throws on
         * both.
         */
        public Builder setProductList(List<Product> productList) {
            this.products = productList == null
                    ? Collections.emptyList() : new ArrayList<>(productList);
            return this;
        }

        public QueryProductDetailsParams build() {
            return new QueryProductDetailsParams(products);
        }
    }

    private final List<Product> products;

    private QueryProductDetailsParams(List<Product> products) {
        this.products = Collections.unmodifiableList(products);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<Product> getProducts() {
        return products;
    }
}
