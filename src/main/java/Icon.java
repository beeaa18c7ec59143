/**
 * Node of a character trie: each node holds one character and childCount children searched by
 * child. A code other than -1 indexes ChatText.SMILEYS, and length stores that entry's length.
 */
final class Icon {
    Icon[] children;
    byte childCount;
    private char symbol;
    byte code = -1;
    byte length;

    public Icon() {
    }

    public Icon(char ch, byte idx) {

        this.symbol = ch;
        this.code = idx;
        if (idx != -1) {
            this.length = (byte) (ChatText.SMILEYS[idx].length());
        }
    }

    public final Icon child(char ch) {
	int i;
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
