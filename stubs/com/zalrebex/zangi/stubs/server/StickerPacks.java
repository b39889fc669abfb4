// Stands in for the sticker store's server side: the loopback server's own sticker packs, each a few plain pictures drawn here (one filled circle each, in a colour of its own).
package com.zalrebex.zangi.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

/** The packs the store offers: a free one, and one sold (its pictures are handed to no one, as nothing was paid). */
final class StickerPacks {

    static final class Pack {
        final int id;
        final String title;
        /** The price as the store shows it; null for a free pack. */
        final String price;
        final int[] colours;

        Pack(int id, String title, String price, int... colours) {
            this.id = id;
            this.title = title;
            this.price = price;
            this.colours = colours;
        }
    }

    static final List<Pack> ALL = Arrays.asList(
            new Pack(1001, "Dots", null, 0xE53935, 0x1E88E5, 0x43A047, 0xFDD835),
            new Pack(2001, "Gems", "0.99 USD", 0x8E24AA, 0x00ACC1, 0xFB8C00));

    static Pack byId(String id) {
        for (Pack p : ALL) {
            if (String.valueOf(p.id).equals(id)) {
                return p;
            }
        }
        return null;
    }

    /** The packs as the store lists them: id, title, price (none when free) and the URLs of its pictures. */
    static JsonArray list(String baseUrl) {
        JsonArray packs = new JsonArray();
        for (Pack pack : ALL) {
            JsonObject o = new JsonObject();
            o.addProperty("id", pack.id);
            o.addProperty("title", pack.title);
            o.addProperty("price", pack.price);
            JsonArray stickers = new JsonArray();
            for (int i = 1; i <= pack.colours.length; i++) {
                stickers.add(baseUrl + "stickers/" + pack.id + "/" + i + ".png");
            }
            o.add("stickers", stickers);
            packs.add(o);
        }
        return packs;
    }

    /** Sticker number (from 1) of the pack as a PNG: a filled circle of its colour on a clear ground; null when there is none. */
    static byte[] png(Pack pack, int number) {
        if (number < 1 || number > pack.colours.length) {
            return null;
        }
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(pack.colours[number - 1]));
        g.fillOval(8, 8, 112, 112);
        g.dispose();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
