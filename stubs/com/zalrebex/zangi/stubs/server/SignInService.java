// Stands in for the product's sign-in and account service (server side): PINs per number, e-mail codes, passwords, access tokens, profiles, favourites, credit and sent SMS.
package com.zalrebex.zangi.stubs.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** Account state of the loopback server. Every method is synchronized: handlers run on several threads. */
final class SignInService {

    /** Codes one number or e-mail may be sent per day. */
    static final int DAILY_CODE_LIMIT = 5;
    /** Wrong entries after which an issued code stops being accepted. */
    static final int CODE_ATTEMPT_LIMIT = 5;
    static final long CODE_LIFETIME_MS = TimeUnit.MINUTES.toMillis(10);

    static final class Account {
        final String number;
        String email;
        String password;
        /** Set once the owner proved the number (PIN) or the e-mail (code). */
        boolean verified;
        String token;
        String firstName = "";
        String lastName = "";
        double credit;
        final Set<String> favorites = new LinkedHashSet<>();

        Account(String number) {
            this.number = number;
        }
    }

    /** A code sent to a number (by SMS or call) or to an e-mail address. */
    static final class Code {
        final String value;
        final long issuedAt;
        final String channel;
        int wrongAttempts;

        Code(String value, long issuedAt, String channel) {
            this.value = value;
            this.issuedAt = issuedAt;
            this.channel = channel;
        }
    }

    /** What an SMS (or a call, or a mail) would have delivered to the person. */
    static final class Delivery {
        final String to;
        final String channel;
        final String code;
        final String text;
        final long time;

        Delivery(String to, String channel, String code, String text, long time) {
            this.to = to;
            this.channel = channel;
            this.code = code;
            this.text = text;
            this.time = time;
        }
    }

    /** An SMS a signed-in user sent through the SEND_SMS call. */
    static final class SentSms {
        final String from;
        final String to;
        final String text;
        final double price;

        SentSms(String from, String to, String text, double price) {
            this.from = from;
            this.to = to;
            this.text = text;
            this.price = price;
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
    private final Map<String, Code> codes = new HashMap<>();
    private final Map<String, List<Long>> codeRequests = new HashMap<>();
    private final List<Delivery> deliveries = new ArrayList<>();
    private final List<SentSms> sentSms = new ArrayList<>();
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

    /** Sends a fresh 4-digit code to key (a number or an e-mail) unless today's limit is used up. */
    private Outcome issueCode(String key, String channel, long now) {
        List<Long> times = codeRequests.computeIfAbsent(key, k -> new ArrayList<>());
        times.removeIf(t -> now - t > TimeUnit.DAYS.toMillis(1));
        if (times.size() >= DAILY_CODE_LIMIT) {
            return Outcome.fail("daily limit reached");
        }
        times.add(now);
        String value = String.format("%04d", random.nextInt(10000));
        codes.put(key, new Code(value, now, channel));
        String text = "call".equals(channel)
                ? "Your Flow code is " + value
                : "Flow code: " + value + ". Enter it in Flow to verify.";
        deliveries.add(new Delivery(key, channel, value, text, now));
        return Outcome.ok(null);
    }

    /**
     * Checks an entered code against the one issued to key. A matching code stays valid until it expires or a
     * new one is sent, since the client may confirm the same PIN twice (sign-in, then SET_VERIFY).
     */
    private Outcome checkCode(String key, String entered, long now) {
        Code code = codes.get(key);
        if (code == null || now - code.issuedAt > CODE_LIFETIME_MS) {
            codes.remove(key);
            return Outcome.fail("Pin code is not valid");
        }
        if (code.wrongAttempts >= CODE_ATTEMPT_LIMIT) {
            return Outcome.fail("Attempt limit reached");
        }
        if (!code.value.equals(entered == null ? "" : entered.trim())) {
            code.wrongAttempts++;
            return Outcome.fail("Pin code is not valid");
        }
        return Outcome.ok(null);
    }

    /** GET_VERIFY: sends a PIN to the number, by SMS or (reverse call) by a call. */
    synchronized Outcome requestPin(String number, boolean byCall, long now) {
        if (!isValidNumber(number)) {
            return Outcome.fail("INVALID");
        }
        return issueCode(digits(number), byCall ? "call" : "sms", now);
    }

    /** Signs the number's owner in with the PIN sent to it: the account is verified and gets a new token. */
    synchronized Outcome signInWithPin(String number, String pin, long now) {
        if (!isValidNumber(number)) {
            return Outcome.fail("Pin code is not valid");
        }
        Outcome check = checkCode(digits(number), pin, now);
        if (!check.ok) {
            return check;
        }
        Account account = accountOrNew(number);
        account.verified = true;
        account.token = newToken();
        return Outcome.ok(account);
    }

    /** SET_VERIFY: verifies the number with its PIN and sets the password the client chose, when one is given. */
    synchronized Outcome setVerify(String number, String password, String pin, long now) {
        Outcome outcome = signInWithPin(number, pin, now);
        if (outcome.ok && password != null && !password.isEmpty()) {
            outcome.account.password = password;
        }
        return outcome;
    }

    /** E-mail validation: sends a code to the address. */
    synchronized Outcome requestEmailCode(String email, long now) {
        if (!isValidEmail(email)) {
            return Outcome.fail("Invalid e-mail address");
        }
        return issueCode(email.trim().toLowerCase(), "email", now);
    }

    /** Signs in with the code mailed to the address; a new address gets an account with a number of its own. */
    synchronized Outcome signInWithEmail(String email, String code, long now) {
        if (!isValidEmail(email)) {
            return Outcome.fail("Invalid e-mail address");
        }
        String key = email.trim().toLowerCase();
        Outcome check = checkCode(key, code, now);
        if (!check.ok) {
            return check;
        }
        String number = numberByEmail.get(key);
        if (number == null) {
            number = String.format("999%08d", nextEmailNumber++);
            numberByEmail.put(key, number);
        }
        Account account = accountOrNew(number);
        account.email = key;
        account.verified = true;
        account.token = newToken();
        return Outcome.ok(account);
    }

    // ---- passwords ----

    /** REGISTER_USER: a new number with a password; it still has to be verified by PIN. */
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
            account.token = newToken();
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

    // ---- profile, favourites, credit, SMS ----

    synchronized void editProfile(Account account, String firstName, String lastName) {
        if (firstName != null) account.firstName = firstName;
        if (lastName != null) account.lastName = lastName;
    }

    synchronized void setFavorites(Account account, List<String> numbers, boolean favorite) {
        for (String n : numbers) {
            if (favorite) {
                account.favorites.add(digits(n));
            } else {
                account.favorites.remove(digits(n));
            }
        }
    }

    /** Charges price for the SMS when the credit covers it, and records it. */
    synchronized Outcome sendSms(Account account, String to, String text, double price) {
        if (account.credit < price) {
            return Outcome.fail("Not enough credit");
        }
        account.credit -= price;
        sentSms.add(new SentSms(account.number, digits(to), text, price));
        return Outcome.ok(account);
    }

    synchronized void setCredit(String number, double amount) {
        accountOrNew(number).credit = amount;
    }

    // ---- what tests read ----

    /** The last code delivered to a number or an e-mail address, or null. */
    synchronized String lastCodeFor(String key) {
        String wanted = key.contains("@") ? key.trim().toLowerCase() : digits(key);
        for (int i = deliveries.size() - 1; i >= 0; i--) {
            Delivery d = deliveries.get(i);
            if (d.to.equals(wanted)) {
                return d.code;
            }
        }
        return null;
    }

    synchronized List<Delivery> deliveries() {
        return Collections.unmodifiableList(new ArrayList<>(deliveries));
    }

    synchronized List<SentSms> sentSms() {
        return Collections.unmodifiableList(new ArrayList<>(sentSms));
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
