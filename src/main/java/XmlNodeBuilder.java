/**
 * A helper that builds XmlNodes during the parsing.
 */
final class XmlNodeBuilder implements Callback {
    private XmlNode node;
    private final IntHashMap map;

    public XmlNodeBuilder(IntHashMap map) {
        this.map = map;
    }
    
    /**
     * parseMarkup calls this on every opening tag, so the attributes that follow go to the new
     * node.
     */
    public final void onCancel() {
        // tag opened. create new node
        this.node = new XmlNode();
    }
    
    public final void onConfirm(String attributeName, String attributeValue) {
        // "v" sets both ids and registers the node under that key. "v2" registers it again under a
        // second key, so either key finds it; put replaces any node already under the same key.
        if ("v".equals(attributeName)) {
            node.id2 = node.id = Integer.parseInt(attributeValue);
            map.put(node.id, node);
        } else if ("v2".equals(attributeName)) {
            node.id2 = Integer.parseInt(attributeValue);
            map.put(node.id2, node);
        }
        if ("name".equals(attributeName)) {
            // parse kind
            
            char c = attributeValue.charAt(1);
            // The second char picks the kind: 'r' 0, 'c' 1, 'b' 2, anything else 3. Kinds 0 and 1
            // start from iconType 13 and the rest from 0, and a name shorter than two chars
            // throws.
            int kind = c == 'r' ? 0
                    : c == 'c' ? 1
                    : c == 'b' ? 2
                    : 3;
            node.kind = (byte) kind;
            node.iconType = (byte) (kind > 1 ? 0 : 13);
            
            c = attributeValue.charAt(0);
            
            // parse icon
            if (c == 'm') {
                node.iconType += 9;
            } else if (c == 'j') {
                node.iconType += 10;
                node.image = CardSprite.coinImage;
                node.hasImage = true;
            } else if (c == 'q') {
                node.iconType += 11;
                node.image = CardSprite.tableImage;
                node.hasImage = true;
            } else if (c == 'k') {
                node.iconType += 12;
                node.image = CardSprite.bgImage;
                node.hasImage = true;
            } else {
                // Other first chars add c - '1', so "3c" gives kind 1 and iconType 13 + 2 = 15.
                node.iconType += c - '1';
            }
        }
    }
    
    /**
     * Text found between tags is ignored.
     */
    public final void onError(String errorName) {
        // ignore
    }
}
