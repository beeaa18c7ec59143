package unnamed;

import com.zalvano.core.TextMetrics;
import javax.microedition.lcdui.Image;

// Chat message formatter (emoticons + word wrap)
public final class ChatTextFormatter {
    // glyph widths per emoticon
    public static byte[] glyphWidths;
    // emoticon sprite sheet image
    public static Image emoticonSheet;
    // max glyph width
    public static byte maxWidth;
    // glyph x offsets in sheet
    public static int[] offsets;
    // emoticon sheet height
    public static byte lineHeight;

    // number of emoticons
    private static byte emoticonCount;

    // emoticon strings
    public static final String[] EMOTICONS = {":)", ":(", ";)", ":D", ":X",
            ":\">", ":P", ":-*", "=((", ":-O", "X(", ":>", ":-S", "#:-S", ">:)",
            ":((", ":))", ":|", "/:)", "=;", ":-H", "I-)", "8-)", ":-&", ":-$",
            "(:|", "=P~", "#-O", "@-)", ":-M", ":-Q", ":O3", ":@)", "~:>",
            "@};", "(~~)", "~O)", ":-L", ">-)", "(*)"};

    // root node of emoticon trie
    private static EmoticonTrieNode root;

    static {
        // emoticon count
        emoticonCount = (byte) EMOTICONS.length;
        // emoticon root node
        root = new EmoticonTrieNode();
    }

    // format and wrap text into line batches
    public static void layoutText(String text, int maxLineWidth,
                                  ObjectList outLines) {
        // start index
        int startIdx = 0;
        do {
            // next line break
            int newlineIdx = text.indexOf('\n', startIdx);
            // line substring
            String line = text.substring(startIdx,
                    newlineIdx == -1 ? text.length() : newlineIdx);
            if (line == null || line.trim().length() <= 0) {
                // if (null or blank) add empty line batch
                outLines.add(new ItemBatch());
            } else {
                // max line width
                int widthLimit = maxLineWidth;
                // current line
                String lineStr = line;
                // current trie node
                EmoticonTrieNode trieNode = root;
                // text buffer
                StringBuffer textBuffer = new StringBuffer();
                // line batch
                ItemBatch lineBatch = new ItemBatch();
                // emoticon match length
                int matchLen = 0;
                int lineLen = lineStr.length();
                // loop through characters in line
                for (int k = 0; k < lineLen; k++) {
                    // current char
                    char currentCh = lineStr.charAt(k);
                    // next trie node
                    EmoticonTrieNode nextNode =
                            trieNode.findChild(Character.toUpperCase(currentCh));
                    // append char to buffer
                    textBuffer.append(currentCh);
                    // completed emoticon, if any
                    EmoticonTrieNode matchNode = null;
                    // if (nextNode == null) check emoticon match
                    if (nextNode == null) {
                        if (trieNode.emoticonIndex != -1) {
                            matchNode = trieNode;
                            matchLen = 1;
                        }
                        // if (matchLen > 0) rollback buffer and rescan
                        if (matchLen > 0) {
                            textBuffer.setLength(textBuffer.length() -
                                    matchLen);
                            k -= matchLen;
                        }
                        matchLen = 0;
                        trieNode = root;
                    } else {
                        matchLen++;
                        trieNode = nextNode;
                        if (nextNode.emoticonIndex != -1 && k == lineLen - 1) {
                            // if (end of line and match) set emoticon node
                            matchNode = trieNode;
                        }
                    }
                    // if (matchNode != null || at end) process text
                    if ((matchNode != null) || (k == lineLen - 1)) {
                        if (matchNode != null && matchNode.emoticonIndex != -1) {
                            // if (emoticon) remove from buffer
                            textBuffer.setLength(textBuffer.length() -
                                    matchNode.emoticonLength);
                        }
                        // process text without emoticons
                        String cleanLine = textBuffer.toString();
                        textBuffer.setLength(0);
                        String word;
                        int wordIdx = 0;
                        do {
                            // find next space
                            int spaceIdx = cleanLine.indexOf(' ', wordIdx);
                            // if (spaceIdx == -1) word = rest of line
                            word = spaceIdx == -1 ?
                                    cleanLine.substring(wordIdx,
                                            cleanLine.length())
                                    : cleanLine.substring(wordIdx, spaceIdx);
                            if (TextMetrics.font.getWidth(word) > widthLimit) {
                                // word wider than a line: split it
                                if (lineBatch.weight > 0) {
                                    outLines.add(lineBatch);
                                }
                                // new line batch
                                lineBatch = new ItemBatch();
                                int chunkPos = 0;
                                int fitChars;
                                do {
                                    // fit chars from word
                                    fitChars = fitChars(word, chunkPos, widthLimit);
                                    // chunk text
                                    String chunk =
                                            word.substring(chunkPos, chunkPos + fitChars);
                                    // add space if needed
                                    String suffix = spaceIdx != -1 &&
                                            chunkPos + fitChars == word.length() ?
                                            " " : "";
                                    // add chunk to batch
                                    lineBatch.add(new StringBuffer()
                                            .append(chunk).append(suffix)
                                            .toString(), TextMetrics.font.getWidth(
                                            new StringBuffer().append(chunk)
                                                    .append(suffix)
                                                    .toString()));
                                    chunkPos += fitChars;
                                    // if (more chars in word)
                                    if (chunkPos != word.length()) {
                                        outLines.add(lineBatch);
                                        lineBatch = new ItemBatch();
                                        continue;
                                    }
                                    break;
                                } while (true);
                            } else {
                                // word fits on line
                                lineBatch = lineBatch.flushIfFull(
                                        TextMetrics.font.getWidth(word), widthLimit,
                                        outLines);
                                String suffix = ((spaceIdx == -1) ? "" : " ");
                                // add word to batch
                                lineBatch.add(new StringBuffer().append(word)
                                        .append(suffix).toString(),
                                        TextMetrics.font.getWidth(
                                                new StringBuffer()
                                                        .append(word).append(suffix)
                                                        .toString()));
                            }
                            if (spaceIdx == -1) {
                                break;
                            }
                            wordIdx = spaceIdx + 1;
                        } while (true);
                        // if (emoticon) add to batch
                        if (matchNode != null && matchNode.emoticonIndex != -1) {
                            matchLen = 0;
                            lineBatch = lineBatch.flushIfFull(
                                    glyphWidths[matchNode.emoticonIndex],
                                    widthLimit, outLines);
                            lineBatch.add(matchNode,
                                    glyphWidths[matchNode.emoticonIndex]);
                        }
                    }
                }
                if (outLines.last() != lineBatch) {
                    // add final line batch
                    outLines.add(lineBatch);
                }
            }
            if (newlineIdx != -1) {
                startIdx = newlineIdx + 1;
            } else {
                // quit
                return;
            }
        } while (true);
    }

    // measure how many chars fit in width
    private static int fitChars(String str, int start, int maxWidth) {
        // accumulated width
        int totalWidth = 0;
        // loop through chars
        for (int i = start; i < str.length(); i++) {
            // accumulate char width
            totalWidth += TextMetrics.font.charWidth(str.charAt(i));
            // if (totalWidth > maxWidth) return chars to fit
            if (totalWidth > maxWidth) {
                return i - start;
            }
        }
        // return all chars fit
        return str.length() - start;
    }

    // initialize emoticon trie and load sprite sheet
    public static void initEmoticons() {
        // if (already initialized) return
        if (emoticonSheet != null) {
            return;
        }

        // loop through all emoticons to build trie
        for (int i = EMOTICONS.length; --i >= 0; ) {
            // emoticon length
            int emoLen = EMOTICONS[i].length();
            // current node
            EmoticonTrieNode node = root;

            for (int ci = 0; ci < emoLen; ci++) {
                // emoticon char
                char ch = EMOTICONS[i].charAt(ci);
                // value to store (emoticon index if end)
                byte idx = (byte) (ci == emoLen - 1 ? i : -1);

                int ni = 0;
                // search existing node
                EmoticonTrieNode result = null;
                EmoticonTrieNode parent = null;
                char insertCh = '\0';
                byte nodeValue = 0;
                EmoticonTrieNode matchNode = node;
                while (true) {
                    if (ni >= matchNode.childCount) {
                        insertCh = ch;
                        nodeValue = idx;
                        parent = matchNode;
                        break;
                    }

                    if (matchNode.children[ni].matches(ch)) {
                        EmoticonTrieNode childNode = matchNode.children[ni];

                        // mark existing node as end of this emoticon if it has no index yet
                        if (childNode.emoticonIndex == -1) {
                            childNode.emoticonIndex = idx;
                            if (idx != -1) {
                                childNode.emoticonLength = (byte)
                                        EMOTICONS[idx].length();
                            }
                        }
                        result = childNode;
                        break;
                    }

                    ni++;
                }

                if (result == null) {
                    // Insert new trie node
                    EmoticonTrieNode[] oldChildren = parent.children;
                    parent.children =
                            new EmoticonTrieNode[parent.childCount + 1];
                    if (oldChildren != null) {
                        System.arraycopy(oldChildren, 0, parent.children, 0,
                                parent.childCount);
                    }
                    result = new EmoticonTrieNode(insertCh, nodeValue);
                    parent.children[parent.childCount++] = result;
                }

                // Advance to next node
                node = result;
            }
        }

        // load glyph data
        ByteStream bs;
        // open record
        bs = RecordStore2.open("config/chat.t".hashCode());
        // init glyph widths
        glyphWidths = new byte[emoticonCount];
        for (int i = 0; i < emoticonCount; i++) {
            // read width
            glyphWidths[i] = bs.readByte();
        }
        // init offsets
        offsets = new int[emoticonCount];
        maxWidth = glyphWidths[0];
        for (int i = 1; i < emoticonCount; i++) {
            // offset = prev offset + prev width
            offsets[i] = offsets[i - 1] + glyphWidths[i - 1];
            maxWidth = (byte) Math.max(glyphWidths[i], maxWidth);
        }
        // create emoticon sheet
        emoticonSheet = Image
                .createImage(bs.data, bs.getPosition(), bs.remaining());
        // line height from sheet
        lineHeight = (byte) emoticonSheet.getHeight();
    }
}
