package billing;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the operator's premium-SMS billing, which cannot be reached here. It records every
 * order and answers unpaid; only a test's own call to setPaid makes it answer paid.
 */
public final class PremiumSms {
    private static final List<String> sent = new ArrayList<String>();
    private static volatile boolean paid;

    private PremiumSms() {
    }

    /** Records "number:text" and answers whether the order was paid. */
    public static synchronized boolean send(String number, String text) {
        sent.add(number + ":" + text);
        return paid;
    }

    /** For tests only. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public static synchronized List<String> sent() {
        return new ArrayList<String>(sent);
    }
}
