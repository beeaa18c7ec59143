package unnamed;

// Trie node for emoticon parsing (char + emoticon index)
public final class EmoticonTrieNode {
    // children list
    EmoticonTrieNode[] children;
    // children count
    byte childCount;
    // char value
    private char ch;
    // emoticon index, -1 if none
    byte emoticonIndex = -1;
    // length of matched emoticon (emoticonIndex != -1)
    byte emoticonLength;

    // default constructor
    public EmoticonTrieNode() {
    }

    // constructor with char and emoticon index
    public EmoticonTrieNode(char c, byte emoticonIdx) {
        // set char
        this.ch = c;
        // set emoticon index
        this.emoticonIndex = emoticonIdx;
        if (emoticonIdx != -1) {
            // set emoticon length
            this.emoticonLength =
                    (byte) ChatTextFormatter.EMOTICONS[emoticonIdx].length();
        }
    }

    // find child with given char
    public final EmoticonTrieNode findChild(char c) {
        int i = childCount;
        do {
            --i;
            if (i < 0) {
                return null;
            }
            if (children[i].matches(c)) {
                return children[i];
            }
        } while (true);
    }

    // check if char matches
    public final boolean matches(char c) {
        return ch == c;
    }
}
