/*
 * Holds one product/variant pair together with its display fields. Equality and hashing depend
 * only on productID and variant.
 */
package com.altero.pugpig.shopping;

class ProductVariant {
    public String productID;
    public String variant;
    public String title, subtitle, description, price, stock, image, link, variantDescription;
    
    /**
     * Zero means not yet computed. Once computed, the value is not recalculated if productID or
     * variant change later.
     */
    private int hashCode = 0;
    
    public ProductVariant() {}
    
    public ProductVariant(String productID, String variant) {
        this.productID = productID;
        this.variant = variant;
    }
    
    /**
     * A null productID never matches. Variants match when they are equal or when both are null.
     */
    private boolean equals(String productID, String variant) {
        if (this.productID != null && this.productID.equals(productID)
                && ((this.variant != null && this.variant.equals(variant))
                        || (this.variant == null && variant == null))) {
            return true;
        } else return false;
    }
    
    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof ProductVariant) {
            ProductVariant v = (ProductVariant) obj;
            return this.equals(v.productID, v.variant);
        }
        // For any object that is not a ProductVariant this is identity equality, which gives
        // false.
        return super.equals(obj);
    }
    
    @Override
    public int hashCode() {
        if (hashCode == 0) {
            hashCode = this.toString().hashCode();
        }
        return hashCode;
    }
    
    @Override
    public String toString() {
        // Gives "abc (red)", or "abc ()" for a null variant, so a null and an empty variant share
        // a hash but are not equal.
        return String.format("%s (%s)", productID, variant == null ? "" : variant);
    }
}
