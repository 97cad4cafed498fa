/*
 * Plain mutable holder for a token with its id, amount and product id.
 */
package com.elvalio.itelmobiledialer.database;

public class TokenRecord {
    public int tokenId;
    public String token;
    public String amount;
    public int productId;
}
