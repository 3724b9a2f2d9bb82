/*
 * Pulls the byte length of an embedded MP4 out of motion-photo XMP text using regular expressions.
 * Nothing is returned unless a MotionPhoto or MicroVideo flag equal to "1" appears somewhere in
 * the text. The Container:Item or GContainer:Item tags are scanned first for one whose Mime is
 * video/mp4 and that carries a Length; only if none qualifies is a MicroVideoOffset value used.
 * All patterns ignore case and accept either namespace prefix, and 0 means no length was found.
 */
package com.norrito.gallery.viewer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class MotionPhotoXmpParser {

    private static final Pattern ITEM_TAG = Pattern.compile("<(?:Container|GContainer):Item\\b[^>]*>",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern MIME = Pattern.compile(
            "(?:Item|GContainerItem):Mime=\\\"([^\\\"]+)\\\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern LENGTH = Pattern.compile(
            "(?:Item|GContainerItem):Length=\\\"(\\d+)\\\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern MICRO_OFFSET = Pattern.compile(
            "(?:Camera|GCamera):MicroVideoOffset=\\\"(\\d+)\\\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern MOTION_FLAG = Pattern.compile(
            "(?:Camera|GCamera):(?:MotionPhoto|MicroVideo)=\\\"1\\\"", Pattern.CASE_INSENSITIVE);

    public static long candidateVideoLength(String xmp) {
        if (xmp == null || xmp.isEmpty() || !MOTION_FLAG.matcher(xmp).find()) return 0;
        Matcher items = ITEM_TAG.matcher(xmp);
        // Mime and Length are matched only within the text of one tag, so both attributes must sit
        // on the same item; the first qualifying item decides the result.
        while (items.find()) {
            String item = items.group();
            Matcher mime = MIME.matcher(item);
            Matcher length = LENGTH.matcher(item);
            if (mime.find() && "video/mp4".equalsIgnoreCase(mime.group(1))
                    && length.find()) {
                try {
                    // A digit run too large for a long throws and yields 0 at once, without trying
                    // later items or the offset fallback.
                    return Long.parseLong(length.group(1));
                } catch (NumberFormatException ignored) {
                    return 0;
                }
            }
        }
        // The offset value is returned as a byte count from the end of the file, the same meaning
        // as an item length; MicroVideoOffset="2048" gives 2048.
        Matcher offset = MICRO_OFFSET.matcher(xmp);
        if (offset.find()) {
            try {
                return Long.parseLong(offset.group(1));
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
        return 0;
    }
}
