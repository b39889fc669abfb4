// Stands in for the Giphy service: the loopback server's own small set of GIFs (drawn here), searchable by words.
package com.zalrebex.zangi.stubs.server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.imageio.ImageIO;

/** The GIFs the server offers, each with a title and tags that searches match. */
final class GifLibrary {

    static final class Gif {
        final String id;
        final String title;
        final List<String> tags;
        final int width;
        final int height;
        final Color background;
        final Color figure;

        Gif(String id, String title, int width, int height, int background, int figure, String... tags) {
            this.id = id;
            this.title = title;
            this.width = width;
            this.height = height;
            this.background = new Color(background);
            this.figure = new Color(figure);
            this.tags = Arrays.asList(tags);
        }

        boolean matches(List<String> words) {
            for (String w : words) {
                boolean found = false;
                for (String t : tags) {
                    if (t.startsWith(w)) {
                        found = true;
                        break;
                    }
                }
                for (String t : title.toLowerCase(Locale.ROOT).split(" ")) {
                    if (t.startsWith(w)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        }
    }

    static final List<Gif> ALL = Arrays.asList(
            new Gif("hello-wave", "Hello wave", 200, 150, 0x2196F3, 0xFFEB3B, "hello", "hi", "wave", "greeting"),
            new Gif("happy-dance", "Happy dance", 200, 200, 0x4CAF50, 0xFFFFFF, "happy", "dance", "joy", "party"),
            new Gif("sad-rain", "Sad rain", 160, 200, 0x607D8B, 0x90CAF9, "sad", "rain", "cry"),
            new Gif("cat-jump", "Cat jump", 240, 180, 0xFF9800, 0x3E2723, "cat", "jump", "animal", "funny"),
            new Gif("dog-run", "Dog run", 240, 160, 0x795548, 0xFFF8E1, "dog", "run", "animal"),
            new Gif("love-heart", "Love heart", 180, 180, 0xE91E63, 0xFFFFFF, "love", "heart", "kiss"),
            new Gif("party-popper", "Party popper", 200, 160, 0x9C27B0, 0xFFC107, "party", "celebrate", "congrats"),
            new Gif("thanks-bow", "Thanks bow", 200, 150, 0x009688, 0xFFFFFF, "thanks", "thank", "bow"),
            new Gif("wow-face", "Wow face", 180, 200, 0xFFC107, 0x212121, "wow", "surprise", "omg"),
            new Gif("yes-nod", "Yes nod", 200, 150, 0x8BC34A, 0x1B5E20, "yes", "ok", "agree"),
            new Gif("no-shake", "No shake", 200, 150, 0xF44336, 0xFFFFFF, "no", "nope", "disagree"),
            new Gif("funny-laugh", "Funny laugh", 220, 160, 0xFFEB3B, 0xD84315, "funny", "laugh", "lol"));

    private final Map<String, byte[]> gifs = new ConcurrentHashMap<>();
    private final Map<String, byte[]> thumbs = new ConcurrentHashMap<>();

    static Gif byId(String id) {
        for (Gif g : ALL) {
            if (g.id.equals(id)) {
                return g;
            }
        }
        return null;
    }

    /** GIFs whose title or tags start with every word of the query; all of them for a blank query. */
    static List<Gif> search(String query) {
        List<String> words = new ArrayList<>();
        for (String w : (query == null ? "" : query).toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!w.isEmpty()) {
                words.add(w);
            }
        }
        List<Gif> found = new ArrayList<>();
        for (Gif g : ALL) {
            if (g.matches(words)) {
                found.add(g);
            }
        }
        return found;
    }

    /**
     * Unlike Giphy, which serves animated GIFs, this returns a single still frame drawn from two
     * colours. It is encoded on the first request and the same cached bytes are returned
     * afterwards.
     */
    byte[] gifBytes(Gif gif) {
        return gifs.computeIfAbsent(gif.id, id -> encode(draw(gif, gif.width, gif.height), "gif"));
    }

    /** A thumbnail at half size, as JPEG. */
    byte[] thumbBytes(Gif gif) {
        return thumbs.computeIfAbsent(gif.id, id -> encode(draw(gif, gif.width / 2, gif.height / 2), "jpg"));
    }

    /** A plain picture: the background colour with a filled circle in the middle. */
    private static BufferedImage draw(Gif gif, int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(gif.background);
        g.fillRect(0, 0, w, h);
        g.setColor(gif.figure);
        int d = Math.min(w, h) / 2;
        g.fillOval((w - d) / 2, (h - d) / 2, d, d);
        g.dispose();
        return image;
    }

    private static byte[] encode(BufferedImage image, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(image, format, out)) {
                throw new IllegalStateException("No " + format + " writer");
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
