// Stand-in for the app-store billing service, which is not rebuilt here: it always answers
// unpaid.
package com.norvora.storagemap.billing;

public class Billing {
    public static boolean isPurchased() {
        return false;
    }
}
