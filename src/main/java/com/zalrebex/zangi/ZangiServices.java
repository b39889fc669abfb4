package com.zalrebex.zangi;

import com.zalrebex.zangi.core.services.impl.BlockListService;
import com.zalrebex.zangi.core.services.impl.ContactService;
import com.zalrebex.zangi.data.StorageApi;

/**
 * The app's engine as the contacts screen names it: the one NotificationEngine.
 */
public interface ZangiServices extends AppEngine {

    static ZangiServices getInstance() {
        return NotificationEngine.getInstance();
    }

    StorageApi getScreenService();

    BlockListService getBlockListService();

    ContactService getContactService();
}
