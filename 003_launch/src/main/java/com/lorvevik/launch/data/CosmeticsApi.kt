/*
 * Sends cosmetics-store calls through AccountApi for one account id, or none via the one-argument
 * constructor, and parses each reply into a CosmeticsState; the calls share no state and need no
 * set order.
 */
package com.lorvevik.launch.data

import org.json.JSONObject

class CosmeticsApi(private val account: AccountApi, private val accountId: String?) {
    constructor(account: AccountApi) : this(account, null)

    suspend fun load(): CosmeticsState {
        val response = try {
            account.cosmeticsRequest("GET", "/v1/cosmetics/state?catalog=2", accountId = accountId)
        } catch (failure: ApiFailure) {
            // Only a 404 is replaced with a fixed user-facing message; any other failure is
            // rethrown unchanged.
            if (failure.status != 404) throw failure
            throw ApiFailure(404, "Kozmetik mağazası hesap sunucusunda henüz yayında değil.")
        }
        return CosmeticsState.fromJson(response)
    }

    /**
     * The expected price and requestId go with the item; the reply nests the new state under
     * "state", whereas the other calls parse the whole body.
     */
    suspend fun purchase(purchase: CosmeticsPurchase): CosmeticsState = CosmeticsState.fromJson(account.cosmeticsRequest(
        "POST",
        "/v1/cosmetics/purchase?catalog=2",
        JSONObject()
            .put("itemId", purchase.itemId)
            .put("expectedPriceCoins", purchase.priceCoins)
            .put("requestId", purchase.requestId),
        accountId,
    ).let { response ->
        response.getJSONObject("state")
    })

    /**
     * A null itemId is sent as explicit JSON null, because org.json drops a key put with a plain
     * null.
     */
    suspend fun equip(category: CosmeticsCategory, itemId: String?): CosmeticsState = CosmeticsState.fromJson(account.cosmeticsRequest(
        "PUT",
        "/v1/cosmetics/equip?catalog=2",
        JSONObject()
            .put("category", category.key)
            .put("itemId", itemId ?: JSONObject.NULL),
        accountId,
    ))

    suspend fun claim(itemId: String): CosmeticsState = CosmeticsState.fromJson(account.cosmeticsRequest(
        "POST",
        "/v1/cosmetics/claim?catalog=2",
        JSONObject().put("itemId", itemId),
        accountId,
    ))
}
