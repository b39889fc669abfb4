package com.zalrebex.zangi.core.services;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.GifModel;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.screens.contacts.ZangiNumberListener;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The chat service as ServiceRegistry names it: saved messages and GIFs, favourites, block lists
 * and app-number lookups. Implemented by core.services.impl.MessagingService.
 */
public interface ChatService {

    void saveMessage(ZangiMessage message);

    void saveGif(GifModel gif);

    void updateGif(GifModel gif);

    GifModel getGifModelById(String gifId);

    /** Marks a saved GIF as a favourite (moves it to the front of the saved list). */
    void markFavorite(String gifId);

    ZangiContact getContactByExtId(Long extId);

    ZangiContact getContact(String number);

    ZangiContact getContactByNumber(String number);

    ZangiContact findContact(String number);

    ZangiContact getFavorite(String number);

    void addFavorite(String number);

    List<String> getBlockedNumbers();

    void addToBlockList(String number);

    void removeFromBlockList(String number);

    void addToCloudBlackList(String number, boolean isZangiUser, ServiceCallback callback);

    void deleteFromCloudBlackList(String number, boolean isZangiUser, ServiceCallback callback);

    /** Asks which of the numbers are app users; the answer goes to the listener, if still alive. */
    void requestZangiNumbers(String numbers, WeakReference<ZangiNumberListener> listener);
}
