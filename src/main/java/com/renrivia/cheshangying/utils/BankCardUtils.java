/*
 * Identifies and checks bank card numbers. getBankName looks up the issuing bank by the six-digit
 * prefix in a fixed table, and checkBankCard tests the length and the Luhn checksum. The two are
 * independent: a number can pass the check and still get the fallback name, or fail it and still
 * map to a bank.
 */
package com.renrivia.cheshangying.utils;

import java.util.HashMap;
import java.util.Map;

public class BankCardUtils {

    /** Some well-known card prefixes (the first 6 digits) of the major banks. */
    private static final Map<String, String> BANKS = new HashMap<String, String>();

    static {
        BANKS.put("622202", "工商银行");
        BANKS.put("622208", "工商银行");
        BANKS.put("621700", "建设银行");
        BANKS.put("622700", "建设银行");
        BANKS.put("436742", "建设银行");
        BANKS.put("622848", "农业银行");
        BANKS.put("622845", "农业银行");
        BANKS.put("621661", "中国银行");
        BANKS.put("456351", "中国银行");
        BANKS.put("601382", "中国银行");
        BANKS.put("622588", "招商银行");
        BANKS.put("622262", "交通银行");
        BANKS.put("622260", "交通银行");
        BANKS.put("622188", "邮储银行");
        BANKS.put("621799", "邮储银行");
    }

    /**
     * The bank for a card's first 6 digits, or "其他银行" when the prefix is not known.
     */
    public static String getBankName(String cardNumber) {
        String bank = null;
        // Null or shorter input skips the lookup. Only the first six characters are used, so
        // whatever follows them has no effect on the name.
        if (cardNumber != null && cardNumber.length() >= 6) {
            bank = BANKS.get(cardNumber.substring(0, 6));
        }
        return bank != null ? bank : "其他银行";
    }

    /**
     * A card number is 16 to 19 digits and passes the Luhn check.
     */
    public static boolean checkBankCard(String cardNumber) {
        if (cardNumber == null || !cardNumber.matches("\\d{16,19}")) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        // Walks from the rightmost digit and doubles every second digit, starting with the one
        // left of the check digit. A doubled value over 9 loses 9, so 7 becomes 14 and then 5; the
        // number is valid when the total ends in 0.
        for (int i = cardNumber.length() - 1; i >= 0; i--) {
            int digit = cardNumber.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }
}
