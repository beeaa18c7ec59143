/**
 * XML-like parser trả về danh sách Command từ text server.
 */
final class ResponseParser implements Callback {
    private Command2 current;

    /**
     * Collects commands after a dummy head: parseMarkup reports each key and value to onConfirm
     * and calls onCancel to start the next entry; afterwards entries with a negative commandId are
     * unlinked and the chain after the head is returned, or null if none remains.
     */
    public final Command2 parse(final String s) {
        Command2 multi=new Command2();
        this.current = multi;
         ByteBuffer.parseMarkup(s, this);
         Command2 multi2=multi;
        this.current = multi.next;

        // drop entries that received no valid command id
        while (this.current != null) {
            if (this.current.commandId < 0) {
                multi2.next = this.current.next;
            } else {
                multi2 = this.current;
            }
            this.current = this.current.next;
        }
        this.current = null;
        multi=multi.next;
        return multi;
    }

    public final void onCancel() {
        this.current.next = new Command2();
        this.current = this.current.next;
    }

    public final void onError(final String s) {
    }

    /**
     * Keys missing from idToName are ignored; code 72 names the command and sets commandId through
     * idOf, while any other code stores the value as that parameter.
     */
    public final void onConfirm(String key, final String s) {
    Byte code;
    int id;

    if ((code = (Byte) Command2.idToName.get(key)) != null) {
      if (code.byteValue() != 72) {
          this.current.setParam(code.byteValue(), s);
          return;
      }
      id = Command2.idOf(s);
      this.current.commandId=id;
    }
  }
}
