// Stands in for the product's user data service (server side): profile pictures, favourites, credit and settings per account.
package com.zalrebex.zangi.stubs.server;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** What the server keeps for each account (keyed by its number's digits). Every method is synchronized. */
final class UserData {

    /** The pictures ("avatar", "image") each account uploaded. */
    private final Map<String, Map<String, byte[]>> pictures = new HashMap<>();
    private final Map<String, Set<String>> favorites = new HashMap<>();
    /** Credit in USD cents. Accounts start with none: credit is bought, and the billing stand-in sells nothing. */
    private final Map<String, Long> credit = new HashMap<>();
    private final Map<String, Map<String, String>> settings = new HashMap<>();

    synchronized String putPicture(String number, String type, byte[] bytes) {
        pictures.computeIfAbsent(number, k -> new HashMap<>()).put(type, bytes);
        return hash(bytes);
    }

    synchronized boolean deletePicture(String number, String type) {
        Map<String, byte[]> own = pictures.get(number);
        return own != null && own.remove(type) != null;
    }

    synchronized byte[] picture(String number, String type) {
        Map<String, byte[]> own = pictures.get(number);
        return own == null ? null : own.get(type);
    }

    /** The hash of the account's avatar, which names its version; empty when it has none. */
    synchronized String pictureHash(String number) {
        byte[] avatar = picture(number, "avatar");
        return avatar == null ? "" : hash(avatar);
    }

    private static String hash(byte[] bytes) {
        try {
            return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(bytes)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized void setFavorite(String number, List<String> numbers, boolean favorite) {
        Set<String> own = favorites.computeIfAbsent(number, k -> new LinkedHashSet<>());
        for (String n : numbers) {
            if (favorite) own.add(SignInService.digits(n));
            else own.remove(SignInService.digits(n));
        }
    }

    synchronized long credit(String number) {
        return credit.getOrDefault(number, 0L);
    }

    /** Takes the price from the account's credit; false (and nothing taken) when the credit does not cover it. */
    synchronized boolean charge(String number, long cents) {
        long balance = credit(number);
        if (balance < cents) return false;
        credit.put(number, balance - cents);
        return true;
    }

    synchronized void putSetting(String number, String name, String value) {
        settings.computeIfAbsent(number, k -> new HashMap<>()).put(name, value);
    }

    synchronized String setting(String number, String name) {
        Map<String, String> own = settings.get(number);
        return own == null ? null : own.get(name);
    }
}
