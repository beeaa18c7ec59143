final class TrieNode {
    TrieNode[] children;
    byte childCount;
    private char symbol;
    /**
     * An index of -1 means no smiley ends here. Otherwise length caches that smiley's length.
     */
    byte index = -1;
    byte length;

    public TrieNode() {
    }

    public TrieNode(char ch, byte idx) {

        this.symbol = ch;
        this.index = idx;
        if (idx != -1) {
            this.length = (byte) (ChatText.SMILEYS[idx].length());
        }
    }

    public final TrieNode child(char ch) {
	int i;
        // Only the first childCount slots are searched.
        for (i = this.childCount; --i >= 0; ) {
            if (this.children[i].matches(ch)) {
                return this.children[i];
            }
        }

        return null;
    }

    public final boolean matches(char ch) {
        return this.symbol == ch;
    }
}
