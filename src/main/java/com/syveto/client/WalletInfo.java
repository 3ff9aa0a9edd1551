/*
 * Plain mutable holder for account balance, traffic quota in gigabytes and subscription URLs.
 */
package com.syveto.client;

final class WalletInfo {
    String email = "";
    double balanceYuan = 0;
    double totalGb = 0;
    double usedGb = 0;
    double remainingGb = 0;
    String androidSubscriptionUrl = "";
    String defaultSubscriptionUrl = "";
}
