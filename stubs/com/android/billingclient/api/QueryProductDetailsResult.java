// Plain stand-in for com.android.billingclient.api.QueryProductDetailsResult of Google Play
// Billing 8: the products found and the ones that could not be fetched.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;
    private final List<UnfetchedProduct> unfetchedProductList;

    QueryProductDetailsResult(List<ProductDetails> productDetailsList,
                              List<UnfetchedProduct> unfetchedProductList) {
        this.productDetailsList = Collections.unmodifiableList(productDetailsList);
        this.unfetchedProductList = Collections.unmodifiableList(unfetchedProductList);
    }

    public List<ProductDetails> getProductDetailsList() {
        return productDetailsList;
    }

    public List<UnfetchedProduct> getUnfetchedProductList() {
        return unfetchedProductList;
    }
}
