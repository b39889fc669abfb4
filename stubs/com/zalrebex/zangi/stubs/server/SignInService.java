// Stands in for the product's sign-in and account service (server side): a PIN per number (and only that PIN accepted), e-mail codes, passwords, access tokens and profiles.
package com.zalrebex.zangi.stubs.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Account state of the loopback server. Every method is synchronized: handlers run on several threads. */
final class SignInService {

    static final class Account {
        final String number;
        String password;
        /** Set once the owner proved the number (PIN) or the e-mail (code). */
        boolean verified;
        String token;
        String firstName = "";
        String lastName = "";

        Account(String number) {
            this.number = number;
        }
    }

    /** Outcome of a check: ok, or the message the client shows. */
    static final class Outcome {
        final boolean ok;
        final String message;
        final Account account;

        private Outcome(boolean ok, String message, Account account) {
            this.ok = ok;
            this.message = message;
            this.account = account;
        }

        static Outcome ok(Account account) {
            return new Outcome(true, null, account);
        }

        static Outcome fail(String message) {
            return new Outcome(false, message, null);
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> numberByEmail = new HashMap<>();
    /** The code last sent to a number (by SMS or call) or to an e-mail address. */
    private final Map<String, String> codes = new HashMap<>();
    /** Text of the last SMS sent to a number. */
    private final Map<String, String> smsTexts = new HashMap<>();
    private long nextEmailNumber = 1;

    /** Digits of a number, the key of every number-keyed map here. */
    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /** International numbers have 7 to 15 digits. */
    static boolean isValidNumber(String number) {
        int n = digits(number).length();
        return n >= 7 && n <= 15;
    }

    static boolean isValidEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    synchronized Account account(String number) {
        return accounts.get(digits(number));
    }

    private Account accountOrNew(String number) {
        return accounts.computeIfAbsent(digits(number), Account::new);
    }

    /** The account whose token the request carries, or null. */
    synchronized Account authenticate(String number, String token) {
        Account account = accounts.get(digits(number));
        if (account == null || account.token == null || token == null || !account.token.equals(token)) {
            return null;
        }
        return account;
    }

    // ---- codes (PIN by SMS or call, code by e-mail) ----

    /** Sends a fresh 4-digit code to key (a number or an e-mail); it replaces the one sent before. */
    private void issueCode(String key, boolean bySms) {
        String value = String.format("%04d", random.nextInt(10000));
        codes.put(key, value);
        if (bySms) {
            smsTexts.put(key, "Your Flow verification code: " + value); // the app reads the code after the colon
        }
    }

    /**
     * Whether entered is the code last sent to key. It stays valid until a new one is sent, since the client may
     * confirm the same PIN twice (sign-in, then SET_VERIFY).
     */
    private boolean checkCode(String key, String entered) {
        String code = codes.get(key);
        return code != null && code.equals(entered == null ? "" : entered.trim());
    }

    /** GET_VERIFY: sends a PIN to the number, by SMS or (reverse call) by a call. */
    synchronized Outcome requestPin(String number, boolean byCall) {
        if (!isValidNumber(number)) {
            return Outcome.fail("INVALID");
        }
        issueCode(digits(number), !byCall);
        return Outcome.ok(null);
    }

    /** Signs the number's owner in with the PIN sent to it: the account is verified and gets a new token. */
    synchronized Outcome signInWithPin(String number, String pin) {
        if (!isValidNumber(number) || !checkCode(digits(number), pin)) {
            return Outcome.fail("Pin code is not valid");
        }
        Account account = accountOrNew(number);
        account.verified = true;
        account.token = UUID.randomUUID().toString();
        return Outcome.ok(account);
    }

    /** SET_VERIFY: verifies the number with its PIN and sets the password the client chose, when one is given. */
    synchronized Outcome setVerify(String number, String password, String pin) {
        Outcome outcome = signInWithPin(number, pin);
        if (outcome.ok && password != null && !password.isEmpty()) {
            outcome.account.password = password;
        }
        return outcome;
    }

    /** E-mail validation: sends a code to the address. */
    synchronized Outcome requestEmailCode(String email) {
        if (!isValidEmail(email)) {
            return Outcome.fail("Invalid e-mail address");
        }
        issueCode(email.trim().toLowerCase(), false);
        return Outcome.ok(null);
    }

    /** Signs in with the code mailed to the address; a new address gets an account with a number of its own. */
    synchronized Outcome signInWithEmail(String email, String code) {
        if (!isValidEmail(email)) {
            return Outcome.fail("Invalid e-mail address");
        }
        String key = email.trim().toLowerCase();
        if (!checkCode(key, code)) {
            return Outcome.fail("Pin code is not valid");
        }
        String number = numberByEmail.computeIfAbsent(key, k -> String.format("999%08d", nextEmailNumber++));
        Account account = accountOrNew(number);
        account.verified = true;
        account.token = UUID.randomUUID().toString();
        return Outcome.ok(account);
    }

    // ---- passwords ----

    /** A new number with a password (register-or-login); it still has to be verified by PIN. */
    synchronized Outcome register(String number, String password) {
        if (!isValidNumber(number)) {
            return Outcome.fail("INVALID");
        }
        if (password == null || password.isEmpty()) {
            return Outcome.fail("Password is empty");
        }
        Account account = accountOrNew(number);
        if (account.verified && account.password != null) {
            return Outcome.fail("User already exists");
        }
        account.password = password;
        return Outcome.ok(account);
    }

    /** LOGIN_BY_PASSWORD and the password sign-in: right password gives a new token. */
    synchronized Outcome login(String number, String password) {
        Account account = accounts.get(digits(number));
        if (account == null || account.password == null) {
            return Outcome.fail("Invalid ID or password.");
        }
        if (!account.password.equals(password)) {
            return Outcome.fail("Password is wrong");
        }
        if (account.verified) {
            account.token = UUID.randomUUID().toString();
        }
        return Outcome.ok(account);
    }

    synchronized void setPassword(Account account, String password) {
        account.password = password;
    }

    /** CHECK_NUMBER: "INVALID", "NONE" for a number nobody verified, else "true". */
    synchronized String checkNumber(String number) {
        if (!isValidNumber(number)) {
            return "INVALID";
        }
        Account account = accounts.get(digits(number));
        return account != null && account.verified ? "true" : "NONE";
    }

    /** CHECK_IS_PASSWORD_EXIST: "INVALID", else whether the number's account has a password. */
    synchronized String checkPasswordExists(String number) {
        if (!isValidNumber(number)) {
            return "INVALID";
        }
        Account account = accounts.get(digits(number));
        return String.valueOf(account != null && account.password != null);
    }

    /** CHECK_NUMBERS: those of the numbers that belong to verified users, as given. */
    synchronized List<String> registeredAmong(List<String> numbers) {
        List<String> registered = new ArrayList<>();
        for (String n : numbers) {
            Account account = accounts.get(digits(n));
            if (account != null && account.verified) {
                registered.add(n);
            }
        }
        return registered;
    }

    synchronized void editProfile(Account account, String firstName, String lastName) {
        if (firstName != null) account.firstName = firstName;
        if (lastName != null) account.lastName = lastName;
    }

    // ---- what tests read ----

    /** The last code sent to a number or an e-mail address, or null. */
    synchronized String lastCodeFor(String key) {
        return codes.get(key.contains("@") ? key.trim().toLowerCase() : digits(key));
    }

    /** Text of the last SMS sent to the number, or null. */
    synchronized String lastSmsTextTo(String number) {
        return smsTexts.get(digits(number));
    }
}
