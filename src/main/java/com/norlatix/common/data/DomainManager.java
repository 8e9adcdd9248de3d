package com.norlatix.common.data;

/**
 * Picks the payment server's domain for an account. The server's address is one setting for
 * every account here (MibiConstants' base address), so no account moves the requests elsewhere.
 */
public class DomainManager {

    /**
     * RxBasePaymentTask calls this before every request. With one address for every account, there
     * is nothing to pick.
     */
    public static void updateDomainByAccount(Session session) {
    }
}
