/*
 * Drives ServiceRegistry's GIF and contact-card helpers, with AppHost starting local servers for
 * the GIF search and downloads. For the GIF tests, an enabled FlagHolder posted on the EventBus
 * marks a finished download. The test counts these flags and polls with await, which idles the
 * main looper so posted work can run. Before each test OWN is stored as the signed-in number and
 * the test registers as a subscriber, and both are undone afterwards. The contact test checks that
 * a card is stored as JSON, becomes the conversation's last message and is marked sent only when
 * it goes to another number.
 */
package com.zalrebex.zangi.core.services.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrebex.zangi.AppHost;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.common.FileUtils;
import com.zalrebex.zangi.core.model.sms.GifModel;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo;
import com.zalrebex.zangi.core.util.CGRect;
import com.zalrebex.zangi.core.util.FlagHolder;
import com.zalrebex.zangi.core.util.GiphyResult;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

/** ServiceRegistry's shared messages: GIFs picked from the search, and contact cards. */
@RunWith(RobolectricTestRunner.class)
public class SharedMessagesTest {

    private static final String USER = "IDENTITY_USERNAME.com.beint.zangi.core.c.b";
    private static final String OWN = "37477600100";
    /**
     * Incremented by the subscriber and read by await's loop on the test thread; volatile makes
     * each increment visible to that loop.
     */
    private volatile int gifsChanged;

    @Subscribe
    public void onGifsChanged(FlagHolder flag) {
        // Only enabled flags count, so a disabled FlagHolder does not satisfy the waits on
        // gifsChanged.
        gifsChanged += flag.getEnabled() ? 1 : 0;
    }

    @Before
    public void signIn() {
        ZangiEngine.getInstance().getConfigurationService().put(USER, OWN, true);
        EventBus.getDefault().register(this);
    }

    @After
    public void signOut() {
        EventBus.getDefault().unregister(this);
        ZangiEngine.getInstance().getConfigurationService().remove(USER);
    }

    /**
     * Polls up to 200 times with 25 ms pauses, about 5 s in all, and idles the main looper each
     * round so callbacks posted to the main thread get to run.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idleMainLooper();
        }
        // A wait that runs out fails here, before any later assertion reads half-finished state.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void gifPickedFromTheSearchIsDownloadedSentAndKept() throws Exception {
        AppHost.startOutsideServers();
        List<GiphyResult> found = new ArrayList<>();
        // The callback is a Kotlin function, so the lambda has to return Unit.INSTANCE.
        ZangiEngine.getInstance().getGiphyService().search("hello", 0, results -> {
            found.addAll(results);
            return kotlin.Unit.INSTANCE;
        });
        await(() -> !found.isEmpty());
        GiphyResult hello = found.get(0);
        assertEquals("hello-wave", hello.getId());

        String jid = "37477600201";
        // Sends the picked result to jid with download; the first enabled flag marks the GIF as
        // fetched and the message as done.
        ServiceRegistry.Companion.sendGifWithDownload(hello, jid, false, true, null);
        await(() -> gifsChanged == 1);

        ZangiMessage sent = MessagingService.getInstance().getLastMessage(jid);
        assertTrue(sent.isGif());
        assertEquals("hello-wave", sent.getFileRemotePath());
        assertEquals(133, sent.getAspectRatio());
        assertEquals(MessagingService.STATUS_SENT, sent.getStatus());
        assertEquals(OWN, sent.getFrom());
        // The downloaded file is found under the GIF's id, and the kept GifModel points at that
        // same path.
        assertNotNull(FileUtils.getGifFile("hello-wave"));
        GifModel kept = MessagingService.getInstance().getGifModelById("hello-wave");
        assertEquals(FileUtils.getGifFile("hello-wave").getPath(), kept.getGifPath());
    }

    @Test
    public void aGifWithoutItsSizeTakesTheThumbnailsAndItsFilesCanBeDropped() throws Exception {
        String base = AppHost.startOutsideServers();
        // Zero width and height mean the search result gives no size; the test expects the kept
        // model to take 80 by 100 from the downloaded files instead.
        GiphyResult rain = new GiphyResult("sad-rain", base + "giphy/media/sad-rain.gif", base + "giphy/thumb/sad-rain.jpg", 0f, 0f, CGRect.Companion.zero());
        ServiceRegistry.Companion.downloadGif(rain);
        await(() -> gifsChanged == 1);
        GifModel kept = MessagingService.getInstance().getGifModelById("sad-rain");
        assertEquals(80, kept.getGifWidth());
        assertEquals(100, kept.getGifHeight());

        // Deleting with false removes the GIF file but, as the asserts show, keeps its thumbnail.
        ServiceRegistry.Companion.deleteGifFiles("sad-rain", false);
        assertNull(FileUtils.getGifFile("sad-rain"));
        assertNotNull(FileUtils.getGifThumbFile("sad-rain"));
    }

    @Test
    public void contactCardIsStoredWithItsContactsAsJsonAndSentUnlessToSelf() throws Exception {
        // One card holding a full number and a dial form of the same contact.
        List<ContactMessageInfo> cards = List.of(new ContactMessageInfo("37477600301", "077600301", "", "mobile", true));
        ZangiMessage card = ServiceRegistry.Companion.createContactShareMessage("37477600302", null, cards, "Anna", false, null);

        ZangiMessage stored = MessagingService.getInstance().getMessageById(card.getMsgId());
        assertEquals(ZangiMessage.MessageType.CONTACT, stored.getMsgType());
        assertEquals("Anna", stored.getMsg());
        // The stored message info is the card list as a JSON array, which Jackson reads back into
        // ContactMessageInfo objects.
        ContactMessageInfo[] read = new ObjectMapper().readValue(stored.getMsgInfo(), ContactMessageInfo[].class);
        assertEquals("37477600301", read[0].getFullNumber());
        assertEquals(MessagingService.STATUS_SENT, stored.getStatus());
        // The card also becomes the last message of the receiver's conversation.
        assertEquals(card.getMsgId(), ZangiEngine.getInstance().getStorageService().getConversationByJid("37477600302").getLastMessage().getMsgId());

        // Makes sure the second card is created at a later millisecond than the first.
        Thread.sleep(2);
        ZangiMessage toSelf = ServiceRegistry.Companion.createContactShareMessage(OWN, null, cards, "Me", false, null);
        // A card sent to the user's own number is stored but not marked sent.
        assertFalse(MessagingService.getInstance().getMessageById(toSelf.getMsgId()).getStatus() == MessagingService.STATUS_SENT);
    }
}
