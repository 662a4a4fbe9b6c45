// Stand-in for the app-store billing service, which is not rebuilt here: it always answers
// unpaid. Only a test's own call may change the answer.
package com.norvora.storagemap.billing;

public class Billing {
    private static boolean purchased = false;

    public static boolean isPurchased() {
        return purchased;
    }

    /** For tests only. */
    public static void setPurchasedForTest(boolean value) {
        purchased = value;
    }
}
