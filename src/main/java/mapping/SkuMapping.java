package mapping;

/**
 * Two-way mapping between the app's product ids (skus) and the ids the store knows (store skus).
 */
public interface SkuMapping {

    String toStoreSku(String sku);

    String toSku(String storeSku);
}
