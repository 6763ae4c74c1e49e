package com.lorvivel.devicedata;

/**
 * Builds log text by appending.
 */
public class TextBuilder {

    private final StringBuilder builder;

    private TextBuilder(String text) {
        builder = new StringBuilder(String.valueOf(text));
    }

    public static TextBuilder start(String text) {
        return new TextBuilder(text);
    }

    public TextBuilder append(String text) {
        builder.append(text);
        return this;
    }

    public static String concat(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            sb.append(part);
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
