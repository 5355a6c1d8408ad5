/*
 * Holds text as one character array with styled runs over it, each giving a start, length, font,
 * two colors and an optional image, and breaks those runs into lines no wider than a given width.
 * Runs come from one string or from a Vector of StyledText pieces, which the static helpers build:
 * parseStyles turns '*' and '_' marked spans into bold and italic, and splitImageTokens turns
 * tokens found by Smiles into image runs. wrapLines fills lines, which stays null until it runs,
 * and the height, baseline and width helpers measure those lines for drawing.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

final class TextLayout {
    public char[] text;
    public TextRun[] segments;
    /**
     * Wrapped result, one run array per line, set by wrapLines and null before its first call.
     */
    public TextRun[][] lines;
    /**
     * Zero or less keeps every line; a positive value, read by wrapLines, drops lines beyond it.
     */
    public int maxLines;

    public TextLayout(String source, Font font, int color) {
        this(source, font, color, color, (Image) null);
    }

    public TextLayout(String source, Font font, int color, int selectedColor) {
        this(source, font, color, selectedColor, (Image) null);
    }

    private TextLayout(String source, Font font, int color, int selectedColor, Image image) {
        this.text = source.toCharArray();
        this.segments = new TextRun[1];
        this.segments[0] = new TextRun(0, source.length(), font, color, selectedColor, image);
    }

    /**
     * Two passes: the first sums piece lengths to size the array, the second copies each piece in
     * and records its offset, e.g. "ab" and "cde" give text "abcde" with runs at 0 length 2 and 2
     * length 3.
     */
    public TextLayout(Vector runs) {
        int totalLength = 0;
        for (int k = runs.size() - 1; k >= 0; k--) {
            StyledText styledText = (StyledText) runs.elementAt(k);
            totalLength += styledText.text.length();
        }

        this.text = new char[totalLength];
        this.segments = new TextRun[runs.size()];

        int offset = 0;
        for (int index = 0; index < runs.size(); index++) {
            StyledText styledText = (StyledText) runs.elementAt(index);
            this.segments[index] = new TextRun(offset, styledText.text.length(), styledText.font, styledText.color, styledText.selectedColor, styledText.image);
            styledText.text.getChars(0, styledText.text.length(), this.text, offset);
            offset += styledText.text.length();
        }
    }

    public final String toString() {
        return new String(this.text, 0, this.text.length);
    }

    // Breaks the segments into lines no wider than maxWidth, splitting words by character when needed.
    public final void wrapLines(int maxWidth, boolean breakOnSpace) {
        Vector wrapped = new Vector();
        Vector currentLine = new Vector();
        int lineCount = 0;

        for (int segIndex = 0; segIndex < this.segments.length; segIndex++) {
            TextRun segment = this.segments[segIndex];
            Font font = segment.font;
            int color = segment.color;
            int selectedColor = segment.selectedColor;
            // charOffset marks where the pending run starts in text; it moves past each character
            // that ends a run.
            int charOffset = segment.start;

            for (int i = 0; i < segment.length; i++) {
                char runChar = this.text[segment.start + i];

                // A run ends at a newline, at a space when breakOnSpace is set, at the segment's
                // last character, or at once for an image segment, which is placed whole.
                if ((runChar == '\n' || (runChar == ' ' && breakOnSpace) || segment.hasImage() || i == segment.length - 1)) {
                    int runEnd;
                    int runWidth;

                    if (!segment.hasImage()) {
                        // runEnd is a length, not an end index: it counts from charOffset through
                        // i, leaving out a newline but keeping a space, so "hi " gives 3 and
                        // "hi\n" gives 2.
                        runEnd = i + (runChar == '\n' ? 0 : 1) - (charOffset - segment.start);
                        runWidth = font.charsWidth(this.text, charOffset, runEnd);
                    } else {
                        runEnd = segment.length;
                        runWidth = segment.image.getWidth();
                    }

                    // A run is placed by its width added to the runs already on the current line;
                    // lineCount counts those runs and is reset whenever a line is closed.
                    int newTotalWidth = sumWidth(currentLine) + runWidth;

                    if (newTotalWidth > maxWidth) {
                        // A run narrower than maxWidth moves whole to a new line when the current
                        // line already holds a run. An image always moves whole, even when wider
                        // than maxWidth. Every other overflowing run is cut by characters.
                        if (runWidth < maxWidth && lineCount > 0 || segment.hasImage()) {
                            // With maxWidth 50, "hi " at 30 pixels followed by "you" at 30 reaches
                            // 60, so "hi " closes its line and "you" opens the next.
                            if (currentLine.size() != 0) {
                                wrapped.addElement(currentLine);
                                currentLine = new Vector();
                                lineCount = 0;
                            }

                            currentLine.addElement(new TextRun(charOffset, runEnd, font, color, selectedColor, segment.image));
                            lineCount++;

                        } else {
                            // Cutting fills the space left on the current line first, then whole
                            // lines. With 10-pixel characters, maxWidth 30 and an empty line,
                            // "abcdef" measures 60: widths 10, 20 and 30 fit, the fourth reaches
                            // 40, so "abc" closes a line, charLimit becomes 3, and "def" stays on
                            // the next line.
                            int availableWidth = maxWidth - (newTotalWidth - runWidth);
                            int charLimit = 0;

                            for (int chIdx = 0; chIdx < runEnd; chIdx++) {
                                if (font.charsWidth(this.text, charOffset, chIdx - charLimit + 1) > availableWidth) {
                                    currentLine.addElement(new TextRun(charOffset, chIdx - charLimit, font, color, selectedColor, null));
                                    wrapped.addElement(currentLine);
                                    currentLine = new Vector();
                                    lineCount = 0;
                                    charOffset += (chIdx - charLimit);
                                    charLimit = chIdx;
                                    availableWidth = maxWidth;
                                }
                            }

                            // Characters left after the last cut stay on the open line, so later
                            // runs can follow them.
                            if (charLimit < runEnd) {
                                currentLine.addElement(new TextRun(charOffset, runEnd - charLimit, font, color, selectedColor, null));
                                lineCount++;
                            }
                        }
                    } else {
                        currentLine.addElement(new TextRun(charOffset, runEnd, font, color, selectedColor, segment.image));
                        lineCount++;
                    }

                    // A newline closes the line after its run, which excludes the newline; a
                    // newline on its own still adds a zero-length run, so a blank line keeps the
                    // font's height.
                    if (runChar == '\n') {
                        wrapped.addElement(currentLine);
                        currentLine = new Vector();
                        lineCount = 0;
                    }

                    charOffset = segment.start + i + 1;

                    // An image run already covers the segment's whole length, so its remaining
                    // characters are skipped.
                    if (segment.hasImage()) {
                        break;
                    }
                }
            }
        }

        if (currentLine.size() != 0) {
            wrapped.addElement(currentLine);
        }

        int lineLimit = wrapped.size();

        // Lines past maxLines are dropped, e.g. 5 wrapped lines with maxLines 3 keep the first 3.
        if (this.maxLines > 0) {
            lineLimit = Math.min(lineLimit, this.maxLines);
        }

        this.lines = new TextRun[lineLimit][];

        for (int lineIndex = this.lines.length - 1; lineIndex >= 0; lineIndex--) {
            // Neighbouring runs of one style on a line are joined so each line draws with fewer
            // runs.
            Vector merged = mergeSegments((Vector) wrapped.elementAt(lineIndex));
            this.lines[lineIndex] = new TextRun[merged.size()];

            for (int k = this.lines[lineIndex].length - 1; k >= 0; k--) {
                this.lines[lineIndex][k] = (TextRun) merged.elementAt(k);
            }
        }
    }

    /**
     * A line's baseline is the largest among its runs: an image run counts half its height, a text
     * run its font's baseline position, and an empty array gives 0.
     */
    public static int getMaxBaseline(TextRun[] runs) {
        int maxBaseline = 0;

        for (int k = runs.length - 1; k >= 0; k--) {
            TextRun run = runs[k];
            maxBaseline = Math.max(maxBaseline, run.hasImage() ? run.image.getHeight() / 2 : run.font.getBaselinePosition());
        }

        return maxBaseline;
    }

    public static int getMaxHeight(TextRun[] runs) {
        int maxHeight = 0;

        for (int k = runs.length - 1; k >= 0; k--) {
            TextRun run = runs[k];
            maxHeight = Math.max(maxHeight, run.hasImage() ? run.image.getHeight() : run.font.getHeight());
        }

        return maxHeight;
    }

    public final int getTotalHeight() {
        int height = 0;

        for (int index = this.lines.length - 1; index >= 0; index--) {
            height += getMaxHeight(this.lines[index]);
        }

        return height;
    }

    public final int getSegmentWidth(TextRun segment) {
        if (segment.hasImage()) {
            return segment.image.getWidth();
        }

        return segment.font.charsWidth(this.text, segment.start, segment.length);
    }

    /**
     * Sums image widths and the font widths of the runs' characters; sumWidth does the same over a
     * Vector while lines are being built.
     */
    public final int getLineWidth(TextRun[] runs) {
        int totalWidth = 0;

        for (int k = runs.length - 1; k >= 0; k--) {
            TextRun run = runs[k];
            totalWidth += run.hasImage() ? run.image.getWidth() : run.font.charsWidth(this.text, run.start, run.length);
        }

        return totalWidth;
    }

    private int sumWidth(Vector runs) {
        int totalWidth = 0;

        for (int index = runs.size() - 1; index >= 0; index--) {
            TextRun run = (TextRun) runs.elementAt(index);
            totalWidth += run.hasImage() ? run.image.getWidth() : run.font.charsWidth(this.text, run.start, run.length);
        }

        return totalWidth;
    }

    /**
     * Joins neighbours with equal font, color and selected color by growing the earlier run's
     * length in place, so the input runs are modified. Image runs are never joined in either direction.
     */
    private static Vector mergeSegments(Vector segments) {
        Vector merged = new Vector();
        int count = segments.size();
        TextRun prev = null;

        for (int index = 0; index < count; index++) {
            TextRun current = (TextRun) segments.elementAt(index);

            if (prev != null && current.font.equals(prev.font) && current.color == prev.color && current.selectedColor == prev.selectedColor && !current.hasImage()) {
                prev.length += current.length;
            } else {
                if (prev != null) {
                    merged.addElement(prev);
                }

                prev = null;

                if (current.hasImage()) {
                    merged.addElement(current);
                } else {
                    prev = current;
                }
            }
        }

        if (prev != null) {
            merged.addElement(prev);
        }

        return merged;
    }

    /**
     * StyledText counterpart of mergeSegments: equal neighbours are joined by appending text to
     * the earlier piece, which alters that input object, while image pieces stay separate. For
     * example, plain "hello " and "world" in one style become "hello world".
     */
    private static Vector mergeRuns(Vector runs) {
        Vector merged = new Vector();
        int count = runs.size();
        StyledText prev = null;

        for (int index = 0; index < count; index++) {
            StyledText current = (StyledText) runs.elementAt(index);

            if (prev != null && current.font.equals(prev.font) && current.color == prev.color && current.selectedColor == prev.selectedColor && !current.hasImage()) {
                prev.text += current.text;
            } else {
                if (prev != null) {
                    merged.addElement(prev);
                }

                prev = null;

                if (current.hasImage()) {
                    merged.addElement(current);
                } else {
                    prev = current;
                }
            }

            if (index == count - 1 && prev != null) {
                merged.addElement(prev);
            }
        }

        return merged;
    }

    /**
     * Cuts the text after each space or newline, and at its end, into pieces that keep their
     * trailing delimiter, then asks Smiles.findSmile about each piece. On a match the piece splits
     * into plain text before, an image run carrying the matched text, and plain text after;
     * mergeRuns then rejoins the plain pieces.
     */
    public static Vector splitImageTokens(StyledText text) {
        Vector runs = new Vector();
        int length = text.text.length();
        int startIdx = 0;
        boolean needSplit = false;

        for (int i = 0; i < length; i++) {
            switch (text.text.charAt(i)) {
                case '\n':
                case ' ':
                    needSplit = true;
                    break;
            }

            if (i == length - 1) {
                needSplit = true;
            }

            if (needSplit) {
                String segment = text.text.substring(startIdx, i + 1);
                Object[] lookup = Smiles.findSmile(segment);

                // The lookup gives the match offset in the piece, the icon index and the matched
                // text; only one match per piece is used. E.g. if "ab" matches at offset 0 of "ab
                // ", the result is an image run "ab" then plain " ".
                if (lookup != null) {
                    int offset = ((Integer) lookup[0]).intValue();
                    int smileIndex = ((Integer) lookup[1]).intValue();
                    String smileText = (String) lookup[2];
                    Image smileImage = Smiles.getIcon(smileIndex);

                    String beforeSmile = segment.substring(0, offset);
                    if (beforeSmile.length() > 0) {
                        runs.addElement(new StyledText(beforeSmile, text.font, text.color, text.selectedColor));
                    }

                    runs.addElement(new StyledText(smileText, text.font, text.color, text.selectedColor, smileImage));

                    String afterSmile = segment.substring(offset + smileText.length());
                    if (afterSmile.length() > 0) {
                        runs.addElement(new StyledText(afterSmile, text.font, text.color, text.selectedColor));
                    }
                } else {
                    runs.addElement(new StyledText(segment, text.font, text.color, text.selectedColor));
                }

                needSplit = false;
                startIdx = i + 1;
            }
        }

        return mergeRuns(runs);
    }

    /**
     * Applies two marker passes: the marker the text opens with ('_', or otherwise '*') goes
     * first, then the other one runs over each resulting piece, so a span can end up bold, italic
     * or both. Empty text gives an empty Vector.
     */
    public static Vector parseStyles(StyledText text) {
        Vector runs = new Vector();

        if (text.text.length() == 0) {
            return runs;
        }

        // Tabs become four spaces here, which also changes the text of the passed object.
        if (text.text.indexOf(9) != -1) {
            text.text = AppUtils.replaceAll(text.text, "\t", "    ");
        }

        char firstChar = text.text.charAt(0);
        char primaryMarker = firstChar == '*'
                ? '*'
                : (firstChar == '_' ? '_' : '*');

        Vector primaryRuns = applyStyleRuns(text, primaryMarker);
        Vector merged = new Vector();

        if (primaryRuns.size() == 0) {
            return runs;
        }

        merged.addElement(primaryRuns.elementAt(0));
        int lastStyle = ((StyledText) primaryRuns.elementAt(0)).font.getStyle();

        for (int i = 1; i < primaryRuns.size(); i++) {
            StyledText segment = (StyledText) primaryRuns.elementAt(i);

            // Neighbouring pieces of equal font style are joined, comparing style only, so the
            // second pass scans longer stretches of text.
            if (segment.font.getStyle() == lastStyle) {
                StyledText last = (StyledText) merged.elementAt(merged.size() - 1);
                last.text += segment.text;
                merged.setElementAt(last, merged.size() - 1);
            } else {
                merged.addElement(segment);
                lastStyle = segment.font.getStyle();
            }
        }

        char secondaryMarker = primaryMarker == '*'
                ? '_'
                : (primaryMarker == '_' ? '*' : '*');

        for (int i = 0; i < merged.size(); i++) {
            StyledText part = (StyledText) merged.elementAt(i);
            Vector secondaryRuns = applyStyleRuns(part, secondaryMarker);

            for (int j = 0; j < secondaryRuns.size(); j++) {
                runs.addElement(secondaryRuns.elementAt(j));
            }
        }

        return runs;
    }

    // Splits the text on marker pairs ('*' bold, '_' italic) and applies the style to the enclosed text.
    private static Vector applyStyleRuns(StyledText text, char markerChar) {
        Vector runs = new Vector();
        Font styledFont = text.font;

        if (markerChar == '*') {
            styledFont = Font.getFont(text.font.getFace(),
                    text.font.getStyle() | Font.STYLE_BOLD,
                    text.font.getSize());
        } else if (markerChar == '_') {
            styledFont = Font.getFont(text.font.getFace(),
                    text.font.getStyle() | Font.STYLE_ITALIC,
                    text.font.getSize());
        }

        // If the font already has the style, the text comes back as one unchanged piece, so
        // markers inside it stay visible.
        if (styledFont.getStyle() == text.font.getStyle()) {
            runs.addElement(text);
            return runs;
        }

        int startPos = 0;
        int styleStart = 0;
        int styleEnd = 0;
        int length = text.text.length();

        while (startPos != -1) {
            startPos = text.text.indexOf(markerChar, styleEnd);

            if (startPos != -1) {
                if (startPos > styleEnd) {
                    runs.addElement(new StyledText(text.text.substring(styleEnd, startPos),
                            text.font, text.color, text.selectedColor));
                }

                // A marker opens a span only at the start or after a space or newline; otherwise
                // it is emitted as a single plain character, as in "a*b".
                if (startPos == 0 || (startPos > 0 && (text.text.charAt(startPos - 1) == ' ' || text.text.charAt(startPos - 1) == '\n'))) {
                    styleStart = startPos;
                    styleEnd = styleStart + 1;

                    while (styleEnd != -1) {
                        styleEnd = text.text.indexOf(markerChar, styleEnd);

                        if (styleEnd != -1) {
                            // A candidate preceded by a space or newline cannot close: everything
                            // from the opener up to it is emitted plain and it becomes the new
                            // opener, so "*a *b*" gives plain "*a " and bold "b".
                            if (styleEnd > 0 && (text.text.charAt(styleEnd - 1) == ' ' || text.text.charAt(styleEnd - 1) == '\n')) {
                                runs.addElement(new StyledText(text.text.substring(styleStart, styleEnd),
                                        text.font, text.color, text.selectedColor));
                                styleStart = styleEnd;
                                styleEnd++;
                            } else if (styleEnd == length - 1 || (styleEnd < length - 1 && (
                                       text.text.charAt(styleEnd + 1) == ' '
                                    || text.text.charAt(styleEnd + 1) == '?'
                                    || text.text.charAt(styleEnd + 1) == '!'
                                    || text.text.charAt(styleEnd + 1) == '.'
                                    || text.text.charAt(styleEnd + 1) == ','
                                    || text.text.charAt(styleEnd + 1) == ';'
                                    || text.text.charAt(styleEnd + 1) == ':'
                                    || text.text.charAt(styleEnd + 1) == '\n'))) {
                                // This marker closes the span because it is last or is followed by
                                // a space, newline or one of ? ! . , ; :. E.g. "a *b* c" emits
                                // plain "a ", bold "b" and, once no marker remains, plain " c".
                                String styledText = text.text.substring(styleStart + 1, styleEnd);

                                // If the span is empty or holds only spaces and '*', or only
                                // spaces and '_', both markers are kept in the styled piece, so
                                // "**" stays "**".
                                if ((styledText.replace('*', ' ')).trim().length() != 0
                                    && (styledText.replace('_', ' ')).trim().length() != 0) {
                                    runs.addElement(new StyledText(text.text.substring(styleStart + 1, styleEnd),
                                            styledFont, text.color, text.selectedColor));
                                } else {
                                    runs.addElement(new StyledText(text.text.substring(styleStart, styleEnd + 1),
                                            styledFont, text.color, text.selectedColor));
                                }

                                styleStart = styleEnd;
                                styleEnd = -1;
                            } else {
                                // A marker followed by another character, as in "*a*b", is not a
                                // closer, and the search goes on.
                                styleEnd++;
                            }
                        } else {
                            // The text from the opener on is emitted plain, marker included;
                            // styleStart of -1 then passes to startPos and ends the outer loop
                            // too.
                            if (styleStart < length) {
                                runs.addElement(new StyledText(text.text.substring(styleStart),
                                        text.font, text.color, text.selectedColor));
                            }

                            // No closing marker: the rest has been emitted, stop scanning.
                            styleStart = -1;
                        }
                    }

                    startPos = styleStart;
                } else if (startPos < length) {
                    runs.addElement(new StyledText(text.text.substring(startPos, startPos + 1),
                            text.font, text.color, text.selectedColor));
                }

                styleEnd = startPos + 1;
            } else if (styleEnd < length) {
                runs.addElement(new StyledText(text.text.substring(styleEnd),
                        text.font, text.color, text.selectedColor));
            }
        }

        return runs;
    }
}
