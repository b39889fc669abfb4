/*
 * Supplies the pages of a ViewPager input panel, building one fragment per SmsPageItem according
 * to its type: emoji, recent stickers, GIFs or a sticker bucket. Each fragment's selection
 * callback is wired back to the single public SmsActionListener, so text, sticker and GIF picks
 * all reach one receiver, and picks are dropped while it is null. A weak reference to the GIF
 * fragment built last lets pauseGifs and resumeGifs reach it without keeping it alive.
 */
package com.zalrebex.zangi.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.text.SpannableStringBuilder;

import com.zalrebex.zangi.core.model.sticker.StickerBucket;
import com.zalrebex.zangi.core.util.GiphyResult;
import com.zalrebex.zangi.screens.gifs.GifsFragment;
import com.zalrebex.zangi.screens.sms.SmsEmojiFragment;
import com.zalrebex.zangi.screens.sms.SmsEmojiFragment.SmsInputListener;
import com.zalrebex.zangi.screens.sms.pager.page.SmsPageItem;
import com.zalrebex.zangi.screens.sms.pager.bucket.BucketPageItem;
import com.zalrebex.zangi.screens.stikers.RecentStickersFragment;
import com.zalrebex.zangi.screens.stikers.StickerBucketFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SmsEmojiPagerAdapter extends FragmentStatePagerAdapter implements SmsInputListener {
    public SmsActionListener listener;
    /**
     * Weak, so the pager can discard the fragment; it is replaced each time a GIF page is built.
     */
    WeakReference<GifsFragment> gifFragment;

    public Context getContext() {
        return context;
    }

    private final Context context;
    private List<SmsPageItem> pages = new ArrayList<>();


    public SmsEmojiPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    public void addPage(SmsPageItem page) {
        pages.add(page);
        notifyDataSetChanged();
    }

    public void setPages(final List<SmsPageItem> pages) {
        // setPages copies the given list and addPages appends to it; unlike addPage, neither
        // notifies, so the pager sees the change only after a later notifyDataSetChanged.
        this.pages = new ArrayList<>(pages);
    }

    public void addPages(final List<SmsPageItem> pages) {
        this.pages.addAll(pages);
    }

    public List<SmsPageItem> getPages() {
        // Returns the live list, so callers' changes affect the pages directly.
        return pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes the pager treat every page as gone on each notifyDataSetChanged, so
        // all fragments are rebuilt through getItem, which also rewires their listeners.
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        // A null page item, or a type not handled by the switch, produces no fragment.
        SmsPageItem item = pages.get(position);
        if (item != null) {
            Fragment fragment;

            switch (item.getType()) {
                case EMOJI:
                    fragment = (SmsEmojiFragment) Fragment.instantiate(getContext(), SmsEmojiFragment.class.getName());
                    ((SmsEmojiFragment) fragment).setInputListener(this);
                    return fragment;

                case RECENT:
                    fragment = Fragment.instantiate(getContext(), RecentStickersFragment.class.getName());
                    ((RecentStickersFragment) fragment).setStickerListener(new RecentStickersFragment.StickerSelectionListener() {
                        @Override
                        public void onStickerSelected(final String byteCode) {
                            if (listener != null) {
                                listener.onStickerSelected(byteCode);
                            }
                        }
                    });
                    return fragment;

                case GIF:
                    fragment = Fragment.instantiate(getContext(), GifsFragment.class.getName());
                    gifFragment = new WeakReference<>((GifsFragment) fragment);
                    ((GifsFragment) fragment).setSelectionListener(new GifsFragment.GifSelectionListener() {
                        @Override
                        public void onGifSelected(final GiphyResult gifGiphyResult) {
                            if (listener != null) {
                                listener.onGifSelected(gifGiphyResult);
                            }
                        }
                    });
                    return fragment;

                case BUCKET:
                    StickerBucket bucket = ((BucketPageItem) item).getBucket();
                    // The boxed id is unboxed to long and then cast to int, which keeps only its
                    // low 32 bits.
                    fragment  = StickerBucketFragment.newInstance((int) (long) bucket.getId(), bucket);
                    ((StickerBucketFragment) fragment).setBucketListener(new StickerBucketFragment.BucketStickerListener() {
                        @Override
                        public void onStickerSelected(final String byteCode) {
                            if (listener != null) {
                                listener.onStickerSelected(byteCode);
                            }
                        }
                    });
                    return fragment;
            }
        }
        return null;
    }

    @Override
    public void onTextInserted(final SpannableStringBuilder messageBuilder) {
        if (listener != null) {
            listener.onTextInserted(messageBuilder);
        }
    }

    public void pauseGifs() {
        // get() can return null once the fragment has been collected, so it is checked on every
        // call.
        if (gifFragment != null && gifFragment.get() != null) {
            gifFragment.get().pause();
        }
    }

    public void resumeGifs() {
        if (gifFragment != null && gifFragment.get() != null) {
            gifFragment.get().resume();
        }
    }

    public interface SmsActionListener {
        void onTextInserted(final SpannableStringBuilder messageBuilder);

        void onStickerSelected(final String byteCode);

        void onGifSelected(final GiphyResult gifGiphyResult);

    }
}
