/*
 * Test helper: a small stand-in for the Google Wallet classes that draw card art, in the shapes
 * that ComposeLayoutFinder looks for. render records what it was asked to draw.
 */
package io.github.fenvoza.zetacard.wallet;

import android.graphics.Bitmap;

public final class StandInWallet {
    public static Object drawn;

    public abstract static class Image {
    }

    public static final class BitmapImage extends Image {
        final Bitmap bitmap;

        BitmapImage(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    public static final class UrlImage extends Image {
        final String url;
        final int width;

        public UrlImage(String url, int width) {
            this.url = url;
            this.width = width;
        }
    }

    public static final class CardState {
        final Image art;
        final String name;
        final boolean selected, expired, virtual;

        CardState(Image art, String name, boolean selected, boolean expired, boolean virtual) {
            this.art = art;
            this.name = name;
            this.selected = selected;
            this.expired = expired;
            this.virtual = virtual;
        }
    }

    public static final class Card {
        final CardState state;
        final Object key;

        Card(CardState state, Object key) {
            this.state = state;
            this.key = key;
        }
    }

    public static void render(Image image, String description, int width, int height, float radius, int color) {
        drawn = image;
    }
}
