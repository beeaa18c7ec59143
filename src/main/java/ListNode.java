/**
 * Singly linked entry pairing a fixed int key with a mutable value.
 */
final class ListNode
{
  ListNode(int key, Object value)
  {
    this.key = key;
    this.value = value;
  }

  final int key;
  Object value;
  ListNode next;
}
