/*
 * Turns message text with BBCode tags into styled Android text, and supplies the regex rules that
 * rewrite *bold* and _italic_ marks as tags. toSpanned scans the text with one tag pattern and
 * keeps a stack of open tags. A closing tag that matches the top of the stack styles the text
 * between them, and any other closing tag is copied as typed. Tags still open at the end are put
 * back at the offsets where they were found.
 */
package com.belrazo.binder.ui.bbcode;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The rich text of messages: BBCode tags [b], [i], [u], [color=#rrggbb] and [url] / [url=...].
 * A message typed with *bold* or _italic_ marks is sent as BBCode.
 */
public class BBCode {
    /**
     * Group 1 is the slash of a closing tag (empty for an opening one), group 2 the name, group 3
     * an optional value; "[color=#ff0000]" gives "", "color", "#ff0000".
     */
    private static final Pattern TAG = Pattern.compile("\\[(/?)(b|i|u|color|url)(?:=([^\\]]*))?\\]",
            Pattern.CASE_INSENSITIVE);

    /**
     * A LinkedHashMap keeps insertion order, so iteration sees the bold rule before the italic
     * rule.
     */
    private static final Map<String, String> REPLACEMENTS = new LinkedHashMap<>();

    static {
        // "*a b*" becomes "[b]a b[/b]"; the content may hold no star and no line break.
        REPLACEMENTS.put("\\*([^*\\n]+)\\*", "[b]$1[/b]");
        // Underscores count only after the start or whitespace and before whitespace or the end,
        // so snake_case words stay as they are; "x _hi_ y" becomes "x [i]hi[/i] y", with $1
        // restoring the leading space.
        REPLACEMENTS.put("(^|\\s)_([^_\\n]+)_(?=\\s|$)", "$1[i]$2[/i]");
    }

    /**
     * Each key is a regular expression; its value replaces each match.
     */
    public static Map<String, String> getReplacements() {
        // Returns the shared map itself, so a caller's change affects every later caller.
        return REPLACEMENTS;
    }

    /**
     * The text with its tags turned into styles. Tags that are not closed stay as typed.
     */
    public static CharSequence toSpanned(CharSequence text) {
        if (text == null) {
            return null;
        }
        SpannableStringBuilder out = new SpannableStringBuilder();
        // Each entry holds the tag name, its value (null without "="), its start offset in out,
        // and the raw tag text.
        Deque<Object[]> open = new ArrayDeque<>();
        Matcher m = TAG.matcher(text);
        int last = 0;
        while (m.find()) {
            // Copies the plain text between the previous tag and this one.
            out.append(text, last, m.start());
            last = m.end();
            String name = m.group(2).toLowerCase();
            // A closing tag pairs only with the innermost open tag, so in "[b][i]x[/b]" the [/b]
            // is kept as text.
            if (m.group(1).isEmpty()) {
                // The start is an offset in the output, not the input, because tags already
                // removed shift every position.
                open.push(new Object[]{name, m.group(3), out.length(), m.group()});
            } else if (!open.isEmpty() && name.equals(open.peek()[0])) {
                Object[] tag = open.pop();
                int start = (Integer) tag[2];
                // The content is passed so that a [url] without a value links to its own text.
                Object span = span(name, (String) tag[1], out.subSequence(start, out.length()).toString());
                if (span != null) {
                    // When no span is made (an unparseable colour), the text stays plain and both
                    // tags are still dropped.
                    out.setSpan(span, start, out.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            } else {
                out.append(m.group());
            }
        }
        // Appends whatever follows the last tag.
        out.append(text, last, text.length());
        // Innermost tags come off first, and outer ones sit at the same or earlier offsets, so
        // "[b]hi" ends as "hi" with "[b]" inserted back at 0.
        while (!open.isEmpty()) {
            Object[] tag = open.pop();
            out.insert((Integer) tag[2], (String) tag[3]);
        }
        return out;
    }

    private static Object span(String name, String value, String content) {
        switch (name) {
            case "b":
                return new StyleSpan(Typeface.BOLD);
            case "i":
                return new StyleSpan(Typeface.ITALIC);
            case "u":
                return new UnderlineSpan();
            case "color":
                try {
                    // Color.parseColor throws on a value it can't read, and the caller then leaves
                    // the text unstyled.
                    return new ForegroundColorSpan(Color.parseColor(value));
                } catch (RuntimeException e) {
                    return null;
                }
            default:
                // [url=x] links to x, and a bare [url]x[/url] links to x as well.
                return new BBCodeSpan(value != null ? value : content);
        }
    }
}
