/*
 * Plain holder for one payment order, with every field defaulting to empty or zero.
 */
package com.syveto.client;

final class PaymentOrder {
    String orderNo = "";
    String channel = "";
    String status = "";
    String qrUrl = "";
    double amountYuan = 0;
    int expiresAt = 0;
}
